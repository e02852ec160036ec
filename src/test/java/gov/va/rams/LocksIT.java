/*
 * One integration test walks a form lock through acquire, renew, refusal, listing, release and
 * administrative release. PUT on lock/1 acquires or renews, and DELETE releases it for the holder
 * only. DELETE on lock_a/1 removes whoever holds the lock, and queryLock lists the locks currently
 * held.
 */
package gov.va.rams;

import static gov.va.rams.Service.call;
import static gov.va.rams.Service.get;
import static gov.va.rams.Service.member;
import static gov.va.rams.Service.newStudy;
import static gov.va.rams.Service.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 27: form locks.
 */
public class LocksIT {

    @BeforeClass
    public static void start() throws Exception {
        Service.start();
    }

    @Test
    public void oneUserHoldsAFormLock() throws Exception {
        String id = newStudy("alice");
        post("alice", "study/" + id + "/members", member("bob", "Study Coordinator"));
        String lock = "study/" + id + "/lock/1";
        assertEquals(204, call("alice", "PUT", lock, null, null).status);
        assertEquals(204, call("alice", "PUT", lock, null, null).status); // the holder renews it
        assertEquals(403, call("bob", "PUT", lock, null, null).status);
        // The listed text follows the lock service's key, the study id plus " form " plus the form
        // id, then the holder's login name.
        assertTrue(get("bob", "queryLock").text().contains("study " + id + " form 1 held by alice until "));
        assertEquals(403, call("bob", "DELETE", lock, null, null).status);
        assertEquals(204, call("alice", "DELETE", lock, null, null).status);
        // After the holder's release, the study id appears nowhere in the listing.
        assertFalse(get("bob", "queryLock").text().contains(id));

        assertEquals(204, call("bob", "PUT", lock, null, null).status);
        // The creator removes the other member's lock through lock_a, which needs no ownership.
        assertEquals(204, call("alice", "DELETE", "study/" + id + "/lock_a/1", null, null).status);
        // A second administrative release finds no live lock and is refused.
        assertEquals(403, call("alice", "DELETE", "study/" + id + "/lock_a/1", null, null).status); // none held
        assertEquals(204, call("alice", "PUT", lock, null, null).status);
    }
}
