/*
 * Request context that adds a selector, bound from the JAX-RS path parameter "selector", to the
 * bundle version context, and counts it in equals and hashCode together with the superclass's
 * fields.
 */
package com.jalrenor.bh.context.request.evidence;

import com.jalrenor.bh.context.BundleEvidenceContext;
import com.jalrenor.bh.context.request.bundle.base.BundleVersionBaseContext;

import jakarta.ws.rs.PathParam;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"selector"})))
public class BundleEvidenceBaseContext extends BundleVersionBaseContext implements BundleEvidenceContext {

    // This is the only field of this class included in equality; the matching
    // ConstructorProperties name lets frameworks bind the all-args constructor by name.
    @EqualsAndHashCode.Include
    @PathParam("selector")
    private String selector;
}
