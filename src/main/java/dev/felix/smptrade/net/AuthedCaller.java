package dev.felix.smptrade.net;

import com.google.gson.JsonObject;

/**
 * Jeder Aufruf mit der gespeicherten Anmeldung. Ohne Anmeldung wird erst angemeldet; lehnt
 * das Backend die gespeicherte ab (401), wird einmal neu angemeldet und wiederholt.
 */
public final class AuthedCaller {

    private final BackendClient backend;
    private final IdService ids;
    private final TokenStore tokens;

    public AuthedCaller(BackendClient backend, IdService ids, TokenStore tokens) {
        this.backend = backend;
        this.ids = ids;
        this.tokens = tokens;
    }

    public boolean hasLogin() {
        return tokens.token() != null;
    }

    public JsonObject call(String method, String path, JsonObject body) throws Exception {
        String token = tokens.token();
        if (token == null) return backend.call(method, path, body, ids.login());
        try {
            return backend.call(method, path, body, token);
        } catch (BackendClient.BackendException e) {
            if (e.status != 401) throw e;
            tokens.clear();
            return backend.call(method, path, body, ids.login());
        }
    }
}
