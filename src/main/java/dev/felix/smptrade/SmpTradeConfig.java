package dev.felix.smptrade;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Gespeicherte Nutzer-Einstellungen (config/moneymarket.json).
 */
public final class SmpTradeConfig {
    /** Standard-Adresse des Backends. */
    public static final String DEFAULT_BACKEND_URL = "https://mm-server.example";

    /** Backend-Adresse. */
    public String backendUrl = DEFAULT_BACKEND_URL;
    /** Willkommensbildschirm schon gesehen? */
    public boolean welcomeSeen = false;
    /** Menü-Tour schon gesehen? */
    public boolean tourSeen = false;
    public boolean toasts = true;
    public boolean sounds = true;
    public boolean effects = true;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public void save(Path file) {
        try {
            // This creates the config directory if it is missing, so the first save works.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A write failure is only logged. The in-memory values stay in use for this session.
            SmpTrade.LOGGER.warn("[MoneyMarket] Konnte config/moneymarket.json nicht schreiben.");
        }
    }

    /**
     * Lädt die Einstellungen – und räumt auf: Fehlt die Backend-Adresse, ist sie
     * leer oder steht noch der Platzhalter drin, wird die Standard-Adresse
     * eingetragen. Die Datei wird danach immer zurückgeschrieben.
     */
    public static SmpTradeConfig load(Path file) {
        SmpTradeConfig cfg = null;
        try {
            if (Files.exists(file)) {
                // Fields absent from the JSON keep their initializer values, because Gson uses the
                // no-arg constructor. An empty file yields null, which the next check handles.
                cfg = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), SmpTradeConfig.class);
            }
        } catch (Exception e) {
            SmpTrade.LOGGER.warn("[MoneyMarket] config/moneymarket.json ist kaputt, nutze Standardwerte.");
        }
        if (cfg == null) cfg = new SmpTradeConfig();
        // The marker only has to appear somewhere in the address for the whole value to be
        // replaced.
        if (cfg.backendUrl == null || cfg.backendUrl.isBlank() || cfg.backendUrl.contains("WIRD-NACH-DEM-HOCHLADEN")) {
            cfg.backendUrl = DEFAULT_BACKEND_URL;
        }
        // Datei sofort mit der gültigen Adresse abspeichern
        try {
            // This write also runs when no file existed, which creates the file with defaults.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(cfg), StandardCharsets.UTF_8);
        } catch (Exception e) {
            SmpTrade.LOGGER.warn("[MoneyMarket] Konnte config/moneymarket.json nicht schreiben.");
        }
        return cfg;
    }
}
