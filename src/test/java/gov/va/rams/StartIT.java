/*
 * Checks that the started service answers a logged-in call with the uploaded ACORP form as JSON.
 * It also checks that a call with no login gets 403, and that logins SharePoint rejects, or a
 * non-member reading a study, get 401.
 */
package gov.va.rams;

import static gov.va.rams.Service.get;
import static gov.va.rams.Service.newStudy;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service starts as the README starts it, and answers only the logins it may (job 36).
 */
public class StartIT {

    @BeforeClass
    public static void start() throws Exception {
        Service.start();
    }

    @Test
    public void loggedInCallAnswersJsonAndNoLoginIsForbidden() throws Exception {
        Service.Reply forms = get("alice", "forms");
        assertEquals(200, forms.status);
        assertEquals("ACORP", forms.array().getJSONObject(0).getString("formType"));
        // With no Authorization header at all the answer is 403, whereas a login that SharePoint
        // rejects gets 401.
        assertEquals(403, get(null, "forms").status);
    }

    @Test
    public void loginsSharePointDoesNotAcceptAreUnauthorized() throws Exception {
        assertEquals(401, get("oscar", "forms").status); // outside the site's groups
        assertEquals(401, get("mallory", "forms").status); // unknown to SharePoint
    }

    @Test
    public void nonMemberIsUnauthorizedOnClaimedStudy() throws Exception {
        String id = newStudy("alice");
        assertEquals(200, get("alice", "study/" + id).status);
        assertEquals(401, get("bob", "study/" + id).status);
        assertEquals(401, get("bob", "study/" + id + "/members").status);
    }
}
