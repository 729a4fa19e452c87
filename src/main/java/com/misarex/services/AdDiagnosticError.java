/*
 * Keeps the last ad load error as code, domain and message, scrubbing the text before storing it
 * and exposing it as JSON. An error counts as present when domain or message is non-empty.
 */
package com.misarex.services;

import org.json.JSONException;
import org.json.JSONObject;

final class AdDiagnosticError {
    private int code;
    private String domain = "";
    private String message = "";

    void set(int code, String domain, String message) {
        this.code = code;
        this.domain = clean(domain);
        this.message = clean(message);
    }

    void clear() { set(0, "", ""); }
    boolean present() { return !domain.isEmpty() || !message.isEmpty(); }

    JSONObject json() throws JSONException {
        return new JSONObject().put("code", code).put("domain", domain).put("message", message);
    }

    static String clean(String value) {
        if (value == null) return "";
        // Replaces ad unit identifiers, the values of token, key or code query parameters, and
        // bearer tokens with placeholders, then cuts the text to 400 characters; null becomes
        // empty.
        String text = value
            .replaceAll("ca-app-pub-[0-9]+[~/][0-9]+", "[ad-unit]")
            .replaceAll("(?i)([?&](?:access_token|id_token|token|key|code)=)[^\\s&]+", "$1[redacted]")
            .replaceAll("(?i)Bearer\\s+[A-Za-z0-9._~-]+", "Bearer [redacted]");
        return text.length() > 400 ? text.substring(0, 400) : text;
    }
}
