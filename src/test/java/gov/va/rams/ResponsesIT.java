/*
 * Integration tests of study responses: saving per stage, the rollup across stages, the page
 * validation report, cleanup of hidden answers, and the long-poll feed. Each test makes its own
 * study through newStudy, so saved responses never carry over between tests. Saves to the same
 * stage add to earlier ones instead of replacing them, which the validation test relies on step by
 * step.
 */
package gov.va.rams;

import static gov.va.rams.Service.get;
import static gov.va.rams.Service.newStudy;
import static gov.va.rams.Service.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 20 to 25: responses, their rollup, validation, cleanup and the live feed. The example form's
 * questions: 1 title, 2 species (answers 3 Human, 4 Animal), 5 procedures (6 Surgery, 7 Imaging),
 * 8 PI, 9 housing (shown for Animal), and 10 on the Animal Details page (shown for Animal).
 */
public class ResponsesIT {

    @BeforeClass
    public static void start() throws Exception {
        Service.start();
    }

    /**
     * Returns only the HTTP status, so tests can assert refusals as well as successes.
     */
    static int save(String id, int stage, String responses) throws Exception {
        return post("alice", "study/" + id + "/responses/" + stage, responses).status;
    }

    /**
     * @return the status of each page of the example form, by title
     */
    static Map<String, String> validation(String id, int stage) throws Exception {
        // Maps the formsID of each page of version 1 to its title, so the report can be read by
        // page title. Both sides read ids with getString, so numeric ids compare as the same text,
        // and a report entry for a form that is not a page lands under the null key.
        Map<String, String> titles = new HashMap<>();
        JSONArray pages = get("alice", "forms/1").object().getJSONArray("containedFormCollection");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i).getJSONObject("containedForm");
            titles.put(page.getString("formsID"), page.getString("title"));
        }
        Map<String, String> status = new HashMap<>();
        JSONArray report = get("alice", "study/" + id + "/responses/" + stage + "/validation").object().getJSONArray("formStatusCollection");
        for (int i = 0; i < report.length(); i++) {
            status.put(titles.get(report.getJSONObject(i).getString("formsID")), report.getJSONObject(i).getString("status"));
        }
        return status;
    }

    /**
     * Stage 1 takes responses until review opens stage 2 (200). After that, stage 1 answers 403
     * and a stage that does not exist yet answers 404.
     */
    @Test
    public void onlyCurrentStageTakesResponses() throws Exception {
        String id = newStudy("alice");
        assertEquals(204, save(id, 1, "[{\"questionsID\":1,\"response\":\"first\"},{\"questionsID\":10,\"response\":\"12\"}]"));
        assertTrue(get("alice", "study/" + id + "/responses/1").text().contains("\"response\":\"first\""));
        assertEquals(200, post("alice", "study/" + id + "/stage/review", "").status);
        assertEquals(403, save(id, 1, "[{\"questionsID\":1,\"response\":\"late\"}]"));
        assertEquals(404, save(id, 3, "[{\"questionsID\":1,\"response\":\"early\"}]"));
        // Question 10 is sent with no value, which marks it as unset in stage 2.
        assertEquals(204, save(id, 2, "[{\"questionsID\":1,\"response\":\"second\"},{\"questionsID\":10}]"));

        // the rollup keeps the latest answer of each question and drops the unset ones
        JSONArray rollup = get("alice", "study/" + id + "/responses/2/rollup").object().getJSONArray("responses");
        // One entry, not two: question 1 takes "second" from stage 2. Question 10's latest entry
        // is unset, so it drops out even though stage 1 gave it "12".
        assertEquals(1, rollup.length());
        assertEquals("second", rollup.getJSONObject(0).getString("response"));
        // The rollup leaves the stored stage 1 responses unchanged.
        assertTrue(get("alice", "study/" + id + "/responses/1").text().contains("\"response\":\"first\""));
    }

    @Test
    public void validationReportFollowsTheFormRules() throws Exception {
        String id = newStudy("alice");
        // With nothing saved, General is EMPTY. Animal Details is NOT_APPLICABLE because the
        // species answer it depends on has not been given.
        Map<String, String> report = validation(id, 1);
        assertEquals("EMPTY", report.get("General"));
        assertEquals("NOT_APPLICABLE", report.get("Animal Details"));

        save(id, 1, "[{\"questionsID\":1,\"response\":\"Title\"}]");
        assertEquals("INCOMPLETE", validation(id, 1).get("General"));

        // These add to the title saved before, giving General four answers with species Human.
        save(id, 1, "[{\"questionsID\":2,\"answersID\":3},{\"questionsID\":5,\"answersID\":6,\"checkboxIndex\":1},"
                + "{\"questionsID\":8,\"response\":\"7\"}]");
        report = validation(id, 1);
        assertEquals("COMPLETE", report.get("General")); // the housing question is not shown for Human
        assertEquals("NOT_APPLICABLE", report.get("Animal Details"));

        // Switching species to Animal shows the housing question and the Animal Details page,
        // neither of which has an answer yet.
        save(id, 1, "[{\"questionsID\":2,\"answersID\":4}]");
        report = validation(id, 1);
        assertEquals("INCOMPLETE", report.get("General")); // now the housing question waits for an answer
        assertEquals("EMPTY", report.get("Animal Details"));

        // Answering housing and question 10 completes both pages.
        save(id, 1, "[{\"questionsID\":9,\"response\":\"Barn\"},{\"questionsID\":10,\"response\":\"12\"}]");
        report = validation(id, 1);
        assertEquals("COMPLETE", report.get("General"));
        assertEquals("COMPLETE", report.get("Animal Details"));
    }

    @Test
    public void cleanupBlanksResponsesToDisabledQuestions() throws Exception {
        String id = newStudy("alice");
        // Housing is answered while species is Animal. Species then changes to Human, which hides
        // housing but keeps its stored answer.
        save(id, 1, "[{\"questionsID\":2,\"answersID\":4},{\"questionsID\":9,\"response\":\"Barn\"}]");
        save(id, 1, "[{\"questionsID\":2,\"answersID\":3}]");
        // Cleanup blanks the housing answer, because its question is no longer shown, and keeps
        // the species answer 3.
        assertEquals(204, post("alice", "study/" + id + "/responses/1/cleanup", "").status);
        String rollup = get("alice", "study/" + id + "/responses/1/rollup").text();
        assertFalse(rollup.contains("Barn"));
        assertTrue(rollup.contains("\"answersID\":3"));
    }

    @Test
    public void feedWaitsForNewResponsesOrTimesOut() throws Exception {
        String id = newStudy("alice");
        save(id, 1, "[{\"questionsID\":1,\"response\":\"Title\"}]");
        // The feed waits only for changes after this timestamp, taken from the rollup.
        String since = get("alice", "study/" + id + "/responses/1/rollup").object().getString("updateTimestamp");
        String feed = "study/" + id + "/responses/1/feed?form=1";
        String body = "{\"updateTimestamp\":\"" + since + "\"}";

        // The feed is a long poll, so it runs off the test thread while the test saves a new
        // response.
        CompletableFuture<Service.Reply> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return post("alice", feed, body);
            } catch (Exception e) {
                // The supplier cannot throw checked exceptions, so they are wrapped. waiting.get()
                // then fails the test with them.
                throw new IllegalStateException(e);
            }
        });
        // Two seconds for the request to reach the service and start waiting. If it had returned
        // at once, isDone would be true.
        Thread.sleep(2000);
        assertFalse(waiting.isDone());
        save(id, 1, "[{\"questionsID\":8,\"response\":\"8\"}]");
        JSONObject update = waiting.get().object();
        // Only the newly saved response comes back, not the title saved before the timestamp.
        assertEquals(1, update.getJSONArray("responses").length());
        assertEquals("8", update.getJSONArray("responses").getJSONObject(0).getString("response"));

        long start = System.currentTimeMillis();
        JSONObject none = post("alice", feed, "{\"updateTimestamp\":\"" + update.getString("updateTimestamp") + "\"}").object();
        // The notifier waits 10 seconds before giving up. The 9-second bound leaves one second of
        // slack for timer and clock differences.
        assertTrue(System.currentTimeMillis() - start >= 9000);
        assertEquals(0, none.getJSONArray("responses").length());
    }
}
