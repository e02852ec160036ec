/*
 * Integration tests of the form version endpoints, reading the JSON replies with Jettison. Version
 * 1 is the preloaded example form. The tests read its pages, questions and answers by index, which
 * holds because those collections come back ordered by sequence position. The last test uploads
 * example-form.csv from the working directory with a formType parameter and checks that the type
 * is kept for each version.
 */
package gov.va.rams;

import static gov.va.rams.Service.call;
import static gov.va.rams.Service.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1, 2, 3 and 30: form versions loaded from CSV.
 */
public class FormsIT {

    @BeforeClass
    public static void start() throws Exception {
        Service.start();
    }

    @Test
    public void listsVersions() throws Exception {
        // The version list leaves out the root form, so listing does not carry each version's
        // eagerly loaded tree.
        JSONObject first = get("alice", "forms").array().getJSONObject(0);
        assertEquals(1, first.getInt("formVersionsID"));
        assertFalse(first.has("rootForm"));
    }

    @Test
    public void rootFormHoldsPagesQuestionsAnswersAndDependencies() throws Exception {
        JSONArray pages = get("alice", "forms/1").object().getJSONArray("containedFormCollection");
        assertEquals(2, pages.length());
        JSONObject general = pages.getJSONObject(0).getJSONObject("containedForm");
        assertEquals("General", general.getString("title"));
        JSONArray questions = general.getJSONArray("formQuestionCollection");
        assertEquals(5, questions.length());
        // Index 1 is the second question, the species question, whose answers are Human and then
        // Animal.
        JSONObject species = questions.getJSONObject(1).getJSONObject("question");
        assertEquals("radio", species.getJSONObject("responseFormat").getString("name"));
        JSONObject animal = species.getJSONArray("answerCollection").getJSONObject(1);
        assertEquals("Animal", animal.getString("value"));
        assertEquals(2, animal.getInt("sequencePosition"));
        // the housing question and the Animal Details page depend on the answer "Animal"
        assertEquals(animal.getInt("answersID"), questions.getJSONObject(4).getInt("requiredPredecessorAnswersID"));
        assertEquals(animal.getInt("answersID"), pages.getJSONObject(1).getInt("requiredPredecessorAnswersID"));
    }

    @Test
    public void loadsVersionWithItsFormType() throws Exception {
        // The CSV path is relative, so the tests must run from the directory that holds the file.
        Service.Reply loaded = call("alice", "POST", "manage/forms?formType=IRB", "text/plain",
                Files.readAllBytes(Paths.get("example-form.csv")));
        assertEquals(200, loaded.status);
        int version = loaded.object().getInt("formVersionsID");
        // The new version reports the uploaded type, while version 1 still reports ACORP.
        assertEquals("IRB", get("alice", "forms/formType/" + version).object().getString("formType"));
        assertEquals("ACORP", get("alice", "forms/formType/1").object().getString("formType"));
    }
}
