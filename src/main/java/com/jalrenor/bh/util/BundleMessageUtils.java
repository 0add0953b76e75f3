/*
 * Derives user-facing event messages from an audit record and formats markdown links.
 */
package com.jalrenor.bh.util;

import com.jalrenor.bh.dao.record.AuditRecord;
import com.jalrenor.bh.resource.model.response.message.EventMessage;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;

import lombok.NonNull;
import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
public class BundleMessageUtils {

    @NonNull
    public static Optional<String> mapAuditMessage(@Nullable final AuditRecord auditRecord) {
        // A null record, a null event message and a blank one all yield an empty Optional.
        return Optional.ofNullable(auditRecord)
                .map(AuditRecord::getEventMessage)
                .filter(StringUtils::isNotBlank);
    }

    @NonNull
    public static List<EventMessage> mapAuditMessages(@Nullable final AuditRecord auditRecord) {
        // Gives either a one-element immutable list holding the EventMessage or an empty list,
        // never null.
        return mapAuditMessage(auditRecord)
                .map(EventMessage::new)
                .map(List::of)
                .orElse(List.of());
    }

    @NonNull
    public static String buildMarkdownLink(@NonNull final String text,
                                           @NonNull final String link) {
        // For text "docs" and link "/a" this gives [docs](/a).
        return '[' + text + "](" + link + ')';
    }

}
