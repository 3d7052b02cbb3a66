package dev.felix.smptrade.net;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.UUID;

/**
 * Beweis, dass dieses Profil seinen Minecraft-Profilschluessel besitzt: die Challenge des
 * Servers, mit dem privaten Schluessel des Profils signiert (SHA256withRSA ueber
 * {@code uuid + ":" + challenge}), dazu der oeffentliche Schluessel mit Ablauf und
 * Mojang-Signatur.
 */
public record LoginProof(String uuid, String publicKey, long expiresAt, String keySignature,
                         String challenge, String signature) {

    public static LoginProof create(UUID uuid, byte[] publicKey, long expiresAt, byte[] keySignature,
                                    PrivateKey privateKey, String challenge) throws Exception {
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(privateKey);
        sig.update(signedText(uuid.toString(), challenge));
        Base64.Encoder b64 = Base64.getEncoder();
        return new LoginProof(uuid.toString(), b64.encodeToString(publicKey), expiresAt,
                b64.encodeToString(keySignature), challenge, b64.encodeToString(sig.sign()));
    }

    /** Der signierte Text; der Server prueft dieselben Bytes. */
    public static byte[] signedText(String uuid, String challenge) {
        return (uuid + ":" + challenge).getBytes(StandardCharsets.UTF_8);
    }

    JsonObject toJson() {
        JsonObject j = new JsonObject();
        j.addProperty("uuid", uuid);
        j.addProperty("publicKey", publicKey);
        j.addProperty("expiresAt", expiresAt);
        j.addProperty("keySignature", keySignature);
        j.addProperty("challenge", challenge);
        j.addProperty("signature", signature);
        return j;
    }
}
