package dev.felix.smptrade.net;

import com.google.gson.JsonObject;

/** Anmeldung mit dem Profilschluessel, eigene Money-Market-ID, Abmelden. */
public final class IdService {

    /** Signiert die Challenge des Servers (siehe {@link LoginProof}). */
    public interface Prover {
        LoginProof prove(String challenge) throws Exception;
    }

    private final BackendClient backend;
    private final TokenStore tokens;
    private final Prover prover;

    public IdService(BackendClient backend, TokenStore tokens, Prover prover) {
        this.backend = backend;
        this.tokens = tokens;
        this.prover = prover;
    }

    /** Neue Anmeldung: Challenge holen, signieren, Token speichern. */
    public String login() throws Exception {
        String challenge = backend.call("POST", "/v1/auth/challenge", null, null)
                .get("challenge").getAsString();
        JsonObject j = backend.call("POST", "/v1/auth/login", prover.prove(challenge).toJson(), null);
        String token = j.get("token").getAsString();
        tokens.save(token);
        return token;
    }

    public String fetchMyId() throws Exception {
        return new AuthedCaller(backend, this, tokens).call("GET", "/v1/me", null)
                .get("smpId").getAsString();
    }

    /** Meldet ab; das gespeicherte Token ist danach weg, auch wenn der Server nicht antwortet. */
    public void logout() throws Exception {
        String token = tokens.token();
        tokens.clear();
        if (token != null) backend.call("POST", "/v1/auth/logout", null, token);
    }
}
