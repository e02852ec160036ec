/*
 * SharePoint stand-in. This is NOT SharePoint: it is a small working replacement, for this machine
 * only, of the few SharePoint REST calls (/_api/ under a site address, verbose OData JSON with the
 * payload under "d") that gov.va.rams.service.SharePoint sends. Its users, site groups, list items
 * and service account come from the data file named on the command line; the folders, files and
 * role assignments it is told about are kept in memory while it runs.
 *
 * Start: java stubs/SharePointStandIn.java stubs/sharepoint.properties
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharePointStandIn {

    static final String PREFIX = "i:0#.w|";

    static class Folder {
        boolean uniqueRoles;
        final List<Map<String, Object>> assignments = new ArrayList<>();
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
    }

    static final Properties data = new Properties();
    static final Set<String> digests = ConcurrentHashMap.newKeySet();
    static final Map<String, Folder> folders = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        try (Reader r = new FileReader(args.length > 0 ? args[0] : "stubs/sharepoint.properties", StandardCharsets.UTF_8)) {
            data.load(r);
        }
        int port = Integer.parseInt(data.getProperty("port"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", SharePointStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("SharePoint stand-in listening on http://localhost:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Only the single account from the data file is accepted, unlike SharePoint, which
            // serves any user it can authenticate.
            String expected = "Basic " + Base64.getEncoder().encodeToString(data.getProperty("account").getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(auth)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SharePoint stand-in\"");
                send(ex, 401, null);
                return;
            }
            String path = decode(ex.getRequestURI().getRawPath());
            Map<String, String> query = new LinkedHashMap<>();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            int api = path.indexOf("/_api/");
            boolean post = ex.getRequestMethod().equals("POST");
            if (api < 0) {
                int slash = path.lastIndexOf('/');
                Folder f = folders.get(path.substring(0, slash));
                byte[] file = f == null ? null : f.files.get(path.substring(slash + 1));
                if (file == null) {
                    send(ex, 404, null);
                } else {
                    ex.sendResponseHeaders(200, file.length);
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(file);
                    }
                }
                return;
            }
            String site = path.substring(0, api);
            String call = path.substring(api + 6);
            if (post && call.equalsIgnoreCase("ContextInfo")) {
                String digest = UUID.randomUUID().toString();
                digests.add(digest);
                send(ex, 200, map("GetContextWebInformation", map("FormDigestValue", digest)));
                return;
            }
            // Digests are kept for as long as the process runs and are not tied to a site, unlike
            // SharePoint, where a form digest expires.
            if (post && !digests.contains(String.valueOf(ex.getRequestHeaders().getFirst("X-RequestDigest")))) {
                send(ex, 403, null);
                return;
            }
            Object answer = post ? post(site, call, ex.getRequestBody().readAllBytes()) : get(site, call, query);
            send(ex, answer == null ? 404 : 200, answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 400, null);
        }
    }

    static Matcher match(String regex, String call) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(call);
        return m.matches() ? m : null;
    }

    static Object get(String site, String call, Map<String, String> query) {
        Matcher m;
        if ((m = match("web/siteusers/getbyloginname\\(@v\\)", call)) != null) {
            String login = query.getOrDefault("@v", "").replace("'", "");
            String id = userId(login.startsWith(PREFIX) ? login.substring(PREFIX.length()) : login);
            if (id == null) {
                return null;
            }
            Matcher owner = Pattern.compile("substringof\\('(.*)',OwnerTitle\\)").matcher(query.getOrDefault("$filter", ""));
            List<Object> groups = new ArrayList<>();
            for (String g : groupIds()) {
                if (groupMembers(g).contains(id) && (!owner.find(0) || group(g)[1].contains(owner.group(1)))) {
                    groups.add(map("Id", Integer.valueOf(g), "LoginName", group(g)[0], "OwnerTitle", group(g)[1]));
                }
            }
            Map<String, Object> user = user(id);
            user.put("Groups", map("results", groups));
            return user;
        }
        if ((m = match("web/siteuserinfolist/getitembyid\\((\\d+)\\)", call)) != null) {
            return data.getProperty("user." + m.group(1)) == null ? null : map("Name", PREFIX + userField(m.group(1), 0));
        }
        if ((m = match("web/roledefinitions/getbyname\\('(.*)'\\)/id", call)) != null) {
            String id = data.getProperty("role." + m.group(1));
            return id == null ? null : map("Id", Integer.valueOf(id));
        }
        if ((m = match("web/lists/getbytitle\\('(.*)'\\)/rootfolder/serverrelativeurl", call)) != null) {
            String root = site + "/" + m.group(1);
            return folder(root) == null ? null : map("ServerRelativeUrl", root);
        }
        if ((m = match("web/getfolderbyserverrelativeurl\\('(.*?)'\\)/listitemallfields/roleassignments", call)) != null) {
            Folder f = folder(m.group(1));
            // Each assignment carries a flat RoleDefinitionId, with HasUniqueRoleAssignments
            // beside the results. In SharePoint, RoleAssignments exposes the role through
            // RoleDefinitionBindings, and the flag belongs to the item.
            return f == null ? null : map("HasUniqueRoleAssignments", f.uniqueRoles, "results", f.assignments);
        }
        if ((m = match("web/lists/getbytitle\\('(.*?)'\\)/items\\((\\d+)\\)", call)) != null) {
            return item(m.group(1), m.group(2));
        }
        if ((m = match("web/lists/getbytitle\\('(.*?)'\\)/items", call)) != null) {
            // Only the first field eq 'value' term of $filter is applied and any other terms are
            // ignored, whereas SharePoint evaluates the whole filter.
            Matcher filter = Pattern.compile("(\\S+) eq '(.*?)'").matcher(query.getOrDefault("$filter", ""));
            boolean filtered = filter.find();
            List<Object> results = new ArrayList<>();
            for (String id : ids("item." + m.group(1) + ".")) {
                Map<String, String> fields = fields(m.group(1), id);
                if (!filtered || filter.group(2).equals(fields.get(filter.group(1)))) {
                    results.add(item(m.group(1), id));
                }
            }
            return map("results", results);
        }
        if (match("web/sitegroups", call) != null) {
            // A $filter with no Id eq n terms returns every group, and other terms are ignored,
            // where SharePoint applies them.
            Matcher filter = Pattern.compile("Id eq (\\d+)").matcher(query.getOrDefault("$filter", ""));
            List<String> wanted = new ArrayList<>();
            while (filter.find()) {
                wanted.add(filter.group(1));
            }
            List<Object> results = new ArrayList<>();
            for (String g : groupIds()) {
                if (wanted.isEmpty() || wanted.contains(g)) {
                    List<Object> users = new ArrayList<>();
                    for (String u : groupMembers(g)) {
                        users.add(user(u));
                    }
                    results.add(map("Id", Integer.valueOf(g), "LoginName", group(g)[0], "Users", map("results", users)));
                }
            }
            return map("results", results);
        }
        return null;
    }

    static Object post(String site, String call, byte[] body) {
        Matcher m;
        if ((m = match("web/folders/add\\('(.*)'\\)", call)) != null) {
            String url = m.group(1);
            if (folder(url.substring(0, url.lastIndexOf('/'))) == null) {
                return null;
            }
            folders.putIfAbsent(url, new Folder());
            return map("ServerRelativeUrl", url);
        }
        if ((m = match("web/getfolderbyserverrelativeurl\\('(.*?)'\\)/(.*)", call)) == null) {
            return null;
        }
        Folder f = folder(m.group(1));
        String rest = m.group(2);
        if (f == null) {
            return null;
        }
        // The overwrite flag is ignored and an existing file is always replaced, whereas
        // SharePoint refuses overwrite=false when the file exists.
        if ((m = match("files/add\\(url='(.*)',overwrite=(true|false)\\)", rest)) != null) {
            f.files.put(m.group(1), body);
            return map("Name", m.group(1));
        }
        synchronized (f) {
            if ((m = match("listitemallfields/breakroleinheritance\\(copyroleassignments=(true|false)\\)", rest)) != null) {
                // With copyroleassignments=true the folder keeps its own list, which is empty
                // unless assignments were added earlier, unlike SharePoint, which copies the
                // parent's assignments.
                if (m.group(1).equalsIgnoreCase("false")) {
                    f.assignments.clear();
                }
                f.uniqueRoles = true;
                return map();
            }
            if (match("listitemallfields/resetroleinheritance", rest) != null) {
                // Afterwards no assignments are listed, whereas SharePoint then shows the parent's
                // inherited ones.
                f.assignments.clear();
                f.uniqueRoles = false;
                return map();
            }
            if ((m = match("listitemallfields/roleassignments/addroleassignment\\(principalid=(\\d+),roledefid=(\\d+)\\)", rest)) != null) {
                Map<String, Object> a = map("PrincipalId", Integer.valueOf(m.group(1)), "RoleDefinitionId", Integer.valueOf(m.group(2)));
                if (!f.assignments.contains(a)) {
                    f.assignments.add(a);
                }
                return map();
            }
        }
        return null;
    }

    /**
     * @return the folder at that server-relative address; a document site's library root always
     *         exists
     */
    static Folder folder(String url) {
        if (url.matches(data.getProperty("documentSites") + "/" + Pattern.quote(data.getProperty("library")))) {
            folders.putIfAbsent(url, new Folder());
        }
        return folders.get(url);
    }

    static String userId(String login) {
        for (String id : ids("user.")) {
            if (userField(id, 0).equalsIgnoreCase(login)) {
                return id;
            }
        }
        return null;
    }

    static String userField(String id, int index) {
        return data.getProperty("user." + id).split("\\|")[index];
    }

    static Map<String, Object> user(String id) {
        return map("Id", Integer.valueOf(id), "Title", userField(id, 1), "LoginName", PREFIX + userField(id, 0),
                "UserId", map("NameId", userField(id, 2)));
    }

    static List<String> groupIds() {
        return ids("group.");
    }

    static String[] group(String id) {
        return (data.getProperty("group." + id) + "| ").split("\\|");
    }

    static List<String> groupMembers(String id) {
        return List.of(group(id)[2].trim().split(","));
    }

    static Map<String, String> fields(String list, String id) {
        String line = data.getProperty("item." + list + "." + id);
        if (line == null) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : line.split(";")) {
            fields.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
        }
        return fields;
    }

    /**
     * @return the list item as OData JSON: numbers as numbers, and a field named A/B as B inside A
     */
    static Map<String, Object> item(String list, String id) {
        Map<String, String> fields = fields(list, id);
        if (fields == null) {
            return null;
        }
        Map<String, Object> item = map("Id", Integer.valueOf(id), "ID", Integer.valueOf(id));
        for (Map.Entry<String, String> e : fields.entrySet()) {
            Object value = e.getValue().matches("-?\\d+") ? (Object) Integer.valueOf(e.getValue()) : e.getValue();
            String[] key = e.getKey().split("/");
            if (key.length == 2) {
                @SuppressWarnings("unchecked")
                Map<String, Object> inner = (Map<String, Object>) item.computeIfAbsent(key[0], k -> map());
                inner.put(key[1], value);
            } else {
                item.put(e.getKey(), value);
            }
        }
        return item;
    }

    static List<String> ids(String prefix) {
        Map<Integer, String> sorted = new TreeMap<>();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(prefix) && key.substring(prefix.length()).matches("\\d+")) {
                sorted.put(Integer.valueOf(key.substring(prefix.length())), key.substring(prefix.length()));
            }
        }
        return new ArrayList<>(sorted.values());
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, Object d) throws IOException {
        // Errors come back as {"error":status}, not as SharePoint's error object with a code and a
        // message.
        byte[] body = (d == null ? "{\"error\":" + status + "}" : json(map("d", d))).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;odata=verbose");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static String json(Object o) {
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object e : (List<?>) o) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e));
            }
            return sb.append(']').toString();
        }
        if (o instanceof Number || o instanceof Boolean) {
            return o.toString();
        }
        return "\"" + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
