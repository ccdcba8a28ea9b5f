package com.norrilia.android.lists;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The same account used from another device (the web site, say): plain HTTP calls to the
 * replacement server, so that the app sees the changes only when it syncs.
 */
final class Web {

    private static final String SERVER = "http://127.0.0.1:8765";

    private final String token;

    Web(String email, String password) throws Exception {
        Map<String, Object> t = call("POST", "/oauth/token", null, "grant_type", "password", "username", email, "password", password);
        token = (String) t.get("access_token");
    }

    /** A new account, made on the web site. */
    static Web register(String email, String password) throws Exception {
        call("POST", "/private/v1/users/add", null, "username", email, "password", password, "firstName", "Bo");
        return new Web(email, password);
    }

    void invite(String name, String email) throws Exception {
        call("POST", "/rest/v1/contacts/invite", token, "name", name, "email", email);
    }

    /** Adds a task at the end of the checklist (null: a new checklist) and returns its id. */
    String add(String destination, String name) throws Exception {
        return (String) call("POST", "/rest/v1/tasks/add", token, "name", name, "destination", destination == null ? "" : destination).get("id");
    }

    void update(String id, String method, String... params) throws Exception {
        call("PUT", "/rest/v1/tasks/" + id + "/" + method, token, params);
    }

    /** The account's checklists as users/full gives them. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> checklists() throws Exception {
        Map<String, Object> tasks = (Map<String, Object>) call("GET", "/rest/v1/users/full", token).get("tasks");
        return (List<Map<String, Object>>) tasks.get("tasks");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> children(Map<String, Object> task) {
        return (List<Map<String, Object>>) ((Map<String, Object>) task.get("tasks")).get("tasks");
    }

    Map<String, Object> checklist(String name) throws Exception {
        for (Map<String, Object> c : checklists()) {
            if (name.equals(c.get("name"))) {
                return c;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String method, String path, String token, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path + (query.length() > 0 ? "?" + query : "")).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "bearer " + token);
        }
        if (c.getResponseCode() != 200) {
            throw new AssertionError(method + " " + path + ": " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new ObjectMapper().readValue(new String(out.toByteArray(), StandardCharsets.UTF_8), Map.class);
        }
    }
}
