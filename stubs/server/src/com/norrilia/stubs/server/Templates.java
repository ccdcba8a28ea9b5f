// Replacement server for the app's backend (for local runs and tests): the checklist templates and
// campaigns of the data file stubs/server/templates.json, in the JSON the app's template and campaign
// parsers read, with search and a plain HTML page per template.
package com.norrilia.stubs.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Templates {

    private final List<Map<String, Object>> templates;
    private final List<Map<String, Object>> campaigns;
    private final Map<String, Object> campaignLimits;
    /** Accounts that copied each template, for publicUsersCounter. */
    private final Map<String, Set<String>> users = new HashMap<>();

    @SuppressWarnings("unchecked")
    Templates(File file) throws IOException {
        Map<String, Object> data = new ObjectMapper().readValue(file, Map.class);
        templates = list(data.get("templates"));
        campaigns = list(data.get("campaigns"));
        Object limits = data.get("campaignLimits");
        campaignLimits = limits == null ? new HashMap<String, Object>() : (Map<String, Object>) limits;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) {
        return o == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) o;
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? null : v.toString();
    }

    Map<String, Object> find(String id) {
        for (Map<String, Object> t : templates) {
            if (str(t, "id").equals(id)) return t;
        }
        return null;
    }

    Map<String, Object> findByUrl(String url, String base) {
        for (Map<String, Object> t : templates) {
            if (url(t, base).equals(url) || url.endsWith("/pages/template-" + str(t, "id"))) return t;
        }
        return null;
    }

    void customized(String id, String accountId) {
        users.computeIfAbsent(id, k -> new HashSet<String>()).add(accountId);
    }

    static String url(Map<String, Object> t, String base) {
        return base + "/pages/template-" + str(t, "id");
    }

    /** One template as TemplateParserJson and TaskJSON read it: children in "tasks": {"tasks": [...]}. */
    Map<String, Object> json(Map<String, Object> t, int position, String base) {
        String id = str(t, "id");
        Map<String, Object> m = node(t, id, position);
        m.put("language", str(t, "language"));
        m.put("excerpt", str(t, "excerpt"));
        m.put("tips", str(t, "tips"));
        m.put("url", url(t, base));
        m.put("publicTasksCounter", count(t) - 1);
        m.put("publicUsersCounter", users.containsKey(id) ? users.get(id).size() : 0);
        m.put("mobileFriendlyer", true);
        Map<String, Object> original = new LinkedHashMap<>();
        original.put("channelName", str(t, "channel"));
        original.put("templateName", str(t, "name"));
        original.put("templateUrl", url(t, base));
        m.put("original", original);
        m.values().removeIf(v -> v == null);
        return m;
    }

    private Map<String, Object> node(Map<String, Object> n, String id, int position) {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Map<String, Object>> children = list(n.get("tasks"));
        m.put("id", id);
        m.put("name", str(n, "name"));
        m.put("status", 0);
        m.put("importance", 0);
        m.put("position", position);
        if (n.get("notes") != null) m.put("notes", str(n, "notes"));
        m.put("subTasksCount", children.size());
        List<Object> subs = new ArrayList<>();
        for (int i = 0; i < children.size(); i++) {
            subs.add(node(children.get(i), id + "-" + (i + 1), i));
        }
        m.put("tasks", ChecklistServer.map("tasks", subs));
        return m;
    }

    private static int count(Map<String, Object> n) {
        int c = 1;
        for (Map<String, Object> child : list(n.get("tasks"))) c += count(child);
        return c;
    }

    /** templates/list: templates of the language holding every keyword in their texts or channel (a category). */
    List<Object> search(String language, String keywords, int start, int max, String base) {
        List<Object> found = new ArrayList<>();
        String[] words = keywords == null ? new String[0] : keywords.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        for (Map<String, Object> t : templates) {
            if (language != null && !language.isEmpty() && !language.equalsIgnoreCase(str(t, "language"))) continue;
            StringBuilder text = new StringBuilder();
            text(t, text);
            String all = text.toString().toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String w : words) {
                if (!w.isEmpty() && !all.contains(w)) match = false;
            }
            if (match) found.add(t);
        }
        List<Object> page = new ArrayList<>();
        for (int i = Math.max(start, 0); i < found.size() && page.size() < max; i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> t = (Map<String, Object>) found.get(i);
            page.add(json(t, page.size(), base));
        }
        return page;
    }

    private static void text(Map<String, Object> n, StringBuilder out) {
        for (String key : new String[] {"name", "excerpt", "notes", "tips", "channel"}) {
            if (n.get(key) != null) out.append(n.get(key)).append('\n');
        }
        for (Map<String, Object> child : list(n.get("tasks"))) text(child, out);
    }

    /** Names of the template tasks in a language (all languages for null), for tasks/autocomplete. */
    List<String> taskNames(String language) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> t : templates) {
            if (language == null || language.equalsIgnoreCase(str(t, "language"))) names(t, names);
        }
        return names;
    }

    private static void names(Map<String, Object> n, List<String> out) {
        out.add(str(n, "name"));
        for (Map<String, Object> child : list(n.get("tasks"))) names(child, out);
    }

    String page(String id) {
        Map<String, Object> t = find(id);
        if (t == null) return null;
        StringBuilder html = new StringBuilder("<p>").append(ChecklistServer.html(str(t, "excerpt"))).append("</p>");
        list(t, html);
        return ChecklistServer.page(str(t, "name"), html.toString());
    }

    private static void list(Map<String, Object> n, StringBuilder html) {
        List<Map<String, Object>> children = list(n.get("tasks"));
        if (children.isEmpty()) return;
        html.append("<ul>");
        for (Map<String, Object> child : children) {
            html.append("<li>").append(ChecklistServer.html(str(child, "name")));
            list(child, html);
            html.append("</li>");
        }
        html.append("</ul>");
    }

    /** Campaigns as CampaignJSON: activityId, iconUrl, lang, targetUrl, title, partner. */
    private Map<String, Object> campaign(Map<String, Object> c, String base) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String key : new String[] {"activityId", "iconUrl", "lang", "title", "partner"}) {
            if (c.get(key) != null) m.put(key, str(c, key));
        }
        m.put("targetUrl", base + "/pages/template-" + str(c, "template"));
        return m;
    }

    Map<String, Object> campaign(String id, String base) {
        for (Map<String, Object> c : campaigns) {
            if (str(c, "activityId").equals(id)) return campaign(c, base);
        }
        return null;
    }

    /** campaigns/list: accurate asks for every keyword, otherwise any one will do. */
    Map<String, Object> campaigns(String language, String keywords, boolean accurate, int start, int max, String base) {
        List<Object> found = new ArrayList<>();
        String[] words = keywords == null ? new String[0] : keywords.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        for (Map<String, Object> c : campaigns) {
            if (language != null && !language.isEmpty() && !language.equalsIgnoreCase(str(c, "lang"))) continue;
            Map<String, Object> t = find(str(c, "template"));
            StringBuilder text = new StringBuilder(str(c, "title")).append('\n').append(str(c, "partner")).append('\n');
            if (t != null) text(t, text);
            String all = text.toString().toLowerCase(Locale.ROOT);
            int hits = 0;
            int asked = 0;
            for (String w : words) {
                if (w.isEmpty()) continue;
                asked++;
                if (all.contains(w)) hits++;
            }
            if (asked == 0 || (accurate ? hits == asked : hits > 0)) found.add(campaign(c, base));
        }
        List<Object> page = new ArrayList<>();
        for (int i = Math.max(start, 0); i < found.size() && page.size() < max; i++) page.add(found.get(i));
        Map<String, Object> m = ChecklistServer.map("campaigns", page);
        m.put("checklistCount", str(campaignLimits, "checklistCount"));
        m.put("taskCount", str(campaignLimits, "taskCount"));
        return m;
    }
}
