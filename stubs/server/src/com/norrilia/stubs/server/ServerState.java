// Replacement server for the app's backend (for local runs and tests): the in-memory state (accounts,
// tokens, devices, checklists, contacts, media, the change log that users/latest serves) and what each
// call does to it. Callers hold the lock (ChecklistServer synchronizes on this object).
package com.norrilia.stubs.server;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static com.norrilia.stubs.server.ChecklistServer.map;

/**
 * Each operation checks the caller against an audience (a checklist's owner plus the accounts
 * reached through its shared contacts), changes the maps, and then records one Change per affected
 * account, numbered by a single epoch counter that only rises. users/latest hands those changes
 * back in pages of fifty, skipping the ones made by the caller's own device. Ids for accounts,
 * tasks, contacts and media all come from one counter, so they never collide across kinds. Sibling
 * order is kept apart from the tasks, and deleted tasks (status -1) stay in it, so positions count
 * only the siblings that are not deleted.
 */
final class ServerState {

    /** Answers with a status other than 200; body is the JSON sent with it. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final Map<String, Object> body;

        Fail(int code, String error, String description) {
            super(description);
            this.code = code;
            body = map("error", error);
            body.put("error_description", description);
        }
    }

    static final class Account {
        String id, email, password, firstName = "", lastName = "", country, language = "en", timezone, facebookId;
        boolean closed;
        final Map<String, String> settings = new LinkedHashMap<>(), contact = new LinkedHashMap<>(), customs = new LinkedHashMap<>();
    }

    static final class Task {
        String id, owner, parent, name, notes, dueDate, dueTime, reminderType, reminderWhen, assignedTo;
        int status, importance;
        List<String> medias = new ArrayList<>();
        /** Contact ids (of any account's contact list) that a checklist is shared with; roots only. */
        final List<String> shares = new ArrayList<>();
    }

    static final class Contact {
        String id, owner, accountId, name, email, avatar;
        int status;
        boolean inviter;
    }

    static final class Media {
        String id, owner, filename, caption, type;
        byte[] data;
    }

    private static final class Token {
        final String account;
        final long expires;

        Token(String account, long expires) {
            this.account = account;
            this.expires = expires;
        }
    }

    private static final class Change {
        long epoch;
        String account, origin;
        Map<String, Object> json;
    }

    private static final int PAGE = 50;
    private final SecureRandom random = new SecureRandom();
    final Templates templates;
    private long lastId = 10000;
    private long epoch = 0;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** Devices (subscribers): id to {account, delivery type, delivery extra}. */
    private final Map<String, String[]> subscribers = new HashMap<>();
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    /** Children in order, keyed by parent id, and each account's top level under "top:" + account id. */
    private final Map<String, List<String>> order = new HashMap<>();
    private final Map<String, Contact> contacts = new LinkedHashMap<>();
    private final Map<String, Media> medias = new LinkedHashMap<>();
    private final List<Change> changes = new ArrayList<>();

    ServerState(Templates templates) {
        this.templates = templates;
    }

    private String id() {
        return Long.toString(++lastId);
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String orNull(String s) {
        return empty(s) ? null : s;
    }

    static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            if (fallback == Integer.MIN_VALUE) throw new Fail(400, "invalid_request", "Not a number: " + s);
            return fallback;
        }
    }

    // ---- OAuth and accounts

    private Map<String, Object> access(String accountId, String refresh, String scope, int seconds) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        accessTokens.put(token.toString(), new Token(accountId, System.currentTimeMillis() + seconds * 1000L));
        Map<String, Object> m = map("access_token", token.toString());
        m.put("refresh_token", refresh);
        m.put("token_type", "bearer");
        m.put("expires_in", seconds);
        m.put("scope", empty(scope) ? "read" : scope);
        return m;
    }

    private Map<String, Object> signIn(Account a, String scope, int seconds) {
        String refresh = "r" + id() + Long.toHexString(random.nextLong());
        refreshTokens.put(refresh, a.id);
        return access(a.id, refresh, scope, seconds);
    }

    Map<String, Object> login(String username, String password, String scope, int seconds) {
        Account a = byEmail(username);
        if (a == null || a.password == null || !a.password.equals(password)) {
            throw new Fail(400, "invalid_grant", "Bad credentials");
        }
        return signIn(a, scope, seconds);
    }

    Map<String, Object> refresh(String refresh, String scope, int seconds) {
        String accountId = refresh == null ? null : refreshTokens.get(refresh);
        if (accountId == null || accounts.get(accountId).closed) {
            throw new Fail(400, "invalid_grant", "Invalid refresh token");
        }
        return access(accountId, refresh, scope, seconds);
    }

    /** The account of "Authorization: bearer <access token>", or null when missing or expired. */
    Account authorized(String header) {
        int space = header == null ? -1 : header.trim().indexOf(' ');
        if (space < 0 || !header.trim().substring(0, space).equalsIgnoreCase("bearer")) return null;
        String key = header.trim().substring(space + 1).trim();
        Token t = accessTokens.get(key);
        if (t == null) return null;
        if (t.expires < System.currentTimeMillis()) {
            accessTokens.remove(key);
            return null;
        }
        return accounts.get(t.account);
    }

    /** The device id of the x-subscriber-id header when it is one of this account's devices. */
    String origin(Account a, String subscriber) {
        String[] s = subscriber == null ? null : subscribers.get(subscriber);
        return s != null && s[0].equals(a.id) ? subscriber : null;
    }

    Account bySubscriber(String subscriber) {
        String[] s = subscriber == null ? null : subscribers.get(subscriber);
        return s == null ? null : accounts.get(s[0]);
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (!a.closed && a.email != null && a.email.equalsIgnoreCase(email == null ? "" : email.trim())) return a;
        }
        return null;
    }

    private Account newAccount(String email) {
        Account a = new Account();
        a.id = id();
        a.email = email;
        accounts.put(a.id, a);
        link(a);
        return a;
    }

    String exists(String email) {
        return byEmail(email) == null ? "false" : "true";
    }

    Map<String, Object> register(Map<String, String> p) {
        String email = p.get("username") == null ? "" : p.get("username").trim();
        if (!email.contains("@") || empty(p.get("password"))) {
            throw new Fail(400, "invalid_request", "E-mail and password are required");
        }
        if (byEmail(email) != null) throw new Fail(409, "conflict", "Account exists");
        Account a = newAccount(email);
        a.password = p.get("password");
        a.firstName = p.get("firstName") == null ? "" : p.get("firstName");
        a.lastName = p.get("lastName") == null ? "" : p.get("lastName");
        a.country = orNull(p.get("country"));
        a.timezone = orNull(p.get("timezone"));
        if (!empty(p.get("language"))) a.language = p.get("language");
        a.contact.put("language", a.language);
        if (a.timezone != null) a.contact.put("timezone", a.timezone);
        return user(a);
    }

    Map<String, Object> resetPassword(String username) {
        Account a = byEmail(username);
        if (a == null) throw new Fail(404, "not_found", "Unknown user");
        return map("username", a.email);
    }

    /** The stand-in Google sign-in hands out "google-token:" + e-mail; any other token is refused. */
    Map<String, Object> googleConnect(String token, int seconds) {
        String email = token != null && token.startsWith("google-token:") ? token.substring(13).trim() : "";
        if (!email.contains("@")) throw new Fail(401, "invalid_token", "Unknown Google token");
        Account a = byEmail(email);
        return signIn(a == null ? newAccount(email) : a, "read", seconds);
    }

    Map<String, Object> facebookConnect(String token, String facebookId, int seconds) {
        if (empty(token) || empty(facebookId)) throw new Fail(401, "invalid_token", "Facebook token and id are required");
        Account found = null;
        for (Account a : accounts.values()) {
            if (!a.closed && facebookId.equals(a.facebookId)) found = a;
        }
        if (found == null) {
            found = newAccount(null);
            found.facebookId = facebookId;
        }
        return signIn(found, "read", seconds);
    }

    Map<String, Object> close(Account a, String origin) {
        a.closed = true;
        refreshTokens.values().removeIf(a.id::equals);
        emit(a.id, origin, "user", a.id, "close", new LinkedHashMap<String, Object>());
        return map("accountId", a.id);
    }

    /** UserJSON: key/value lists under "dataList". */
    Map<String, Object> user(Account a) {
        Map<String, Object> m = map("accountId", a.id);
        m.put("email", a.email);
        m.put("language", a.language);
        m.put("country", a.country);
        m.put("firstName", a.firstName);
        m.put("lastName", a.lastName);
        m.put("contact", dataList(a.contact));
        m.put("settings", dataList(a.settings));
        m.put("customs", dataList(a.customs));
        m.values().removeIf(Objects::isNull);
        return m;
    }

    private static Map<String, Object> dataList(Map<String, String> values) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            Map<String, Object> kv = map("key", e.getKey());
            kv.put("value", e.getValue());
            list.add(kv);
        }
        return map("dataList", list);
    }

    /** users/field/<key>: "settings.x", "contact.x", "customs.x" or a plain account field. */
    Map<String, Object> field(Account a, String key, String value, String origin) {
        int dot = key.indexOf('.');
        String group = dot < 0 ? "" : key.substring(0, dot);
        String name = key.substring(dot + 1);
        if (group.equals("settings")) {
            a.settings.put(name, value);
        } else if (group.equals("customs")) {
            a.customs.put(name, value);
        } else if (group.equals("contact") || group.isEmpty()) {
            if (name.equals("language")) a.language = value;
            else if (name.equals("country")) a.country = value;
            else if (name.equals("firstName")) a.firstName = value;
            else if (name.equals("lastName")) a.lastName = value;
            else if (group.isEmpty()) throw new Fail(404, "not_found", "Unknown field " + key);
            if (group.equals("contact")) a.contact.put(name, value);
        } else {
            throw new Fail(404, "not_found", "Unknown field " + key);
        }
        Map<String, Object> payload = map("field", key);
        payload.put("value", value);
        emit(a.id, origin, "user", a.id, "field", payload);
        return payload;
    }

    Map<String, Object> subscriber(Account a, String id, String type, String extra) {
        if (origin(a, id) == null) throw new Fail(404, "not_found", "Unknown subscriber");
        subscribers.put(id, new String[] {a.id, type, extra});
        return map("subscriberId", id);
    }

    Map<String, Object> unsubscribe(Account a, String id) {
        if (origin(a, id) == null) throw new Fail(404, "not_found", "Unknown subscriber");
        subscribers.remove(id);
        return map("subscriberId", id);
    }

    // ---- Sync

    /** users/full: the account's snapshot, as ResponseJSON; registers the device on first call. */
    Map<String, Object> full(Account a, String subscriber, String type, String extra, String base) {
        String device = origin(a, subscriber);
        if (device == null) device = id();
        subscribers.put(device, new String[] {a.id, type, extra});
        List<Object> roots = new ArrayList<>();
        for (String id : new ArrayList<>(topList(a.id))) {
            if (tasks.get(id).status != -1) roots.add(json(tasks.get(id), a.id));
        }
        int open = 0, important = 0, forward = 0, backward = 0;
        String today = LocalDate.now().toString();
        for (Task t : tasks.values()) {
            if (t.status != 0 || !live(t) || !audience(t).contains(a.id)) continue;
            open++;
            if (t.importance == 10) important++;
            if (t.dueDate != null) {
                if (t.dueDate.compareTo(today) >= 0) forward++;
                else backward++;
            }
        }
        Map<String, Object> taskList = map("tasks", roots);
        taskList.put("openTasks", open);
        taskList.put("importantTasks", important);
        taskList.put("dueForwardTasks", forward);
        taskList.put("dueBackwardTasks", backward);
        Map<String, Object> m = map("user", user(a));
        m.put("subscriberId", device);
        m.put("epoch", epoch);
        m.put("contacts", contacts(a));
        m.put("tasks", taskList);
        m.put("medias", mediaList(a, base));
        return m;
    }

    /** users/latest: the account's changes after epoch since, except those its own device made. */
    Map<String, Object> latest(Account a, String subscriber, long since) {
        String device = origin(a, subscriber);
        List<Object> page = new ArrayList<>();
        boolean more = false;
        long last = epoch;
        for (Change c : changes) {
            if (c.epoch <= since || !c.account.equals(a.id) || (device != null && device.equals(c.origin))) continue;
            if (page.size() == PAGE) {
                more = true;
                break;
            }
            page.add(c.json);
            last = c.epoch;
        }
        Map<String, Object> m = map("changes", page);
        m.put("more", more);
        m.put("epoch", more ? last : epoch);
        return m;
    }

    private void emit(String account, String origin, String objType, String objId, String method, Map<String, Object> payload) {
        Change c = new Change();
        c.epoch = ++epoch;
        c.account = account;
        c.origin = origin;
        c.json = map("objType", objType);
        c.json.put("objId", objId);
        c.json.put("method", method);
        c.json.put("epoch", c.epoch);
        c.json.put("payload", payload);
        changes.add(c);
    }

    // ---- Checklists

    private Task root(Task t) {
        while (t.parent != null) t = tasks.get(t.parent);
        return t;
    }

    private boolean live(Task t) {
        for (Task p = t; p != null; p = p.parent == null ? null : tasks.get(p.parent)) {
            if (p.status == -1) return false;
        }
        return true;
    }

    /** The owner of the checklist and every account it is shared with. */
    private Set<String> audience(Task t) {
        Task r = root(t);
        Set<String> s = new LinkedHashSet<>();
        s.add(r.owner);
        for (String id : r.shares) {
            Contact c = contacts.get(id);
            if (c != null && c.accountId != null) s.add(c.accountId);
        }
        return s;
    }

    private Task task(Account a, String id) {
        Task t = id == null ? null : tasks.get(id);
        if (t == null || !audience(t).contains(a.id)) throw new Fail(404, "not_found", "Unknown task " + id);
        return t;
    }

    private List<String> children(String id) {
        return order.computeIfAbsent(id, k -> new ArrayList<String>());
    }

    /** The account's top level in order: its own checklists and those shared with it. */
    private List<String> topList(String account) {
        List<String> l = children("top:" + account);
        l.removeIf(id -> tasks.get(id) == null || tasks.get(id).parent != null || !audience(tasks.get(id)).contains(account));
        for (Task t : tasks.values()) {
            if (t.parent == null && !l.contains(t.id) && audience(t).contains(account)) l.add(t.id);
        }
        return l;
    }

    private List<String> siblings(Task t, String viewer) {
        return t.parent == null ? topList(viewer) : children(t.parent);
    }

    /** 0-based position among the siblings that are not deleted. */
    private int position(Task t, String viewer) {
        int i = 0;
        for (String id : siblings(t, viewer)) {
            if (id.equals(t.id)) break;
            if (tasks.get(id).status != -1) i++;
        }
        return i;
    }

    /** Inserts before the position-th sibling that is not deleted (at the end when there is none). */
    private void insert(List<String> l, String id, int position) {
        int seen = 0;
        for (int i = 0; i < l.size(); i++) {
            if (seen == position) {
                l.add(i, id);
                return;
            }
            if (tasks.get(l.get(i)).status != -1) seen++;
        }
        l.add(id);
    }

    private static String join(List<String> ids) {
        return String.join(",", ids);
    }

    /** A task and its subtree as seen by one account (TaskJSON: children in "tasks": {"tasks": []}). */
    Map<String, Object> json(Task t, String viewer) {
        Task r = root(t);
        List<String> sharedContacts = new ArrayList<>();
        Set<String> sharedAccounts = new LinkedHashSet<>();
        if (!r.owner.equals(viewer)) sharedAccounts.add(r.owner);
        for (String id : r.shares) {
            Contact c = contacts.get(id);
            if (c == null) continue;
            if (c.accountId != null) sharedAccounts.add(c.accountId);
            else if (c.owner.equals(viewer)) sharedContacts.add(c.id);
        }
        sharedAccounts.remove(viewer);
        List<Object> subs = new ArrayList<>();
        for (String id : children(t.id)) {
            if (tasks.get(id).status != -1) subs.add(json(tasks.get(id), viewer));
        }
        Map<String, Object> m = map("id", t.id);
        m.put("name", t.name);
        m.put("status", t.status);
        m.put("importance", t.importance);
        m.put("dueDate", t.dueDate);
        m.put("dueTime", t.dueTime);
        m.put("reminderType", t.reminderType);
        m.put("reminderWhen", t.reminderWhen);
        m.put("position", position(t, viewer));
        m.put("notes", t.notes);
        m.put("subTasksCount", subs.size());
        m.put("medias", join(t.medias));
        m.put("ownerId", r.owner);
        m.put("assignedTo", t.assignedTo);
        m.put("sharedContacts", join(sharedContacts));
        m.put("sharedAccounts", join(new ArrayList<>(sharedAccounts)));
        m.put("tasks", map("tasks", subs));
        m.values().removeIf(Objects::isNull);
        return m;
    }

    Map<String, Object> addTask(Account a, Map<String, String> p, String origin) {
        Task parent = empty(p.get("destination")) ? null : task(a, p.get("destination"));
        Task t = new Task();
        t.id = id();
        t.name = p.get("name");
        t.owner = a.id;
        t.parent = parent == null ? null : parent.id;
        tasks.put(t.id, t);
        List<String> l = siblings(t, a.id);
        l.remove(t.id);
        insert(l, t.id, num(p.get("position"), Integer.MAX_VALUE));
        for (String account : audience(t)) {
            Map<String, Object> payload = map("name", t.name);
            payload.put("position", position(t, account));
            payload.put("parentId", t.parent);
            emit(account, origin, "task", t.id, "add", payload);
        }
        return map("id", t.id);
    }

    private void setStatus(Task t, int status) {
        t.status = status;
        for (String id : children(t.id)) setStatus(tasks.get(id), status);
    }

    /** PUT tasks/<id>/<method> and DELETE tasks/<id>/unshare, as changes in the app's vocabulary. */
    Map<String, Object> updateTask(Account a, String id, String method, Map<String, String> p, String origin) {
        Task t = task(a, id);
        Map<String, Object> payload = new LinkedHashMap<>();
        String change = method;
        switch (method) {
            case "status":
                int status = num(p.get("status"), Integer.MIN_VALUE);
                setStatus(t, status);
                payload.put("to", status);
                break;
            case "importance":
                t.importance = num(p.get("importance"), Integer.MIN_VALUE);
                payload.put("importance", t.importance);
                break;
            case "name":
                t.name = p.get("name");
                payload.put("name", t.name);
                break;
            case "notes":
                t.notes = p.get("notes");
                payload.put("notes", t.notes);
                break;
            case "due":
                t.dueDate = orNull(p.get("date"));
                t.dueTime = orNull(p.get("time"));
                for (String key : new String[] {"date", "time", "reminderTerm", "reminderValue"}) payload.put(key, p.get(key));
                break;
            case "reminder":
                t.reminderType = orNull(p.get("type"));
                t.reminderWhen = orNull(p.get("when"));
                change = "repeat";
                payload.put("type", p.get("type"));
                payload.put("when", p.get("when"));
                break;
            case "assignTo":
                t.assignedTo = orNull(p.get("accountId"));
                change = "assign";
                payload.put("accountId", t.assignedTo);
                break;
            case "media":
                t.medias = new ArrayList<>();
                for (String m : (p.get("ids") == null ? "" : p.get("ids")).split(",")) {
                    if (!m.trim().isEmpty()) t.medias.add(m.trim());
                }
                payload.put("ids", new ArrayList<>(t.medias));
                break;
            case "move":
                return move(a, t, p.get("destination"), num(p.get("position"), Integer.MAX_VALUE), origin);
            case "share":
                return share(a, root(t), p.get("contactId"), origin);
            case "unshare":
                return unshare(a, root(t), p.get("contactId"), origin);
            default:
                throw new Fail(404, "not_found", "Unknown method " + method);
        }
        for (String account : audience(t)) {
            if (method.equals("media")) sendMedia(account, t, origin);
            emit(account, origin, "task", t.id, change, payload);
        }
        return json(t, a.id);
    }

    /** Media records of a subtree that another account's device needs before it links them. */
    private void sendMedia(String account, Task t, String origin) {
        for (String id : t.medias) {
            Media m = medias.get(id);
            if (m != null && !m.owner.equals(account)) emit(account, origin, "media", m.id, "reupload", mediaPayload(m));
        }
        for (String id : children(t.id)) sendMedia(account, tasks.get(id), origin);
    }

    /** The position sent is the slot before the sibling now at that index, the task itself counted. */
    private Map<String, Object> move(Account a, Task t, String destination, int position, String origin) {
        Task dest = empty(destination) ? null : task(a, destination);
        for (Task d = dest; d != null; d = d.parent == null ? null : tasks.get(d.parent)) {
            if (d == t) throw new Fail(400, "invalid_request", "A task cannot move into itself");
        }
        Set<String> before = audience(t);
        boolean same = Objects.equals(t.parent, dest == null ? null : dest.id);
        int from = position(t, a.id);
        siblings(t, a.id).remove(t.id);
        if (same && position > from) position--;
        if (dest != null) {
            t.parent = dest.id;
            t.shares.clear();
        } else if (t.parent != null) {
            t.parent = null;
            t.owner = a.id;
        }
        insert(siblings(t, a.id), t.id, position);
        Set<String> after = dest == null ? new LinkedHashSet<>(Arrays.asList(a.id)) : audience(t);
        Set<String> all = new LinkedHashSet<>(before);
        if (dest != null || !same) all.addAll(after);
        else all.retainAll(after);
        for (String account : all) {
            if (!after.contains(account)) {
                emit(account, origin, "task", t.id, "status", map("to", -1));
            } else if (!before.contains(account)) {
                sendMedia(account, t, origin);
                emit(account, origin, "task", dest == null ? "" : dest.id, "full", map("task", json(t, account)));
            } else {
                Map<String, Object> payload = map("toParentId", dest == null ? "" : dest.id);
                payload.put("toPosition", position(t, account));
                emit(account, origin, "task", t.id, "move", payload);
            }
        }
        return json(t, a.id);
    }

    private Contact contactOf(String owner, String accountId) {
        for (Contact c : contacts.values()) {
            if (c.owner.equals(owner) && accountId != null && accountId.equals(c.accountId)) return c;
        }
        return null;
    }

    private Map<String, Object> share(Account a, Task r, String contactId, String origin) {
        Contact c = contactId == null ? null : contacts.get(contactId);
        if (c == null || !c.owner.equals(a.id)) throw new Fail(404, "not_found", "Unknown contact " + contactId);
        if (!r.shares.contains(c.id)) {
            Set<String> before = audience(r);
            r.shares.add(c.id);
            for (String account : audience(r)) {
                if (account.equals(a.id)) {
                    emit(account, origin, "task", r.id, "share", map("contactId", c.id));
                } else if (!before.contains(account)) {
                    sendMedia(account, r, origin);
                    emit(account, origin, "task", "", "full", map("task", json(r, account)));
                } else {
                    Contact own = contactOf(account, c.accountId);
                    if (own != null) emit(account, origin, "task", r.id, "share", map("contactId", own.id));
                }
            }
        }
        return json(r, a.id);
    }

    /** Unshares a contact, or, given the caller's contact for the owner, takes the caller off the list. */
    private Map<String, Object> unshare(Account a, Task r, String contactId, String origin) {
        Contact c = contactId == null ? null : contacts.get(contactId);
        List<String> removed = new ArrayList<>();
        if (c != null && r.shares.contains(c.id)) {
            removed.add(c.id);
        } else if (c != null && c.owner.equals(a.id) && r.owner.equals(c.accountId)) {
            for (String id : r.shares) {
                if (contacts.get(id) != null && a.id.equals(contacts.get(id).accountId)) removed.add(id);
            }
        }
        if (removed.isEmpty()) return json(r, a.id);
        Set<String> before = audience(r);
        r.shares.removeAll(removed);
        Set<String> after = audience(r);
        for (String account : before) {
            if (!after.contains(account)) {
                emit(account, origin, "task", r.id, "status", map("to", -1));
                continue;
            }
            for (String id : removed) {
                Contact s = contacts.get(id);
                Contact own = s.owner.equals(account) ? s : contactOf(account, s.accountId);
                if (own != null) emit(account, origin, "task", r.id, "unshare", map("contactId", own.id));
            }
        }
        before.removeAll(after);
        unassign(r, before);
        return json(r, a.id);
    }

    private void unassign(Task t, Set<String> accounts) {
        if (accounts.contains(t.assignedTo)) t.assignedTo = null;
        for (String id : children(t.id)) unassign(tasks.get(id), accounts);
    }

    /** tasks/autocomplete: names from the device's account (if known) and the templates. */
    List<Object> autocomplete(Account a, String q, int max) {
        List<String> names = new ArrayList<>();
        if (a != null) {
            for (Task t : tasks.values()) {
                if (live(t) && audience(t).contains(a.id) && t.name != null) names.add(t.name);
            }
        }
        names.addAll(templates.taskNames(a == null ? null : a.language));
        String query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        Set<String> seen = new LinkedHashSet<>();
        List<Object> found = new ArrayList<>();
        for (String name : names) {
            if (found.size() < max && name.toLowerCase(Locale.ROOT).contains(query) && seen.add(name.toLowerCase(Locale.ROOT))) {
                found.add(map("name", name));
            }
        }
        return found;
    }

    // ---- Templates

    /** Copies a template into the account's checklists (last on its top level) and returns the copy. */
    Map<String, Object> customize(Account a, Map<String, Object> template, String origin) {
        if (template == null) throw new Fail(404, "not_found", "Unknown template");
        Task r = copy(template, null, a.id);
        topList(a.id);
        templates.customized(Templates.str(template, "id"), a.id);
        emit(a.id, origin, "task", "", "full", map("task", json(r, a.id)));
        return json(r, a.id);
    }

    private Task copy(Map<String, Object> n, String parent, String owner) {
        Task t = new Task();
        t.id = id();
        t.name = Templates.str(n, "name");
        t.notes = Templates.str(n, "notes");
        t.owner = owner;
        t.parent = parent;
        tasks.put(t.id, t);
        if (parent != null) children(parent).add(t.id);
        for (Map<String, Object> child : Templates.list(n.get("tasks"))) copy(child, t.id, owner);
        return t;
    }

    // ---- Contacts

    Map<String, Object> contact(Contact c) {
        Map<String, Object> m = map("contactId", c.id);
        m.put("accountId", c.accountId);
        m.put("name", c.name);
        m.put("email", c.email);
        m.put("status", c.status);
        m.put("avatar", c.avatar);
        m.put("inviter", c.inviter);
        return m;
    }

    Map<String, Object> contacts(Account a) {
        List<Object> list = new ArrayList<>();
        for (Contact c : contacts.values()) {
            if (c.owner.equals(a.id)) list.add(contact(c));
        }
        return map("contacts", list);
    }

    private Contact newContact(String owner, String accountId, String name, String email, boolean inviter) {
        Contact c = new Contact();
        c.id = id();
        c.owner = owner;
        c.accountId = accountId;
        c.name = name;
        c.email = email;
        c.status = 1;
        c.inviter = inviter;
        contacts.put(c.id, c);
        return c;
    }

    private static String name(Account a) {
        String name = (a.firstName + " " + a.lastName).trim();
        return name.isEmpty() && a.email != null ? a.email : name;
    }

    /** The invited account's own contact for the inviter, shown to it as a pending invitation. */
    private void invited(Account b, Account a) {
        if (contactOf(b.id, a.id) != null) return;
        Contact r = newContact(b.id, a.id, name(a), a.email, true);
        emit(b.id, null, "contact", r.id, "invite", map("contact", contact(r)));
    }

    /** A new account picks up the invitations sent to its e-mail before it existed. */
    private void link(Account b) {
        for (Contact c : new ArrayList<>(contacts.values())) {
            if (c.accountId == null && b.email != null && b.email.equalsIgnoreCase(c.email) && !c.owner.equals(b.id)) {
                c.accountId = b.id;
                emit(c.owner, null, "contact", c.id, "accept", map("contact", contact(c)));
                invited(b, accounts.get(c.owner));
            }
        }
    }

    Map<String, Object> invite(Account a, String name, String email, String origin) {
        email = email == null ? "" : email.trim();
        if (!email.contains("@") || email.equalsIgnoreCase(a.email)) throw new Fail(400, "invalid_request", "Bad e-mail");
        for (Contact c : contacts.values()) {
            if (c.owner.equals(a.id) && email.equalsIgnoreCase(c.email)) return contact(c);
        }
        Account b = byEmail(email);
        Contact c = newContact(a.id, b == null ? null : b.id, empty(name) ? email : name, email, false);
        emit(a.id, origin, "contact", c.id, "invite", map("contact", contact(c)));
        if (b != null) invited(b, a);
        return contact(c);
    }

    private Contact ownContact(Account a, String id) {
        Contact c = contacts.get(id);
        if (c == null || !c.owner.equals(a.id)) throw new Fail(404, "not_found", "Unknown contact " + id);
        return c;
    }

    Map<String, Object> accept(Account a, String id, String origin) {
        Contact c = ownContact(a, id);
        c.status = 0;
        emit(a.id, origin, "contact", c.id, "accept", map("contact", contact(c)));
        Contact r = c.accountId == null ? null : contactOf(c.accountId, a.id);
        if (r != null) {
            r.status = 0;
            emit(r.owner, null, "contact", r.id, "accept", map("contact", contact(r)));
        }
        return contact(c);
    }

    /** Removes the contact on both sides, unsharing what was shared through it. */
    Map<String, Object> decline(Account a, String id, String origin) {
        Contact c = ownContact(a, id);
        Contact r = c.accountId == null ? null : contactOf(c.accountId, a.id);
        drop(c, origin);
        if (r != null) drop(r, null);
        return contact(c);
    }

    private void drop(Contact c, String origin) {
        Account owner = accounts.get(c.owner);
        for (Task t : new ArrayList<>(tasks.values())) {
            if (t.parent == null && t.shares.contains(c.id)) unshare(owner, t, c.id, origin);
        }
        contacts.remove(c.id);
        emit(c.owner, origin, "contact", c.id, "decline", new LinkedHashMap<String, Object>());
    }

    // ---- Media

    private static Map<String, Object> mediaPayload(Media m) {
        Map<String, Object> p = map("filename", m.filename);
        p.put("caption", m.caption);
        p.put("size", m.data.length);
        return p;
    }

    /** MediaJSON: id, filename, size, caption, accessURL (served without a token under /files/). */
    Map<String, Object> media(Media m, String base) {
        Map<String, Object> j = map("id", m.id);
        j.put("filename", m.filename);
        j.put("size", m.data.length);
        j.put("caption", m.caption);
        j.put("accessURL", base + "/files/" + m.id + "/" + ChecklistServer.encode(m.filename));
        j.values().removeIf(Objects::isNull);
        return j;
    }

    Map<String, Object> upload(Account a, String filename, String type, byte[] data, String origin, String base) {
        if (data == null) throw new Fail(400, "invalid_request", "No file part");
        Media m = new Media();
        m.id = id();
        m.owner = a.id;
        m.filename = filename;
        m.type = type;
        m.data = data;
        medias.put(m.id, m);
        emit(a.id, origin, "media", m.id, "upload", mediaPayload(m));
        return media(m, base);
    }

    private Set<String> mediaAudience(Media m) {
        Set<String> s = new LinkedHashSet<>();
        s.add(m.owner);
        for (Task t : tasks.values()) {
            if (t.medias.contains(m.id) && live(t)) s.addAll(audience(t));
        }
        return s;
    }

    Media media(Account a, String id) {
        Media m = medias.get(id);
        if (m == null || !mediaAudience(m).contains(a.id)) throw new Fail(404, "not_found", "Unknown media " + id);
        return m;
    }

    Map<String, Object> deleteMedia(Account a, String id, String origin) {
        Media m = media(a, id);
        Set<String> audience = mediaAudience(m);
        medias.remove(id);
        for (String account : audience) emit(account, origin, "media", id, "delete", new LinkedHashMap<String, Object>());
        return map("id", id);
    }

    Map<String, Object> mediaList(Account a, String base) {
        List<Object> list = new ArrayList<>();
        for (Media m : medias.values()) {
            if (mediaAudience(m).contains(a.id)) list.add(media(m, base));
        }
        return map("medias", list);
    }

    Media file(String id) {
        return medias.get(id);
    }
}
