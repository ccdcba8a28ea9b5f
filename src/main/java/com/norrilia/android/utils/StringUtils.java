/*
 * Collects static helpers for strings and string resources that accept null rather than throw on
 * it. Each helper works on its own, and other classes in this document, such as Token, call
 * isEmpty.
 */
package com.norrilia.android.utils;

import android.content.Context;
import android.util.Patterns;

import java.util.List;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Two nulls are equal; null never equals a string.
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * Upper-cases the first character: "milk" gives "Milk". Null and "" are returned as they are.
     */
    public static String capitalize(String str) {
        if (isEmpty(str)) {
            return str;
        }
        // Working by code point keeps a supplementary character whole: charCount is 2 for such a
        // character, so substring skips both of its chars.
        int first = str.codePointAt(0);
        // toTitleCase, unlike toUpperCase, gives the title form for characters that have one, such
        // as digraphs.
        return new StringBuilder(str.length())
                .appendCodePoint(Character.toTitleCase(first))
                .append(str.substring(Character.charCount(first)))
                .toString();
    }

    /**
     * Joins the items with the separator between them: [a, b] and "," give "a,b". A null list
     * gives "".
     */
    public static String join(List<String> items, String separator) {
        StringBuilder result = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    result.append(separator);
                }
                // A null item is appended as the text null, and an empty list gives "".
                result.append(items.get(i));
            }
        }
        return result.toString();
    }

    /**
     * False when either is null.
     */
    public static boolean startsWith(String str, String prefix) {
        return str != null && prefix != null && str.startsWith(prefix);
    }

    public static boolean isValidEmail(String email) {
        // The whole string must match Android's e-mail pattern, so surrounding spaces make it
        // invalid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Looks up a string resource by its name, such as "templates.tutorial.checklist.name", in the
     * app's package. Returns null when there is no such resource.
     */
    public static String getResource(String name, Context context) {
        if (isEmpty(name)) {
            return null;
        }
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource has that name.
        if (resId == 0) {
            return null;
        }
        return context.getResources().getString(resId);
    }
}
