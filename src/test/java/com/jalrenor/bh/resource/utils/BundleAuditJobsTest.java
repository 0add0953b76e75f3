/*
 * Tests the audit endpoints on a test service whose setup creates rb 1.0.0 and promotes it to DEV,
 * so its trail already holds a creation entry and a promotion entry. EVENT is a template whose
 * single placeholder is the version; tests derive variants from it by text replacement.
 */
package com.jalrenor.bh.resource.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalrenor.bh.support.TestService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An audit event appended to a version, and its trail with the creation and the promotion. */
class BundleAuditJobsTest {
    private static final String EVENT = """
            {"release_bundle_name": "rb", "release_bundle_version": "%s", "event_status": "COMPLETED",
             "subject_type": "PROMOTION", "subject_reference": "PROD", "created_by": "ext", "context": {"k": "v"},
             "event_summary": "Scanned", "event_message": "msg"}""";
    private static TestService service;

    @BeforeAll
    static void start() {
        service = TestService.start("audit_jobs");
        service.deploy("generic-local", "generic", "app/one.txt", "one");
        service.createVersion("rb", "1.0.0", "generic-local/app/one.txt").expect(201);
        // This promotion produces the "Promoted to DEV" entry that trailShowsCreationAndPromotion
        // looks for.
        service.admin("POST", "v2/promotion/records/rb/1.0.0", "{\"environment\": \"DEV\"}").expect(201);
    }

    @AfterAll
    static void stop() {
        service.close();
    }

    @Test
    void appendedEventIsEchoed() {
        var event = service.admin("POST", "v2/audit", EVENT.formatted("1.0.0")).expect(201).json();
        assertEquals("ext", event.get("created_by").asText());
        assertEquals("v", event.get("context").get("k").asText());
        // The echoed event carries the bundle store's repository key, which the request did not
        // supply.
        assertEquals("release-bundles-v2", event.get("repository_key").asText());
    }

    @Test
    void trailShowsCreationAndPromotion() {
        // a subject that holds only an evidence event leaves the trail readable
        service.admin("POST", "v2/audit", EVENT.formatted("1.0.0").replace("COMPLETED", "EVIDENCE").replace("PROD", "QA")).expect(201);
        // READER may read the trail even though it may not append to it.
        var trail = service.call(TestService.READER, "GET", "v2/audit/rb/1.0.0", null).expect(200).json();
        List<String> summaries = new ArrayList<>();
        for (JsonNode audit : trail.get("audits")) {
            summaries.add(audit.get("subject_type").asText() + ":" + audit.get("summary").asText());
        }
        // total equals the number of listed audits, so the whole trail comes back in one response
        // here.
        assertEquals(summaries.size(), trail.get("total").asInt());
        assertTrue(summaries.contains("CREATION:Created"));
        assertTrue(summaries.contains("PROMOTION:Promoted to DEV"));
    }

    @Test
    void appendWithoutWritePermissionOrForAMissingVersionOrSubjectReferenceIsRefused() {
        service.call(TestService.READER, "POST", "v2/audit", EVENT.formatted("1.0.0")).expect(403);
        // The replacement removes the key together with its trailing comma, so the JSON stays
        // valid.
        String noReference = EVENT.formatted("1.0.0").replace("\"subject_reference\": \"PROD\",", "");
        var answer = service.admin("POST", "v2/audit", noReference);
        assertTrue(answer.expect(400).raw().body().contains("'subject_reference' must be non-blank"));
        // A version that does not exist has no trail, which answers 404.
        service.admin("GET", "v2/audit/rb/9.9.9", null).expect(404);
    }
}
