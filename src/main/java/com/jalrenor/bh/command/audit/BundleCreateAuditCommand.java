/*
 * Creates an audit record for a bundle inside one transaction. It derives an audit context from
 * the request, resolves the repository and project, marks the thread by the bundle's origin and
 * checks write permission. It then stores the record and echoes it back as a response. The
 * timestamp is the request's event millis when given, else the context's created millis, and the
 * same value is used both for storage and for the response. The context map is stored as
 * snake-case JSON limited to 2048 characters.
 */
package com.jalrenor.bh.command.audit;

import com.jalrenor.bh.acl.error.base.BundleException;
import com.jalrenor.bh.acl.error.factory.BundleExceptionFactory;
import com.jalrenor.bh.context.request.audit.AuditCreateContext;
import com.jalrenor.bh.model.enums.bundle.BundleOrigin;
import com.jalrenor.bh.model.enums.status.EventStatus;
import com.jalrenor.bh.model.enums.type.AuditSubjectType;
import com.jalrenor.bh.resource.model.request.audit.CreateAuditRequest;
import com.jalrenor.bh.resource.model.response.audit.CreateAuditResponse;
import com.jalrenor.bh.service.BundleAuditService;
import com.jalrenor.bh.service.BundlePlatformService;
import com.jalrenor.bh.service.dao.BundleRecordService;
import com.jalrenor.bh.util.ApplicationContextUtils;
import com.jalrenor.bh.util.BundleDaoUtils;
import com.jalrenor.bh.util.BundleDateTimeUtils;
import com.jalrenor.bh.util.BundleJsonUtils;
import com.jalrenor.bh.util.BundleProjectUtils;
import com.jalrenor.bh.validator.permissions.BundlePermissionValidatorFactory;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.transaction.annotation.Transactional;

@AllArgsConstructor
public class BundleCreateAuditCommand {
    private final BundleAuditService auditService;
    private final BundlePermissionValidatorFactory permissionValidator;
    private final BundleRecordService recordService;
    private final BundlePlatformService platformService;

    @Transactional
    public @NonNull CreateAuditResponse create(@NonNull AuditCreateContext ctxIn, @NonNull CreateAuditRequest request) throws BundleException {
        // Every later step works on the derived ctx, not on ctxIn.
        AuditCreateContext ctx = ctxIn.toAuditCreateContext(request);
        BundleProjectUtils.resolveBundleRepoAndProject(ctx);

        // Mark thread as AppTrust request according to the bundle origin
        resolveThreadMarker(ctx);

        // Validate bundle write permission
        permissionValidator.get().validateBundleWritePermitted(ctx);

        // Add audit record
        long bundleId = recordService.getBundleId(ctx);
        // Upper-casing before valueOf makes the match case-insensitive, e.g. "completed" becomes
        // COMPLETED. An unknown name throws IllegalArgumentException after the permission check
        // but before anything is written.
        EventStatus eventStatus = EventStatus.valueOf(request.getEventStatus().toUpperCase());
        AuditSubjectType subjectType = AuditSubjectType.valueOf(request.getSubjectType().toUpperCase());
        // The stored createdBy is the raw request value, while the response abbreviates it.
        auditService.appendAuditRecord(bundleId, eventStatus, subjectType, request.getSubjectReference(), getCreatedMillis(ctx, request),
                request.getCreatedBy(), getJsonSnakeCase(request.getContext()), request.getEventSummary(), request.getEventMessage());

        // Return create audit response
        return buildCreateAuditResponse(ctx, request);
    }

    // Sets the AppTrust thread marker depending on the origin of the bundle
    private void resolveThreadMarker(@NonNull AuditCreateContext ctx) {
        Objects.requireNonNull(ctx, "ctx is marked non-null but is null");
        // The origin lookup needs the repository key, name and version, so it must run after
        // resolveBundleRepoAndProject has filled them in.
        BundleOrigin origin = recordService.getBundleOrigin(ctx.getRepositoryKey(), ctx.getReleaseBundleName(), ctx.getReleaseBundleVersion());
        ApplicationContextUtils.markAppTrustRequestByOrigin(origin);
    }

    private static @Nullable String getJsonSnakeCase(@Nullable Map<String, Object> context) {
        if (Objects.isNull(context)) {
            return null;
        }

        String jsonSnakeCase = BundleJsonUtils.writeJsonSnakeCase(context);
        // The length is counted in characters of the JSON string. For example, 2049 characters are
        // rejected with a bad request, while 2048 pass.
        if (jsonSnakeCase.length() > 2048) {
            throw BundleExceptionFactory.buildBadRequestException("Audit context cannot exceed size of %s bytes, but was %s",
                    2048, jsonSnakeCase.length());
        }

        return jsonSnakeCase;
    }

    private @NonNull CreateAuditResponse buildCreateAuditResponse(@NonNull AuditCreateContext ctx,
                                                                  @NonNull CreateAuditRequest request) {
        long createdMillis = getCreatedMillis(ctx, request);
        // eventStatus and subjectType are echoed as the client sent them, not as the upper-cased
        // enum names. context is the original map, not the stored JSON.
        return CreateAuditResponse.builder()
                .repositoryKey(ctx.getRepositoryKey())
                .releaseBundleName(ctx.getReleaseBundleName())
                .releaseBundleVersion(ctx.getReleaseBundleVersion())
                .serviceId(platformService.getServiceId())
                .eventStatus(request.getEventStatus())
                .subjectType(request.getSubjectType())
                .subjectReference(request.getSubjectReference())
                .created(BundleDateTimeUtils.formatIsoDateTime(createdMillis))
                .createdMillis(createdMillis)
                .createdBy(BundleDaoUtils.abbreviateCreatedBy(request.getCreatedBy()))
                .context(request.getContext())
                .eventMessage(request.getEventMessage())
                .eventSummary(request.getEventSummary())
                .build();
    }

    private long getCreatedMillis(@NonNull AuditCreateContext ctx, @NonNull CreateAuditRequest request) {
        Long eventMillis = request.getEventMillis();
        // An explicit event time wins. A null eventMillis falls back to ctx.getCreatedMillis(),
        // while an eventMillis of 1000 returns 1000 whatever the context holds.
        return Objects.nonNull(eventMillis) ? eventMillis : ctx.getCreatedMillis();
    }
}
