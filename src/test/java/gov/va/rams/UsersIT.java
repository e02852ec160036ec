/*
 * Checks two things about the user endpoint. Posting to user registers the caller, or the login
 * named in loginName, from SharePoint and returns the stored record with its display name and
 * SharePoint user ID. Posting to user/{usersID} reloads a stored user on behalf of another login.
 */
package gov.va.rams;

import static gov.va.rams.Service.get;
import static gov.va.rams.Service.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 4, 5 and 6: users registered from SharePoint.
 */
public class UsersIT {

    @BeforeClass
    public static void start() throws Exception {
        Service.start();
    }

    @Test
    public void registersCallerAndOthersFromSharePoint() throws Exception {
        JSONObject carol = post("carol", "user", "").object();
        assertEquals("carol", carol.getString("loginName"));
        assertEquals(9, carol.getInt("SPUser"));
        // The login is given as RITA and is later found stored as rita, so the lookup ignores
        // case.
        JSONObject rita = post("carol", "user?loginName=RITA", "").object();
        assertEquals("Rita Reviewer", rita.getString("displayName"));
        assertEquals(21, rita.getInt("SPUser"));
        String users = get("carol", "user").text();
        assertTrue(users.contains("\"loginName\":\"carol\"") && users.contains("\"loginName\":\"rita\""));
    }

    @Test
    public void refreshesStoredUserById() throws Exception {
        int id = post("cora", "user", "").object().getInt("usersID");
        JSONObject cora = post("alice", "user/" + id, "").object();
        assertEquals("Cora Central", cora.getString("displayName"));
        assertEquals(23, cora.getInt("SPUser"));
    }
}
