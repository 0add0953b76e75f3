/*
 * Drives the receiving side of a distribution through the HTTP API using the Distributor helper.
 * The full path opens a transaction for a freshly created source version, deploys its two files
 * into the distribution repository, closes the transaction with a signed mapping, and waits for
 * the promotion to report COMPLETED. The other tests cover closing a transaction that was never
 * opened, and closing with content or a signature that does not match the manifest.
 */
package com.jalrenor.bh.resource.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrenor.bh.support.TestService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A distribution into the service: its transaction opened, the files deployed, closed, and its promotion's status. */
class BundleDistributionResourceTest {
    private static TestService service;
    private static Distributor distributor;

    @BeforeAll
    static void start() {
        // The Distributor constructor deploys the source files, so it is created after the service
        // has started.
        service = TestService.start("distribution_resource");
        distributor = new Distributor(service);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    @Test
    void openDeployCloseRecordsTheReceivedVersionAndPromotesItsTargets() {
        var opened = distributor.open("rb", "1.0").expect(201).json();
        assertEquals("release-bundles-v2-jfds", opened.get("repository_key").asText());
        // The transaction lives at release-bundles-v2-jfds/<name>/<version>, which is where
        // deploy() writes.
        assertEquals("release-bundles-v2-jfds/rb/1.0", opened.get("tx_path").asText());
        distributor.deploy("rb", "1.0", "one");

        var closed = distributor.close("rb", "1.0", distributor.signature("rb", "1.0")).expect(200).json();
        // The close answer carries the promotion start time. The promotion status is looked up
        // under that value.
        long created = closed.get("promotion_start_time_in_millis").asLong();
        distributor.awaitStatus("v2/release_bundle/distribution/statuses/rb/1.0/" + created, "COMPLETED");
        // After promotion, a file mapped to generic-target must exist there.
        service.admin("GET", "host/files/generic-target/app/two.txt", null).expect(200);
        var versions = service.admin("GET", "v2/release_bundle/received/rb", null).expect(200).json();
        assertEquals("1.0", versions.get("versions").get(0).get("version").asText());
    }

    @Test
    void closingATransactionNeverOpenedFindsNoManifest() {
        // No transaction or manifest exists for this name, so closing answers 404 before any
        // signature is checked.
        distributor.close("never", "1.0", "sig").expect(404);
    }

    @Test
    void closingWithContentOrSignatureNotMatchingTheManifestConflicts() {
        // one.txt is deployed with content different from the manifest's, while two.txt matches.
        distributor.open("bad", "1.0").expect(201);
        distributor.deploy("bad", "1.0", "other content");
        // Both closes are refused with 409: the first because of a signature that is not the
        // manifest's, the second because the content is wrong even though the signature is right.
        distributor.close("bad", "1.0", "another-signature").expect(409);
        distributor.close("bad", "1.0", distributor.signature("bad", "1.0")).expect(409);
    }

}
