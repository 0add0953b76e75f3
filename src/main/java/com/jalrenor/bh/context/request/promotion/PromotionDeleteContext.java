/*
 * Carries a promotion deletion for the promotion identified through PromotionBaseContext, with an
 * async query flag and a switch for auditing the deletion.
 */
package com.jalrenor.bh.context.request.promotion;

import jakarta.ws.rs.QueryParam;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class PromotionDeleteContext extends PromotionBaseContext {
    @QueryParam("async")
    private boolean async;

    /**
     * The builder defaults this to true. No request annotation binds it, so only the builder can
     * set it to false.
     */
    @Builder.Default
    private boolean auditDeletion = true;
}
