/*
 * Integration tests that call the running service's member-insertion endpoint and then read the
 * study's member list back to see which login holds which role. Each test first makes sure the
 * shared service process is up. It then creates its own fresh study with newStudy, so no members
 * from other tests are present. After that it alternates insert calls, which return only the HTTP
 * status, with holds checks. The expected statuses are 204 when an insert is accepted, 403 when a
 * role rule refuses it and 404 when the role name is unknown. Every call is made as alice, who
 * also creates each study.
 */
package gov.va.rams;

import static gov.va.rams.Service.get;
import static gov.va.rams.Service.member;
import static gov.va.rams.Service.newStudy;
import static gov.va.rams.Service.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.codehaus.jettison.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 17: putting a member into a role under the role rules.
 */
public class RolesIT {

    /**
     * Runs once before this class's tests. Service.start returns at once if another test class has
     * already launched the shared process, so the order of test classes does not matter.
     */
    @BeforeClass
    public static void start() throws Exception {
        Service.start();
    }

    /**
     * Posts the JSON from Service.member, which first registers the login through the user
     * endpoint and embeds the user object the service returns. Only the status code is kept.
     */
    static int insert(String id, String login, String role) throws Exception {
        return post("alice", "study/" + id + "/insertmember", member(login, role)).status;
    }

    /**
     * Scans the whole member list for an entry whose memberRole and user loginName both equal the
     * arguments exactly, with case counting. The right login in another role, or the right role
     * under another login, gives false.
     */
    static boolean holds(String id, String login, String role) throws Exception {
        JSONArray members = get("alice", "study/" + id + "/members").array();
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("memberRole").equals(role)
                    && members.getJSONObject(i).getJSONObject("user").getString("loginName").equals(login)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newPrincipalAndCoPrincipalInvestigatorsReplaceTheOldOnes() throws Exception {
        String id = newStudy("alice");
        assertEquals(204, insert(id, "bob", "Principal Investigator"));
        // A second Principal Investigator replaces the first rather than joining it. Both inserts
        // succeed, but afterwards only carol holds the role.
        assertEquals(204, insert(id, "carol", "Principal Investigator"));
        assertTrue(holds(id, "carol", "Principal Investigator"));
        assertFalse(holds(id, "bob", "Principal Investigator"));
        // bob, who has just lost the principal role, may take the co-principal role in the same
        // study.
        assertEquals(204, insert(id, "bob", "Co-Principal Investigator"));
        assertEquals(204, insert(id, "ray", "Co-Principal Investigator"));
        assertTrue(holds(id, "ray", "Co-Principal Investigator"));
        assertFalse(holds(id, "bob", "Co-Principal Investigator"));
        // Replacing the co-principal investigator leaves the principal investigator untouched, so
        // each role is replaced on its own.
        assertTrue(holds(id, "carol", "Principal Investigator"));
    }

    @Test
    public void committeeAdministratorAndPrimaryReviewerAreReplaced() throws Exception {
        String id = newStudy("alice");
        // an assigned reviewer becomes the primary reviewer and leaves the assigned role
        assertEquals(204, insert(id, "bob", "IRB Assigned Reviewer"));
        assertEquals(204, insert(id, "bob", "IRB Primary Reviewer"));
        assertFalse(holds(id, "bob", "IRB Assigned Reviewer"));
        assertEquals(204, insert(id, "ray", "IRB Study Administrator"));
        assertEquals(204, insert(id, "ray", "IRB Study Administrator")); // again: updated, not added
        assertEquals(204, insert(id, "rita", "IRB Study Administrator"));
        assertTrue(holds(id, "rita", "IRB Study Administrator"));
        assertFalse(holds(id, "ray", "IRB Study Administrator"));
        // the administrator moves to primary reviewer, and is then replaced there
        assertEquals(204, insert(id, "rita", "IRB Primary Reviewer"));
        assertFalse(holds(id, "rita", "IRB Study Administrator"));
        assertEquals(204, insert(id, "cora", "IRB Primary Reviewer"));
        assertTrue(holds(id, "cora", "IRB Primary Reviewer"));
        assertFalse(holds(id, "rita", "IRB Primary Reviewer"));
    }

    @Test
    public void liaisonReviewerAndLocalSiteInvestigatorOfAFacilityExcludeEachOther() throws Exception {
        String id = newStudy("alice");
        assertEquals(204, insert(id, "rita", "Boston Local Site Investigator"));
        // rita is already Boston's local site investigator in this study, so the liaison reviewer
        // role for the same facility is refused. The next two inserts show the same refusal in the
        // reverse order with cora.
        assertEquals(403, insert(id, "rita", "Boston Liaison Reviewer"));
        assertEquals(204, insert(id, "cora", "Boston Liaison Reviewer"));
        assertEquals(403, insert(id, "cora", "Boston Local Site Investigator"));
        assertEquals(204, insert(id, "cora", "Boston Liaison Reviewer")); // again: updated, not added
        String other = newStudy("alice");
        // In a second study rita may become liaison reviewer although she is local site
        // investigator in the first, so the exclusion only weighs roles within one study.
        assertEquals(204, insert(other, "rita", "Boston Liaison Reviewer"));
        assertEquals(403, insert(other, "rita", "Boston Local Site Investigator"));
    }

    @Test
    public void studyMemberMayHoldNoCommitteeOrFacilityRole() throws Exception {
        String id = newStudy("alice");
        assertEquals(204, insert(id, "rita", "IRB Primary Reviewer"));
        // rita already holds a committee role here, so adding her as Study Member is refused. bob,
        // who holds no role in the study, is accepted.
        assertEquals(403, insert(id, "rita", "Study Member"));
        assertEquals(204, insert(id, "bob", "Study Member"));
        assertTrue(holds(id, "bob", "Study Member"));
    }

    @Test
    public void rolesAreTakenByName() throws Exception {
        String id = newStudy("alice");
        // A role name the service does not know gives 404, which is distinct from the 403 of a
        // role rule refusing an insert.
        assertEquals(404, insert(id, "bob", "Astronaut"));
        assertEquals(204, insert(id, "bob", "Biostatistician"));
        assertTrue(holds(id, "bob", "Biostatistician"));
    }
}
