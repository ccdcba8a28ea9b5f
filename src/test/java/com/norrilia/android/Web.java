/*
 * Talks to the in-process server over HTTP as a second client of an account. The constructor
 * trades e-mail and password for an access token, and the instance methods send it as a bearer
 * header. Every request goes through call, which puts parameters in the query string and reads a
 * JSON object back, so tests can make changes on the server for the app to pick up on its next
 * sync.
 */
package com.norrilia.android;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The same account on another device: plain HTTP calls to the server, seen by the app when it syncs. */
public final class Web {

    private final String token;

    public Web(String email, String password) throws Exception {
        // Uses the OAuth password grant; the token is kept for the object's lifetime and never
        // refreshed.
        token = (String) call("POST", "/oauth/token", null, "grant_type", "password", "username", email, "password", password).get("access_token");
    }

    public static Web register(String email, String password) throws Exception {
        // Registration needs no token and its reply is ignored; the new instance logs in straight
        // away.
        call("POST", "/private/v1/users/add", null, "username", email, "password", password);
        return new Web(email, password);
    }

    /** Adds a task at the end of a checklist (null: a new checklist) and returns its id. */
    public String add(String checklist, String name) throws Exception {
        return (String) call("POST", "/rest/v1/tasks/add", token, "name", name, "destination", checklist == null ? "" : checklist).get("id");
    }

    public void update(String id, String method, String... params) throws Exception {
        // method is appended to the task path as the action name, and params are name/value pairs
        // as call expects.
        call("PUT", "/rest/v1/tasks/" + id + "/" + method, token, params);
    }

    /** Invites a contact by e-mail and returns the contact's id. */
    public String invite(String email) throws Exception {
        return (String) call("POST", "/rest/v1/contacts/invite", token, "email", email).get("contactId");
    }

    /** The names of the account's checklists on the server. */
    @SuppressWarnings("unchecked")
    public List<String> checklists() throws Exception {
        List<String> names = new ArrayList<>();
        Map<String, Object> tasks = (Map<String, Object>) call("GET", "/rest/v1/users/full", token).get("tasks");
        // The reply nests the checklists under tasks.tasks; names are collected in the order the
        // server lists them.
        for (Map<String, Object> c : (List<Map<String, Object>>) tasks.get("tasks")) {
            names.add((String) c.get("name"));
        }
        return names;
    }

    /** Accepts every invitation the account has. */
    @SuppressWarnings("unchecked")
    public void acceptInvitations() throws Exception {
        for (Map<String, Object> c : (List<Map<String, Object>>) call("GET", "/rest/v1/contacts/list", token).get("contacts")) {
            // Sends one PUT for each listed contact, whatever state it is in.
            call("PUT", "/rest/v1/contacts/" + c.get("contactId") + "/accept", token);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String method, String path, String token, String... params) throws Exception {
        StringBuilder url = new StringBuilder("http://127.0.0.1:8765" + path);
        // params alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException.
        // Only the values are URL-encoded; the names go in as given. The pairs always go in the
        // query string, even for POST and PUT.
        for (int i = 0; i < params.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "bearer " + token);
        }
        // getInputStream throws an IOException when the server answers with an error status, so a
        // refused call fails the test; otherwise the body is parsed as a JSON object.
        return new ObjectMapper().readValue(c.getInputStream(), Map.class);
    }
}
