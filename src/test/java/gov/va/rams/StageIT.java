package gov.va.rams;

import static gov.va.rams.Service.get;
import static gov.va.rams.Service.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 19, and the reviewers of job 36: the study with the application item on the SharePoint
 * stand-in, whose ReviewRequired names the IRB of facility 1 (site groups 11 and 12: rita and ray).
 */
public class StageIT {

    static final String ID = "12345678901234H";

    @BeforeClass
    public static void start() throws Exception {
        Service.start();
    }

    @Test
    public void advancingAppliesCommitteeReviewersWhoMayThenView() throws Exception {
        assertEquals(200, post("alice", "study", "{\"assignedID\":\"" + ID + "\",\"title\":\"Reviewed\",\"formVersionsID\":1,"
                + "\"facility\":{\"facilitiesID\":1}}").status);
        assertEquals(401, get("rita", "study/" + ID).status);

        JSONObject study = post("alice", "study/" + ID + "/stage/review", "").object();
        JSONObject stage = study.getJSONArray("studyStatusCollection").getJSONObject(1);
        assertEquals(2, stage.getInt("stageCounter"));
        assertEquals("review", stage.getJSONObject("studyState").getString("name"));

        String review = StudyIT.assignments(ID, "/Review");
        assertTrue(review, review.contains("21:" + StudyIT.CONTRIBUTE) && review.contains("22:" + StudyIT.CONTRIBUTE)
                && review.contains("11:" + StudyIT.CONTRIBUTE) && review.contains("12:" + StudyIT.CONTRIBUTE));
        assertTrue(StudyIT.assignments(ID, "/Generated").contains("21:" + StudyIT.READ));

        assertEquals(200, get("rita", "study/" + ID).status);
        assertEquals(401, get("bob", "study/" + ID).status);
        assertEquals(401, get("cora", "study/" + ID).status); // the central IRB reviews only central studies
    }
}
