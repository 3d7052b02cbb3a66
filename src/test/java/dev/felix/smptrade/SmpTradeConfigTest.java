/*
 * Checks that loading the config falls back to defaults for a missing, unparsable, placeholder,
 * blank or empty file while keeping valid values. It also checks that migrate moves the old file
 * to the new name only when no new file exists.
 */
package dev.felix.smptrade;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SmpTradeConfigTest {

    /**
     * JUnit injects a new temporary directory for each test method.
     */
    @TempDir
    Path dir;

    SmpTradeConfig load(String json) throws Exception {
        Path file = dir.resolve("config/moneymarket.json");
        // With null nothing is written, not even the config directory, so load sees no file at
        // all.
        if (json != null) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json);
        }
        SmpTradeConfig cfg = SmpTradeConfig.load(file);
        // Die Datei wird immer mit gueltigen Werten zurueckgeschrieben
        assertEquals(cfg.backendUrl, SmpTradeConfig.load(file).backendUrl);
        return cfg;
    }

    @Test
    void loadFallsBackToDefaultsAndKeepsValues() throws Exception {
        SmpTradeConfig fresh = load(null);
        assertEquals(SmpTradeConfig.DEFAULT_BACKEND_URL, fresh.backendUrl);
        assertFalse(fresh.welcomeSeen);
        assertTrue(Files.readString(dir.resolve("config/moneymarket.json")).contains(SmpTradeConfig.DEFAULT_BACKEND_URL));
        // Truncated JSON is dropped as a whole: even the readable backendUrl is not kept, and
        // welcomeSeen stays false.
        SmpTradeConfig broken = load("{\"backendUrl\": \"http://127.0.0.1:1\", \"welcomeSeen\": tru");
        assertEquals(SmpTradeConfig.DEFAULT_BACKEND_URL, broken.backendUrl);
        assertFalse(broken.welcomeSeen);
        // A placeholder host in the URL is replaced by the default.
        assertEquals(SmpTradeConfig.DEFAULT_BACKEND_URL,
                load("{\"backendUrl\": \"https://WIRD-NACH-DEM-HOCHLADEN.example\"}").backendUrl);
        // A blank URL and, next, an empty file both give the default.
        assertEquals(SmpTradeConfig.DEFAULT_BACKEND_URL, load("{\"backendUrl\": \" \"}").backendUrl);
        assertEquals(SmpTradeConfig.DEFAULT_BACKEND_URL, load("").backendUrl);
        // A valid file keeps its values, and keys it omits take their defaults; sounds reads true
        // here.
        SmpTradeConfig kept = load("{\"backendUrl\": \"http://127.0.0.1:8080\", \"welcomeSeen\": true, \"toasts\": false}");
        assertEquals("http://127.0.0.1:8080", kept.backendUrl);
        assertTrue(kept.welcomeSeen);
        assertFalse(kept.toasts);
        assertTrue(kept.sounds);
    }

    @Test
    void migrateMovesOnlyWhenNewFileMissing() throws Exception {
        Path old = dir.resolve("smptrade.json");
        Path neu = dir.resolve("moneymarket.json");
        // With no old file, nothing is created.
        SmpTrade.migrate(old, neu);
        assertFalse(Files.exists(neu));
        Files.writeString(old, "alt");
        // The old file exists and the new one does not, so its content moves over.
        SmpTrade.migrate(old, neu);
        assertFalse(Files.exists(old));
        assertEquals("alt", Files.readString(neu));
        Files.writeString(old, "noch alt");
        // The new file exists, so neither file is touched.
        SmpTrade.migrate(old, neu);
        assertEquals("alt", Files.readString(neu));
        assertEquals("noch alt", Files.readString(old));
    }
}
