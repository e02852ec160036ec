/*
 * Integration tests for facilities, study creation and listing, the study's SharePoint document
 * folders and member management, all through the running service. assignments is the shared
 * helper. It asks the service for the study's document site, then asks the SharePoint server on
 * port 8090 directly for one folder's role assignments, and flattens them into principal:role
 * pairs, each followed by a space. StageIT reuses it together with READ and CONTRIBUTE. Most tests
 * create their own study with newStudy. The test that posts a fixed assigned ID depends on the
 * data directory wiped by Service.start.
 */
package gov.va.rams;

import static gov.va.rams.Service.get;
import static gov.va.rams.Service.member;
import static gov.va.rams.Service.newStudy;
import static gov.va.rams.Service.post;
import static gov.va.rams.Service.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 7 to 16, 18, 28, 31 and 32: facilities, studies, their SharePoint folders and members.
 */
public class StudyIT {

    /**
     * Compared as text against the RoleDefinitionId values that assignments prints.
     */
    static final String READ = "1073741826";
    static final String CONTRIBUTE = "1073741827";

    @BeforeClass
    public static void start() throws Exception {
        Service.start();
    }

    /**
     * @return the role assignments of a folder of the study on the stand-in, as "principal:role"
     */
    static String assignments(String id, String folder) throws Exception {
        String site = get("alice", "study/" + id + "/SPDocumentSite").text();
        // The folder call needs a server-relative address. The site URL's path, such as
        // /sites/docs1234, is therefore joined with the Study Documents library, the study ID and
        // the optional subfolder.
        String path = new URL(site).getPath();
        // The full site URL is passed, so standIn uses it unchanged instead of prefixing port
        // 8090. The spaces in Study Documents are escaped by send.
        Service.Reply r = standIn(site + "/_api/Web/GetFolderByServerRelativeUrl('" + path + "/Study Documents/" + id + folder
                + "')/ListItemAllFields/RoleAssignments");
        assertEquals(200, r.status);
        JSONArray results = r.object().getJSONObject("d").getJSONArray("results");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < results.length(); i++) {
            sb.append(results.getJSONObject(i).getInt("PrincipalId")).append(':')
                    .append(results.getJSONObject(i).getInt("RoleDefinitionId")).append(' ');
        }
        // Pairs keep the order in which the server lists them, so the exact comparisons below also
        // fix that order. A folder with no assignments gives the empty string.
        return sb.toString();
    }

    @Test
    public void addsAndListsFacilities() throws Exception {
        assertEquals(204, post("alice", "manage/facility", "{\"facilitiesID\":5,\"name\":\"Satellite Clinic\"}").status);
        assertTrue(get("alice", "facility").text().contains("\"name\":\"Satellite Clinic\""));
    }

    @Test
    public void createsStudyWithDraftStageAuthorAndFolders() throws Exception {
        String id = newStudy("alice");
        JSONObject study = get("alice", "study/" + id).object();
        JSONObject stage = study.getJSONArray("studyStatusCollection").getJSONObject(0);
        assertEquals(1, stage.getInt("stageCounter"));
        assertEquals("draft", stage.getJSONObject("studyState").getString("name"));
        JSONObject author = study.getJSONArray("studyMembersCollection").getJSONObject(0);
        assertEquals("Author", author.getString("memberRole"));
        assertEquals("alice", author.getJSONObject("user").getString("loginName"));
        // The trailing space is part of the expected value because assignments ends every pair
        // with one.
        assertEquals("7:" + READ + " ", assignments(id, ""));
        assertEquals("", assignments(id, "/Review"));
        assertEquals("7:" + CONTRIBUTE + " ", assignments(id, "/Generated"));
        assertTrue(get("alice", "study").text().contains(id));
        assertTrue(get("alice", "manage/study").text().contains(id));
        // A study created with an author is claimed, so it is not among the unclaimed studies.
        assertFalse(get("alice", "unclaimed").text().contains(id));
    }

    @Test
    public void listsStudiesTheCallerJoinsAndLeaves() throws Exception {
        String id = newStudy("bob");
        assertFalse(get("carol", "study").text().contains(id));
        // bob, the author, may add carol. Membership is what puts the study into carol's list, and
        // removing her takes it out again.
        assertEquals(204, post("bob", "study/" + id + "/insertmember", member("carol", "Principal Investigator")).status);
        assertTrue(get("carol", "study").text().contains(id));
        assertEquals(204, post("bob", "study/" + id + "/removemembers", member("carol", "Principal Investigator")).status);
        assertFalse(get("carol", "study").text().contains(id));
    }

    @Test
    public void refusesAssignedIdOutsideItsPattern() throws Exception {
        // The service answers 404 for an assigned ID outside its pattern, and the test pins that
        // status.
        assertEquals(404, post("alice", "study/formVersionsID/1",
                "{\"assignedID\":\"2024-77\",\"title\":\"Bad\",\"facility\":{\"facilitiesID\":1}}").status);
    }

    @Test
    public void studyWithoutMemberUserIsUnclaimedAndOpenToAll() throws Exception {
        // A fixed ID, so this test needs the data directory wiped by Service.start and can only
        // pass once per start.
        String id = "00000000000077H";
        // Posts to study with formVersionsID in the body rather than through newStudy's path. The
        // only member has no user, so the study counts as unclaimed: any login, here bob, sees it
        // among the unclaimed studies and may read it.
        assertEquals(200, post("alice", "study", "{\"assignedID\":\"" + id + "\",\"title\":\"Open\",\"formVersionsID\":1,"
                + "\"facility\":{\"facilitiesID\":1},\"studyMembersCollection\":[{\"memberRole\":\"Study Member\","
                + "\"explaination\":\"placeholder\",\"activeMember\":true,\"teamMember\":true,"
                + "\"createdAt\":\"2026-01-02T03:04:05Z\"}]}").status);
        assertTrue(get("bob", "unclaimed").text().contains(id));
        assertEquals(200, get("bob", "study/" + id).status);
    }

    @Test
    public void readsAndReappliesDocumentSite() throws Exception {
        String id = newStudy("alice");
        assertTrue(get("alice", "study/" + id + "/SPDocumentSite").text().matches("http://localhost:8090/sites/docs\\d{4}"));
        // Posting the document site applies its permissions again. Generated must still hold
        // exactly one pair, so applying them again adds no duplicate assignment.
        assertEquals(204, post("alice", "study/" + id + "/SPDocumentSite", "").status);
        assertEquals("7:" + CONTRIBUTE + " ", assignments(id, "/Generated"));
    }

    @Test
    public void setsAndReadsParentStudy() throws Exception {
        String parent = newStudy("alice");
        String child = newStudy("alice");
        assertEquals(204, post("alice", "study/" + child + "/parentstudy/" + parent, "").status);
        assertEquals(parent, get("alice", "study/" + child + "/parentstudy").object().getString("assignedID"));
    }

    @Test
    public void addsUpdatesAndRemovesMembers() throws Exception {
        String id = newStudy("alice");
        // Three ways of adding a member, each answering 204: members, members/{usersID} with the
        // ID returned when carol is registered, and aomembers.
        assertEquals(204, post("alice", "study/" + id + "/members", member("bob", "Study Coordinator")).status);
        int carol = post("carol", "user", "").object().getInt("usersID");
        assertEquals(204, post("alice", "study/" + id + "/members/" + carol, member("carol", "Data Manager")).status);
        assertEquals(204, post("alice", "study/" + id + "/aomembers", member("ray", "IRB Study Administrator")).status);
        String members = get("alice", "study/" + id + "/members").text();
        assertTrue(members.contains("Study Coordinator") && members.contains("Data Manager") && members.contains("IRB Study Administrator"));
        assertEquals(200, get("bob", "study/" + id).status);

        assertEquals(204, post("alice", "study/" + id + "/removemembers", member("bob", "Study Coordinator")).status);
        assertFalse(get("alice", "study/" + id + "/members").text().contains("Study Coordinator"));
        // Removing bob's only role also ends his access to the study.
        assertEquals(401, get("bob", "study/" + id).status);
    }

    @Test
    public void outsiderChangesNoMembers() throws Exception {
        String id = newStudy("alice");
        int carol = post("carol", "user", "").object().getInt("usersID");
        // carol is registered but is not a member, so every member-changing endpoint answers 401
        // and the member list stays without her.
        assertEquals(401, post("carol", "study/" + id + "/insertmember", member("carol", "Principal Investigator")).status);
        assertEquals(401, post("carol", "study/" + id + "/members", member("carol", "Data Manager")).status);
        assertEquals(401, post("carol", "study/" + id + "/members/" + carol, member("carol", "Data Manager")).status);
        assertEquals(401, post("carol", "study/" + id + "/aomembers", member("carol", "Data Manager")).status);
        assertFalse(get("alice", "study/" + id + "/members").text().contains("carol"));
    }

    @Test
    public void renamesStudy() throws Exception {
        String id = newStudy("alice");
        // A JSON body with only the title is enough to rename the study.
        assertEquals(204, post("alice", "study/" + id, "{\"title\":\"Renamed\"}").status);
        assertEquals("Renamed", get("alice", "study/" + id).object().getString("title"));
    }
}
