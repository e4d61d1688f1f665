/*
 * Wraps one HttpExchange for a route handler. The query string is parsed once in the constructor,
 * while the JSON body is read lazily on first use and cached. The caller's identity comes from
 * exchange attributes that AuthenticationFilter sets: isAdmin, userId, username and apiKey. Parse
 * helpers turn bad or out-of-range input into ApiException 400, which the route handlers pass on.
 */
package fr.elrelia.api;

import com.sun.net.httpserver.HttpExchange;

import fr.elrelia.auth.ApiKey;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Une requête de l'API : paramètres du chemin et de la query, corps JSON, et l'appelant
 * (attributs posés par AuthenticationFilter)
 */
public class ApiRequest {

    private final HttpExchange exchange;
    private final Map<String, String> pathParams;
    private final Map<String, String> query = new HashMap<>();
    private JSONObject body;

    ApiRequest(HttpExchange exchange, Map<String, String> pathParams) {
        this.exchange = exchange;
        this.pathParams = pathParams;
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            // Each pair is split at its first "=" and both sides are URL-decoded. "a=1&b&c=x=y"
            // gives a "1", b "" and c "x=y", and a repeated name keeps its last value.
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
            }
        }
    }

    static String decode(String value) {
        // URLDecoder turns "+" into a space and throws IllegalArgumentException on a malformed
        // percent sequence.
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    public String path(String name) {
        return pathParams.get(name);
    }

    public String query(String name) {
        String value = query.get(name);
        // A blank value counts as absent, so "?player=" behaves like no player parameter.
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Un nombre de la query ; absent : la valeur par défaut ; invalide ou hors bornes : 400
     */
    public int intQuery(String name, int defaultValue, int min, int max) throws ApiException {
        String value = query(name);
        if (value == null) {
            return defaultValue;
        }
        return parseInt(name, value, min, max);
    }

    /**
     * Un nombre du chemin ; invalide ou hors bornes : 400
     */
    public int intPath(String name, int min, int max) throws ApiException {
        return parseInt(name, path(name), min, max);
    }

    private static int parseInt(String name, String value, int min, int max) throws ApiException {
        try {
            // Surrounding spaces are trimmed, and both bounds are inclusive. With min 1 and max
            // 100, "0" gives "limit must be between 1 and 100" and "abc" gives "Invalid number for
            // limit: abc". The range ApiException is not caught by the NumberFormatException
            // handler.
            int number = Integer.parseInt(value.trim());
            if (number < min || number > max) {
                throw new ApiException(400, name + " must be between " + min + " and " + max);
            }
            return number;
        } catch (NumberFormatException e) {
            throw new ApiException(400, "Invalid number for " + name + ": " + value);
        }
    }

    /**
     * Le corps JSON (objet vide si absent) ; invalide : 400
     */
    public JSONObject body() throws ApiException {
        // The request stream can be read only once, so the parsed body is cached. required and
        // repeated body() calls all see the same object.
        if (body == null) {
            try {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                // An empty body becomes {}, while non-object JSON such as "[1]" fails to parse and
                // gives 400.
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (IOException | JSONException e) {
                throw new ApiException(400, "Invalid JSON body");
            }
        }
        return body;
    }

    /**
     * Un texte obligatoire du corps JSON ; absent : 400
     */
    public String required(String field) throws ApiException {
        // optString also returns non-string values as text, so {"name": 5} yields "5". A value of
        // only spaces counts as missing.
        String value = body().optString(field, "").trim();
        if (value.isEmpty()) {
            throw new ApiException(400, "Missing field: " + field);
        }
        return value;
    }

    public boolean isAdmin() {
        // Only a Boolean true attribute grants admin, and a missing attribute means false.
        return Boolean.TRUE.equals(exchange.getAttribute("isAdmin"));
    }

    public int userId() {
        Object userId = exchange.getAttribute("userId");
        // A missing or non-Integer attribute gives -1, which the route classes treat as having no
        // website account.
        return userId instanceof Integer id ? id : -1;
    }

    public String username() {
        Object username = exchange.getAttribute("username");
        // A non-empty username attribute wins. Otherwise the API key's name is used, and with
        // neither the result is "".
        if (username instanceof String name && !name.isEmpty()) {
            return name;
        }
        return exchange.getAttribute("apiKey") instanceof ApiKey key ? key.getName() : "";
    }
}
