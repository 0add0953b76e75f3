/*
 * Bundle version context for creating an audit entry. It adds a creation timestamp and, through
 * ToAuditCreateContext, a way to derive a new context from a CreateAuditRequest.
 */
package com.jalrenor.bh.context.request.audit;

import com.jalrenor.bh.context.converter.ToAuditCreateContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class AuditCreateContext extends BundleVersionBaseContext implements ToAuditCreateContext {
    /**
     * When the builder is not given createdMillis, it uses the current time at build.
     */
    @Builder.Default
    private @NonNull Long createdMillis = Instant.now().toEpochMilli();
}
