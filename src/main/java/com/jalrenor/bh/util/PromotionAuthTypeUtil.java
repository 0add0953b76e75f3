/*
 * Reads the promotion authorization type from the context map of an audit record and never returns
 * null: a null record, a null context, a blank value or a name that matches no constant all yield
 * UNDEFINED.
 */
package com.jalrenor.bh.util;

import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.model.enums.type.PromotionAuthorizationType;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

@UtilityClass
@Slf4j
public class PromotionAuthTypeUtil {

    @NonNull
    public static PromotionAuthorizationType extractAuthorizationType(
        @Nullable final AuditRecord promotionAudit
    ) {
        Map<String, Object> context = Optional.ofNullable(promotionAudit)
            .map(AuditRecord::getContext)
            .orElse(null);

        if (Objects.isNull(context)) {
            return PromotionAuthorizationType.UNDEFINED;
        }

        // The cast throws ClassCastException if the stored value is not a String. The enum lookup
        // below ignores case.
        String authType = (String) context.get("promotion_authorization_type");
        return StringUtils.isBlank(authType)
            ? PromotionAuthorizationType.UNDEFINED
            : EnumUtils.getEnumIgnoreCase(PromotionAuthorizationType.class, authType, PromotionAuthorizationType.UNDEFINED);
    }
}
