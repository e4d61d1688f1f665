/*
 * Guards HTTP endpoints by reading the Authorization header. It first tries the header as an API
 * key through ApiKeyManager, then, for Bearer headers, as a JWT through JWTManager. On success it
 * stores the caller's identity as exchange attributes and passes the request down the chain.
 * Otherwise it answers 401 with a JSON body and does not continue the chain. Handlers behind it
 * read "authenticated", "isAdmin" and the key or claims from those attributes.
 */
package fr.elrelia.auth;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import fr.elrelia.ElreLiaPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Filtre d'authentification pour les endpoints API
 * Supporte à la fois les API keys et les JWT tokens
 */
public class AuthenticationFilter extends Filter {
    
    private final ElreLiaPlugin plugin;
    private final ApiKeyManager apiKeyManager;
    private final JWTManager jwtManager;
    
    public AuthenticationFilter(ElreLiaPlugin plugin, ApiKeyManager apiKeyManager, JWTManager jwtManager) {
        this.plugin = plugin;
        this.apiKeyManager = apiKeyManager;
        this.jwtManager = jwtManager;
    }
    
    @Override
    public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
        String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
        
        if (authHeader == null || authHeader.isEmpty()) {
            // Returning right after the 401 keeps the handler from running for a request without
            // credentials.
            sendUnauthorized(exchange, "Missing Authorization header");
            return;
        }
        
        // Essayer API key en premier
        String apiKey = ApiKeyManager.extractApiKey(authHeader);
        if (apiKey != null) {
            // On success, validateApiKey also records the use and rewrites the key file.
            ApiKey validatedKey = apiKeyManager.validateApiKey(apiKey);
            if (validatedKey != null) {
                // API key valide - stocker l'info pour usage ultérieur
                exchange.setAttribute("apiKey", validatedKey);
                exchange.setAttribute("authenticated", true);
                // Every valid API key gets isAdmin true; keys carry no separate role.
                exchange.setAttribute("isAdmin", true); // API keys ont accès admin complet
                chain.doFilter(exchange);
                return;
            }
        }
        
        // Essayer JWT token
        if (authHeader.startsWith("Bearer ")) {
            String token = authHeader.substring(7);
            try {
                JSONObject claims = jwtManager.validateToken(token);
                if (claims != null) {
                    // JWT valide - stocker les infos utilisateur
                    exchange.setAttribute("jwt", claims);
                    exchange.setAttribute("authenticated", true);
                    exchange.setAttribute("isAdmin", claims.optBoolean("isAdmin", false));
                    // Missing claims fall back to -1 and an empty username, so handlers always
                    // find these attributes set after JWT authentication.
                    exchange.setAttribute("userId", claims.optInt("userId", -1));
                    exchange.setAttribute("username", claims.optString("username", ""));
                    chain.doFilter(exchange);
                    return;
                }
            } catch (Exception e) {
                plugin.getLogger().warning("JWT validation error: " + e.getMessage());
            }
        }
        
        sendUnauthorized(exchange, "Invalid authentication credentials");
    }
    
    @Override
    public String description() {
        return "Validates API keys or JWT tokens for authenticated requests";
    }
    
    /**
     * Envoie une réponse 401 Unauthorized
     */
    private void sendUnauthorized(HttpExchange exchange, String message) throws IOException {
        JSONObject error = new JSONObject();
        error.put("error", message);
        error.put("success", false);
        
        byte[] response = error.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // The CORS header is set on errors too, so browser clients on other origins can read the
        // 401 body.
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        // The exact body length is passed because the response bytes are fully built before the
        // headers are sent.
        exchange.sendResponseHeaders(401, response.length);
        
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(response);
        }
    }
}
