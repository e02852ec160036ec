/*
 * Starts the application once per test JVM and gives the integration tests small HTTP helpers.
 * start wipes target/it-data, launches bash start.sh with RAMS_DATA pointing there and polls GET
 * forms until it answers 200. It then loads example-form.csv as an ACORP form and posts facility
 * 1, which newStudy relies on. call and standIn both go through send, which adds Basic
 * authentication and returns the status and raw body as a Reply instead of throwing on error
 * statuses. The static process and studies fields are shared by every test class in the JVM, so
 * start and newStudy are synchronized.
 */
package gov.va.rams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Comparator;
import java.util.stream.Stream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * The service as README.md starts it (bash start.sh: the SharePoint stand-in and TomEE embedded),
 * started once for all tests on a fresh database, with the README's example form and facility.
 * Logins are those of logins.properties; their password is the login name followed by "-pw".
 */
public final class Service {

    static final String JSON = "application/json";
    /**
     * Set once start has launched the script, and then also serves as the flag that makes later
     * start calls return immediately.
     */
    private static Process process;
    /**
     * Counter behind newStudy's assigned IDs. It starts at zero in each JVM, and the IDs cannot
     * clash with stored studies because start deletes the data directory before any study is
     * created.
     */
    private static int studies;

    /**
     * Status and raw body of one response. text, object and array decode the body anew on each
     * call, and object or array throw if the body is not JSON of that shape.
     */
    public static final class Reply {
        public final int status;
        public final byte[] bytes;

        Reply(int status, byte[] bytes) {
            this.status = status;
            this.bytes = bytes;
        }

        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        public JSONObject object() throws Exception {
            return new JSONObject(text());
        }

        public JSONArray array() throws Exception {
            return new JSONArray(text());
        }
    }

    public static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        Path data = Paths.get("target/it-data");
        if (Files.exists(data)) {
            try (Stream<Path> files = Files.walk(data)) {
                // Reverse order puts every file before its parent directory, so each directory is
                // already empty when File.delete reaches it. A failed delete returns false and is
                // ignored.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        ProcessBuilder pb = new ProcessBuilder("bash", "start.sh").redirectErrorStream(true)
                .redirectOutput(new File("target/service.log"));
        // Points the launched process at the freshly emptied directory through the RAMS_DATA
        // environment variable.
        pb.environment().put("RAMS_DATA", data.toString());
        process = pb.start();
        // The script may start further processes, so when the test JVM exits the hook destroys all
        // descendants as well as the bash process itself.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
        }));
        // Allows the service 300000 ms, that is five minutes. While nothing listens on the port,
        // send returns status -1 rather than throwing, so the loop keeps polling once a second.
        long end = System.currentTimeMillis() + 300_000;
        while (call("alice", "GET", "forms", null, null).status != 200) {
            // Stops waiting early if the script has exited, since the service would then never
            // answer.
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("the service did not start; see target/service.log");
            }
            Thread.sleep(1000);
        }
        // The statuses of these two setup calls are not checked, so a failure here only shows up
        // in later test assertions.
        call("alice", "PUT", "manage/forms?formType=ACORP", "text/plain", Files.readAllBytes(Paths.get("example-form.csv")));
        post("alice", "manage/facility", "{\"facilitiesID\":1,\"name\":\"Local Medical Center\"}");
    }

    /**
     * Calls the service (a path below its root) as the login, or with no login when user is null.
     */
    public static Reply call(String user, String method, String path, String type, byte[] body) throws IOException {
        // The path is appended to the root on port 8080 as given, so it may carry its own query
        // string.
        return send(user == null ? null : user + ":" + user + "-pw", method, "http://localhost:8080/" + path, type, body);
    }

    /**
     * Calls the SharePoint stand-in as the service account.
     */
    public static Reply standIn(String address) throws IOException {
        // Addresses that already start with http are used whole; assignments in StudyIT passes a
        // full site URL this way. Any other address is taken as a path on port 8090.
        return send("svc_rams:standin-pass-7", "GET", address.startsWith("http") ? address : "http://localhost:8090" + address, null, null);
    }

    static Reply send(String login, String method, String address, String type, byte[] body) throws IOException {
        // Only spaces are escaped, as %20, so folder names with spaces can be sent. Other reserved
        // characters pass through unchanged.
        HttpURLConnection c = (HttpURLConnection) new URL(address.replace(" ", "%20")).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(60_000);
        if (login != null) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
        }
        if (type != null) {
            c.setRequestProperty("Content-Type", type);
        }
        c.setRequestProperty("Accept", "application/json, text/plain, */*");
        try {
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body);
                }
            }
            int status = c.getResponseCode();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // getInputStream throws for statuses of 400 and above, so those responses are read
            // from the error stream instead. That stream can be null when there is no body, and
            // the Reply body then stays empty.
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                if (in != null) {
                    in.transferTo(out);
                }
            }
            return new Reply(status, out.toByteArray());
        } catch (ConnectException e) {
            return new Reply(-1, new byte[0]);
        }
    }

    public static Reply get(String user, String path) throws IOException {
        return call(user, "GET", path, null, null);
    }

    public static Reply post(String user, String path, String json) throws IOException {
        return call(user, "POST", path, JSON, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates a study of the example form version as the user, who becomes its author.
     *
     * @return its assigned ID
     */
    public static synchronized String newStudy(String user) throws IOException {
        // Fourteen zero-padded digits followed by A. The counter is incremented before formatting,
        // so the first study of a run is 00000000000001A and the third is 00000000000003A.
        String id = String.format("%014dA", ++studies);
        Reply r = post(user, "study/formVersionsID/1", "{\"assignedID\":\"" + id + "\",\"title\":\"Study " + id
                + "\",\"facility\":{\"facilitiesID\":1}}");
        // Creation must answer 200, not 204. Any other status aborts the calling test.
        if (r.status != 200) {
            throw new IllegalStateException("study not created: " + r.status);
        }
        return id;
    }

    /**
     * @return the JSON of a study member of the login, in the role
     */
    public static String member(String login, String role) throws Exception {
        // Posting to user as the login itself returns that login's registered user record, and its
        // JSON is embedded unchanged as the member's user.
        JSONObject user = post(login, "user", "").object();
        return "{\"user\":" + user + ",\"memberRole\":\"" + role + "\",\"explaination\":\"test\",\"activeMember\":true,"
                + "\"teamMember\":true,\"writePermissions\":true,\"notifications\":false,\"coiRequired\":false}";
    }
}
