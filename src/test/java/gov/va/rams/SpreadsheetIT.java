/*
 * Tests the file upload and download endpoints for three places, and the study ID generator.
 * upload builds a multipart body by hand with one file part per name, each holding the text "sheet
 * " plus the name, and returns only the status. download expects 200 and unpacks the returned zip
 * into name=content strings. The main test relies on a download emptying its place. It therefore
 * first drains all three places and then checks that each place returns exactly its own upload,
 * once.
 */
package gov.va.rams;

import static gov.va.rams.Service.call;
import static gov.va.rams.Service.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 33 to 35: spreadsheet upload and download, and study IDs.
 */
public class SpreadsheetIT {

    static final String[] PLACES = { "ssis", "ssis/ot2/citi", "ssis/ot2/tms" };

    @BeforeClass
    public static void start() throws Exception {
        Service.start();
    }

    static int upload(String place, String... names) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String name : names) {
            // Every part uses the same fixed boundary, which must match the one named in the
            // Content-Type header. The closing --b0undary-- line ends the body.
            body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\nsheet " + name + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write("--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        return call("alice", "POST", "fascade/file/upload/" + place, "multipart/form-data; boundary=b0undary", body.toByteArray()).status;
    }

    static List<String> download(String place) throws Exception {
        Service.Reply r = get("alice", "fascade/file/download/" + place);
        assertEquals(200, r.status);
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.bytes))) {
            // readAllBytes on a ZipInputStream reads only up to the end of the current entry, so
            // each string pairs one entry's name with its own content.
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                names.add(e.getName() + "=" + new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return names;
    }

    @Test
    public void eachPlaceReturnsItsOwnUploadOnce() throws Exception {
        for (String place : PLACES) {
            download(place); // clears what an earlier run left
        }
        for (int i = 0; i < PLACES.length; i++) {
            assertEquals(204, upload(PLACES[i], "sheet" + i + ".xlsx"));
        }
        for (int i = 0; i < PLACES.length; i++) {
            List<String> zipped = download(PLACES[i]);
            assertEquals(zipped.toString(), 1, zipped.size());
            // The stored entry name carries some prefix and a dash before the uploaded name, so
            // only the end is matched. For example, the second place must give something ending in
            // -sheet1.xlsx=sheet sheet1.xlsx.
            assertTrue(zipped.get(0).matches(".*-sheet" + i + "\\.xlsx=sheet sheet" + i + "\\.xlsx"));
            // A second download of the same place comes back empty, which shows that downloading
            // consumes the stored files.
            assertEquals(0, download(PLACES[i]).size());
        }
    }

    @Test
    public void refusesWhatTheUploadChecks() throws Exception {
        // Two files in one upload give 406. The name bad.name.xls is refused with 403, and the tms
        // place refuses a .csv file with 403.
        assertEquals(406, upload("ssis", "a.xls", "b.xls"));
        assertEquals(403, upload("ssis", "bad.name.xls"));
        assertEquals(403, upload("ssis/ot2/tms", "sheet.csv"));
    }

    @Test
    public void generatesStudyIdsOfTheDocumentedForm() throws Exception {
        String id = get("alice", "fascade/studyidgenerator/sitecode/1234/humorani/A").object().getString("studyAssignedID");
        // Expected form: the four-digit site code, six more digits, the current four-digit year
        // and the requested letter. A site code containing a letter, or the letter X, is refused
        // with 403.
        assertTrue(id, id.matches("1234[0-9]{6}" + Calendar.getInstance().get(Calendar.YEAR) + "A"));
        assertEquals(403, get("alice", "fascade/studyidgenerator/sitecode/12a4/humorani/H").status);
        assertEquals(403, get("alice", "fascade/studyidgenerator/sitecode/1234/humorani/X").status);
    }
}
