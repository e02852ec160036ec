/*
 * Integration tests of the study comment endpoints, run against the started service. The class
 * setup creates one study with a fixed assigned ID, form version 1 and facility 1, then adds a
 * coordinator and an IRB study administrator. The first two tests share that study, so their
 * comments pile up, and the checks look for distinct texts with contains. The comment helper posts
 * a comment and recovers its generated id from the administrator's list.
 */
package gov.va.rams;

import static gov.va.rams.Service.call;
import static gov.va.rams.Service.get;
import static gov.va.rams.Service.member;
import static gov.va.rams.Service.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 26: comments. The study has an application item on the SharePoint stand-in, so its IRB
 * study administrator counts as an administrator.
 */
public class CommentsIT {

    /**
     * Assigned ID of the shared study; the stage test makes its own study instead.
     */
    static final String ID = "00000000000099H";

    @BeforeClass
    public static void start() throws Exception {
        Service.start();
        post("alice", "study", "{\"assignedID\":\"" + ID + "\",\"title\":\"Commented\",\"formVersionsID\":1,\"facility\":{\"facilitiesID\":1}}");
        post("alice", "study/" + ID + "/members", member("bob", "Study Coordinator"));
        post("alice", "study/" + ID + "/members", member("ray", "IRB Study Administrator"));
    }

    /**
     * Posts a one-element array for question 1 of stage 1 and expects 204. It then reads every
     * comment as the administrator, who sees everyone's, so the new comment is always in the list.
     */
    static String comment(String user, String text) throws Exception {
        assertEquals(204, post(user, "study/" + ID + "/comments/1", "[{\"hyperText\":\"" + text + "\",\"published\":true,\"questionsID\":1}]").status);
        String all = get("ray", "study/" + ID + "/comments/1").text();
        int at = all.indexOf("\"hyperText\":\"" + text + "\"");
        // Searches back from the text for the nearest "commentsID": key, skips its 13 characters,
        // and cuts the rest at the first non-digit. For example, `"commentsID":42,"hyperText":"x"`
        // yields "42". This relies on commentsID coming before hyperText in each object and on
        // every text being unique.
        return all.substring(all.lastIndexOf("\"commentsID\":", at) + 13).replaceAll("[^0-9].*", "");
    }

    /**
     * Visibility: a user sees their own comments and the administrator's, but not another
     * member's. The administrator's rollup shows all three.
     */
    @Test
    public void usersSeeTheirOwnAndAdministratorsComments() throws Exception {
        comment("alice", "from alice");
        comment("bob", "from bob");
        comment("ray", "from ray");
        String seenByAlice = get("alice", "study/" + ID + "/comments/1").text();
        assertTrue(seenByAlice.contains("from alice") && seenByAlice.contains("from ray"));
        assertFalse(seenByAlice.contains("from bob"));
        String rolledUpForRay = get("ray", "study/" + ID + "/comments/1/rollup").text();
        assertTrue(rolledUpForRay.contains("from alice") && rolledUpForRay.contains("from bob") && rolledUpForRay.contains("from ray"));
    }

    /**
     * The other member gets 404, not 403, for both edit and delete, so a comment someone else owns
     * looks the same as one that does not exist.
     */
    @Test
    public void usersModifyAndDeleteOnlyTheirOwn() throws Exception {
        String id = comment("alice", "draft remark");
        String path = "study/" + ID + "/comments/1/" + id;
        assertEquals(404, post("bob", path, "{\"hyperText\":\"hijacked\",\"published\":true}").status);
        assertEquals(204, post("alice", path, "{\"hyperText\":\"final remark\",\"published\":true}").status);
        assertTrue(get("alice", "study/" + ID + "/comments/1").text().contains("final remark"));
        assertEquals(404, call("bob", "DELETE", path, null, null).status);
        assertEquals(204, call("alice", "DELETE", path, null, null).status);
        assertFalse(get("alice", "study/" + ID + "/comments/1").text().contains("final remark"));
    }

    /**
     * Posting to stage/review opens stage 2. From then on stage 1 refuses comments with 403 and
     * stage 2 takes them. These comments carry no questionsID.
     */
    @Test
    public void onlyTheLatestStageTakesComments() throws Exception {
        String id = Service.newStudy("alice");
        post("alice", "study/" + id + "/stage/review", "");
        assertEquals(403, post("alice", "study/" + id + "/comments/1", "[{\"hyperText\":\"late\",\"published\":true}]").status);
        assertEquals(204, post("alice", "study/" + id + "/comments/2", "[{\"hyperText\":\"on time\",\"published\":true}]").status);
    }
}
