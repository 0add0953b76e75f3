/*
 * Guards evidence operations by requiring the current token to hold a fixed internal evidence
 * admin scope with WRITE, checked through the Artifactory bridge. When the scope is missing,
 * validateEvidenceReadPermitted throws the shared insufficient-token exception; otherwise it
 * returns normally.
 */
package com.jalrenor.bh.validator.permissions;

import com.jalrenor.bh.acl.consumer.bridge.BundleArtifactoryConsumerBridge;
import com.jalrenor.bh.util.BundlePermissionsUtils;

import java.beans.ConstructorProperties;

import lombok.RequiredArgsConstructor;

import org.jfrog.access.common.PermissionScope;
import org.jfrog.access.common.PermissionScopeResourceType;
import org.jfrog.access.common.v2.Action;

@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties("bridgeToArtifactory")}))
public class BundleEvidencePermissionValidator {

    private final BundleArtifactoryConsumerBridge bridgeToArtifactory;

    private static final PermissionScope evidenceScope = PermissionScope.create(
            PermissionScopeResourceType.INTERNAL, "evidence", "admin", Action.WRITE);

    public void validateEvidenceReadPermitted() {
        if (!bridgeToArtifactory.hasPermissionScopeToken(evidenceScope)) {
            throw BundlePermissionsUtils.buildInsufficientTokenException();
        }
    }
}
