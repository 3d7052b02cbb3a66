package dev.felix.smptrade.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Die gespeicherte Anmeldung (config/moneymarket-token.json). */
public final class TokenStore {

    private final Path file;
    private String token;
    private boolean loaded;

    public TokenStore(Path file) {
        this.file = file;
    }

    /** Gespeichertes Token oder null. */
    public synchronized String token() {
        if (!loaded) {
            loaded = true;
            try {
                if (Files.exists(file)) {
                    JsonObject j = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    token = j.has("token") && !j.get("token").isJsonNull() ? j.get("token").getAsString() : null;
                }
            } catch (Exception e) {
                // A broken file counts as no login; the next login overwrites it.
                token = null;
            }
        }
        return token;
    }

    public synchronized void save(String newToken) throws Exception {
        JsonObject j = new JsonObject();
        j.addProperty("token", newToken);
        Files.createDirectories(file.getParent());
        Files.writeString(file, j.toString(), StandardCharsets.UTF_8);
        token = newToken;
        loaded = true;
    }

    public synchronized void clear() {
        token = null;
        loaded = true;
        try {
            Files.deleteIfExists(file);
        } catch (Exception ignored) {
            // Without the file the in-memory state still says: logged out.
        }
    }
}
