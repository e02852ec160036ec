package gov.va.rams;

import static gov.va.rams.Service.get;
import static gov.va.rams.Service.member;
import static gov.va.rams.Service.newStudy;
import static gov.va.rams.Service.post;
import static gov.va.rams.Service.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 29: Word documents from the shipped templates and mapping rows, uploaded to the study's team
 * folder on the SharePoint stand-in.
 */
public class DocumentIT {

    static String child;
    static String parent;

    @BeforeClass
    public static void start() throws Exception {
        Service.start();
        parent = newStudy("alice");
        post("alice", "study/" + parent + "/insertmember", member("carol", "Principal Investigator"));
        // a study with a parent takes its answers from the parent
        post("alice", "study/" + parent + "/responses/1", "[{\"questionsID\":1,\"response\":\"Mice and men\"},"
                + "{\"questionsID\":2,\"answersID\":4},{\"questionsID\":5,\"answersID\":6,\"checkboxIndex\":1},"
                + "{\"questionsID\":8,\"response\":\"7\"}]");
        child = newStudy("alice");
        post("alice", "study/" + child + "/parentstudy/" + parent, "");
        post("alice", "study/" + child + "/insertmember", member("bob", "Principal Investigator"));
        post("alice", "study/" + child + "/insertmember", member("ray", "Data Manager"));
    }

    /**
     * @return the XML of the document and its header, fetched from where the service says it put it
     */
    static String generate(String study, String template, boolean approved) throws Exception {
        Service.Reply address = get("alice", "study/" + study + "/documentGeneration/1/0/" + template + "?approved=" + approved);
        assertEquals(200, address.status);
        Service.Reply file = standIn(address.text());
        assertEquals(200, file.status);
        StringBuilder xml = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.bytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                if (e.getName().startsWith("word/")) {
                    xml.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return xml.toString();
    }

    @Test
    public void fillsAcorpTemplate() throws Exception {
        String xml = generate(child, "ACORP_Main_Body", true);
        assertTrue(xml.contains(">Mice and men<")); // text answer
        assertTrue(xml.contains(">Alice Able<")); // the user whose SharePoint id was selected
        assertEquals(2, xml.split("<w:checked").length - 1); // the radio and the checkbox answer
        assertTrue(xml.contains(">" + parent + "<") && xml.contains(">Study " + parent + "<") && xml.contains(">Carol Cole<"));
        assertTrue(xml.contains(">Bob Baker<") && xml.contains(">" + child + "<")); // header
        assertTrue(xml.contains("Ray Administrator") && !xml.contains(">OtherPersonnel<")); // member table
        assertFalse(xml.contains("<w:drawing>")); // approved: no not-approved image
        String form = generate(child, "Form_10-9012", false);
        // two fields in one paragraph, and the text around them
        assertTrue(form.contains(">Mice and men<") && form.contains(">, principal investigator: <") && form.contains(">Alice Able<") && form.contains(">.<"));
        assertTrue(form.contains("<w:drawing>"));
    }

    @Test
    public void radioQuestionWithoutAnswerLeavesBoxOpen() throws Exception {
        String id = newStudy("alice");
        post("alice", "study/" + id + "/responses/1", "[{\"questionsID\":2,\"response\":\"unsure\"}]");
        assertFalse(generate(id, "ACORP_Main_Body", true).contains("<w:checked"));
    }

    @Test
    public void studyWithoutParentLeavesParentBookmarks() throws Exception {
        String xml = generate(parent, "ACORP_Main_Body", false);
        assertTrue(xml.contains(">Mice and men<") && xml.contains(">Carol Cole<")); // its own PI in the header
        assertTrue(xml.contains("Parent study: </w:t>"));
    }

    @Test
    public void unknownTemplateIsNotFound() throws Exception {
        assertEquals(404, get("alice", "study/" + child + "/documentGeneration/1/0/Nope").status);
    }
}
