// Replacement server for the app's backend (for local runs and tests): HTTP on 127.0.0.1 with the
// JDK's server; parses each request (query, form, multipart) and routes every call the app makes to
// ServerState. Run: java com.norrilia.stubs.server.ChecklistServer [port] (default 8765).
// System properties: checklist.server.templates (data file, default stubs/server/templates.json),
// checklist.server.appConfig (default src/main/assets/app-config.xml), checklist.server.tokenSeconds
// (access token lifetime, default 3600), checklist.server.log (true prints one line per request).
package com.norrilia.stubs.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norrilia.stubs.server.ServerState.Account;
import com.norrilia.stubs.server.ServerState.Fail;
import com.norrilia.stubs.server.ServerState.Media;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChecklistServer {

    /** Lifetime of new access tokens in seconds; tests lower it to see tokens expire and refresh. */
    public volatile int tokenSeconds = Integer.getInteger("checklist.server.tokenSeconds", 3600);

    private static final String[][] PAGES = {
        {"terms", "Terms of use", "Checklists, contacts and attachments kept here live in the memory of this server and are gone when it stops. Nothing is passed on."},
        {"faq", "Frequently asked questions", "<b>How do I share a checklist?</b> Invite a contact by e-mail, then share the checklist with them. <b>How do my devices stay in step?</b> Each device sends its changes and fetches the changes of the others when it syncs."},
        {"my-account", "My account", "Your account lives on this server. Sign in from the app with your e-mail and password, or with Google or Facebook."},
        {"send-feedback", "Send feedback", "Feedback on this build goes to the project's issue tracker."},
        {"report-issue", "Report an issue", "Issues with this build go to the project's issue tracker."},
        {"report-bug", "Report a bug", "Bugs in this build go to the project's issue tracker, with the steps that show them."},
        {"feature-request", "Request a feature", "Feature requests for this build go to the project's issue tracker."},
    };

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final ServerState state;
    private final ObjectMapper mapper = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Checklist server on http://127.0.0.1:" + (args.length > 0 ? args[0] : "8765"));
    }

    public static ChecklistServer start(int port) throws IOException {
        return new ChecklistServer(port);
    }

    private ChecklistServer(int port) throws IOException {
        state = new ServerState(new Templates(new File(System.getProperty("checklist.server.templates", "stubs/server/templates.json"))));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1>" + body + "</body></html>";
    }

    static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** One request: method, decoded path segments below the API prefix, parameters from query and body. */
    private static final class Request {
        String method, base, subscriber, auth, type, fileName, fileType;
        String[] path = new String[0];
        byte[] file;
        final Map<String, String> params = new HashMap<>();
        final List<String> ids = new ArrayList<>();

        String p(String key) {
            return params.get(key);
        }

        String id(int i) {
            return ids.get(i);
        }

        /** Matches a path pattern in which "*" stands for any one segment; those segments land in ids. */
        boolean is(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!m.equals(method) || p.length != path.length) return false;
            ids.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) ids.add(path[i]);
                else if (!p[i].equals(path[i])) return false;
            }
            return true;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Request r = new Request();
        int code = 200;
        byte[] out;
        try {
            r.method = ex.getRequestMethod();
            r.subscriber = ex.getRequestHeaders().getFirst("x-subscriber-id");
            r.auth = ex.getRequestHeaders().getFirst("Authorization");
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = "http://" + (host == null ? "127.0.0.1:" + http.getAddress().getPort() : host);
            parseParams(r, ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseParams(r, new String(body, StandardCharsets.UTF_8));
            } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
                Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
                if (b.find()) parseMultipart(r, body, b.group(1));
            }
            Object result;
            try {
                result = route(r, ex.getRequestURI().getRawPath());
            } catch (Fail f) {
                code = f.code;
                r.type = null;
                result = f.body;
                if (code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"checklist\"");
            }
            if (result instanceof byte[]) out = (byte[]) result;
            else if (result instanceof String) out = ((String) result).getBytes(StandardCharsets.UTF_8);
            else out = mapper.writeValueAsBytes(result);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            r.type = "text/plain; charset=utf-8";
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        if (Boolean.getBoolean("checklist.server.log")) {
            System.out.println(r.method + " " + ex.getRequestURI() + " -> " + code);
        }
        ex.getResponseHeaders().set("Content-Type", r.type == null ? "application/json; charset=utf-8" : r.type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parseParams(Request r, String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            r.params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String attribute(String headers, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(headers);
        return m.find() ? m.group(1).trim() : null;
    }

    /** multipart/form-data: the part with a filename is the upload, the others are parameters. */
    private static void parseMultipart(Request r, byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headersEnd = indexOf(body, blank, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next);
            String name = attribute(headers, "(?:^|[;\\s])name=\"([^\"]*)\"");
            String filename = attribute(headers, "(?:^|[;\\s])filename=\"([^\"]*)\"");
            if (filename != null) {
                r.file = data;
                r.fileName = filename;
                r.fileType = attribute(headers, "^content-type:(.*)$");
            } else if (name != null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private Object route(Request r, String rawPath) throws IOException {
        String prefix = rawPath.startsWith("/private/v1/") ? "/private/v1/" : rawPath.startsWith("/rest/v1/") ? "/rest/v1/" : null;
        if (prefix != null) {
            String[] segments = rawPath.substring(prefix.length()).split("/");
            r.path = new String[segments.length];
            for (int i = 0; i < segments.length; i++) r.path[i] = decode(segments[i].replace("+", "%2B"));
            synchronized (state) {
                return prefix.equals("/rest/v1/") ? rest(r) : open(r);
            }
        }
        if (rawPath.equals("/oauth/token") && r.method.equals("POST")) {
            synchronized (state) {
                return oauth(r);
            }
        }
        if (rawPath.equals("/app-config.xml") && r.method.equals("GET")) {
            File config = new File(System.getProperty("checklist.server.appConfig", "src/main/assets/app-config.xml"));
            if (!config.isFile()) throw new Fail(404, "not_found", "No " + config);
            r.type = "application/xml; charset=utf-8";
            return Files.readAllBytes(config.toPath());
        }
        if (rawPath.startsWith("/pages/") && r.method.equals("GET")) {
            String name = decode(rawPath.substring(7));
            String html = name.startsWith("template-") ? state.templates.page(name.substring(9)) : null;
            if (name.equals("attachViewer") && r.p("url") != null) {
                String url = html(r.p("url"));
                html = page("Attachment", "<p><a href=\"" + url + "\">" + url + "</a></p><iframe src=\"" + url
                        + "\" style=\"width:100%;height:80vh\"></iframe>");
            }
            for (String[] page : PAGES) {
                if (page[0].equals(name)) html = page(page[1], "<p>" + page[2] + "</p>");
            }
            if (html == null) throw new Fail(404, "not_found", "No page " + name);
            r.type = "text/html; charset=utf-8";
            return html;
        }
        if (rawPath.startsWith("/files/") && r.method.equals("GET")) {
            String[] parts = rawPath.substring(7).split("/");
            Media m;
            synchronized (state) {
                m = state.file(parts[0]);
            }
            if (m == null) throw new Fail(404, "not_found", "No file");
            r.type = m.type == null ? "application/octet-stream" : m.type;
            return m.data;
        }
        throw new Fail(404, "not_found", "No such call: " + r.method + " " + rawPath);
    }

    private Object oauth(Request r) {
        String grant = r.p("grant_type");
        if ("password".equals(grant)) return state.login(r.p("username"), r.p("password"), r.p("scope"), tokenSeconds);
        if ("refresh_token".equals(grant)) return state.refresh(r.p("refresh_token"), r.p("scope"), tokenSeconds);
        throw new Fail(400, "unsupported_grant_type", "Unsupported grant type " + grant);
    }

    /** /private/v1: calls without a token (a device may still name itself with x-subscriber-id). */
    private Object open(Request r) {
        if (r.is("GET", "account/exists")) {
            r.type = "text/plain; charset=utf-8";
            return state.exists(r.p("email"));
        }
        if (r.is("POST", "users/add")) return state.register(r.params);
        if (r.is("PUT", "users/resetPassword")) return state.resetPassword(r.p("username"));
        if (r.is("GET", "users/googleConnect")) return state.googleConnect(r.p("accessToken"), tokenSeconds);
        if (r.is("GET", "users/facebookConnect")) return state.facebookConnect(r.p("facebookToken"), r.p("facebookId"), tokenSeconds);
        if (r.is("DELETE", "users/close")) {
            Account a = state.bySubscriber(r.subscriber);
            if (a == null) throw new Fail(401, "invalid_token", "Unknown device");
            return state.close(a, r.subscriber);
        }
        if (r.is("GET", "tasks/autocomplete")) {
            return state.autocomplete(state.bySubscriber(r.subscriber), r.p("q"), ServerState.num(r.p("max"), 20));
        }
        if (r.is("GET", "templates") && r.p("url") != null) {
            Map<String, Object> t = state.templates.findByUrl(r.p("url"), r.base);
            if (t == null) throw new Fail(404, "not_found", "Unknown template url");
            return state.templates.json(t, 0, r.base);
        }
        if (r.is("GET", "templates") && r.p("ids") != null) {
            List<Object> list = new ArrayList<>();
            for (String id : r.p("ids").split(",")) {
                Map<String, Object> t = state.templates.find(id.trim());
                if (t != null) list.add(state.templates.json(t, list.size(), r.base));
            }
            return map("tasks", list);
        }
        if (r.is("GET", "templates/*")) {
            Map<String, Object> t = state.templates.find(r.id(0));
            if (t == null) throw new Fail(404, "not_found", "Unknown template " + r.id(0));
            return state.templates.json(t, 0, r.base);
        }
        return campaigns(r);
    }

    /** /rest/v1: calls with "Authorization: bearer <access token>". */
    private Object rest(Request r) {
        Account a = state.authorized(r.auth);
        if (a == null) throw new Fail(401, "invalid_token", "Missing, unknown or expired access token");
        String o = state.origin(a, r.subscriber);
        if (r.is("GET", "users/full")) return state.full(a, r.subscriber, r.p("x-delivery-type"), r.p("x-delivery-extra"), r.base);
        if (r.is("GET", "users/latest")) {
            long since;
            try {
                since = Long.parseLong(r.p("latest"));
            } catch (RuntimeException e) {
                since = -1;
            }
            return state.latest(a, r.subscriber, since);
        }
        if (r.is("GET", "users/get")) return state.user(a);
        if (r.is("PUT", "users/field/*")) return state.field(a, r.id(0), r.p("value"), o);
        if (r.is("GET", "users/subscriber/*")) return state.subscriber(a, r.id(0), r.p("x-delivery-type"), r.p("x-delivery-extra"));
        if (r.is("PUT", "users/subscriber/*/unsubscribe")) return state.unsubscribe(a, r.id(0));
        if (r.is("POST", "tasks/add")) return state.addTask(a, r.params, o);
        if (r.is("DELETE", "tasks/*/unshare")) return state.updateTask(a, r.id(0), "unshare", r.params, o);
        if (r.is("PUT", "tasks/*/*") && !r.id(1).equals("unshare")) return state.updateTask(a, r.id(0), r.id(1), r.params, o);
        if (r.is("POST", "contacts/invite")) return state.invite(a, r.p("name"), r.p("email"), o);
        if (r.is("PUT", "contacts/*/accept")) return state.accept(a, r.id(0), o);
        if (r.is("DELETE", "contacts/*/decline")) return state.decline(a, r.id(0), o);
        if (r.is("GET", "contacts/list")) return state.contacts(a);
        if (r.is("POST", "media/upload")) {
            String name = ServerState.empty(r.p("filename")) ? r.fileName : r.p("filename");
            return state.upload(a, name, r.fileType, r.file, o, r.base);
        }
        if (r.is("GET", "media/list")) return state.mediaList(a, r.base);
        if (r.is("GET", "media/*")) return state.media(state.media(a, r.id(0)), r.base);
        if (r.is("DELETE", "media/*")) return state.deleteMedia(a, r.id(0), o);
        if (r.is("GET", "templates/list")) {
            return map("tasks", state.templates.search(r.p("language"), r.p("keywords"),
                    ServerState.num(r.p("start"), 0), ServerState.num(r.p("max"), 10), r.base));
        }
        if (r.is("POST", "templates/*/customize")) return state.customize(a, state.templates.find(r.id(0)), o);
        if (r.is("POST", "templates/customize")) {
            return state.customize(a, r.p("url") == null ? null : state.templates.findByUrl(r.p("url"), r.base), o);
        }
        return campaigns(r);
    }

    /** Campaigns (read from the data file) under either prefix: campaigns/list and campaigns/<id>. */
    private Object campaigns(Request r) {
        if (r.is("GET", "campaigns/list")) {
            return state.templates.campaigns(r.p("language"), r.p("keywords"), "true".equals(r.p("accurate")),
                    ServerState.num(r.p("start"), 0), ServerState.num(r.p("max"), 10), r.base);
        }
        if (r.is("GET", "campaigns/*")) {
            Map<String, Object> c = state.templates.campaign(r.id(0), r.base);
            if (c != null) return c;
        }
        throw new Fail(404, "not_found", "No such call: " + r.method + " " + String.join("/", r.path));
    }
}
