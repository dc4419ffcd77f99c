package com.milatro.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stands in for the access tokens that an app's own backend signs for the Milatro server: HS256
 * JSON web tokens issued under one API key and signed with its secret. mint() makes a token the
 * server replacement accepts; check() is the server's test of a token, refusing with the codes
 * that ConnectHandler names.
 */
public final class Tokens {
    /** The one API key the server replacement knows, and its secret. */
    public static final String API_KEY = "milatro-test-key";
    public static final byte[] SECRET = "milatro-test-secret-for-hs256".getBytes(StandardCharsets.UTF_8);

    private Tokens() {
    }

    /** A token for userId, valid for secondsValid seconds from now (negative: already expired). */
    public static String mint(String userId, long secondsValid) {
        try {
            JSONObject header = new JSONObject().put("alg", "HS256").put("typ", "JWT");
            long now = System.currentTimeMillis() / 1000;
            JSONObject payload = new JSONObject().put("jti", API_KEY + "-" + now).put("iss", API_KEY)
                    .put("exp", now + secondsValid).put("userId", userId);
            return sign(header, payload, SECRET);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Encodes header and payload and appends their HMAC-SHA256 under key, as a JWT. */
    public static String sign(JSONObject header, JSONObject payload, byte[] key) {
        String signed = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encode(payload.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + encode(hmac(signed, key));
    }

    /**
     * Returns the user id of a valid token, or throws a Refusal with the code ConnectHandler
     * reports: 1 missing, 2 not decodable, 4 not HS256, 5 unknown API key, 10 bad signature, 6
     * expired, 7 no user id.
     */
    static String check(String token) throws Refusal {
        if (token == null || token.isEmpty()) throw new Refusal(1);
        String[] parts = token.split("\\.", -1);
        JSONObject header;
        JSONObject payload;
        byte[] signature;
        try {
            if (parts.length != 3) throw new IllegalArgumentException("not three parts");
            Base64.Decoder decoder = Base64.getUrlDecoder();
            header = new JSONObject(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8));
            payload = new JSONObject(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8));
            signature = decoder.decode(parts[2]);
        } catch (Exception e) {
            throw new Refusal(2);
        }
        if (!"HS256".equals(header.optString("alg"))) throw new Refusal(4);
        if (!API_KEY.equals(payload.optString("iss"))) throw new Refusal(5);
        if (!MessageDigest.isEqual(signature, hmac(parts[0] + "." + parts[1], SECRET))) throw new Refusal(10);
        if (payload.optLong("exp") * 1000 <= System.currentTimeMillis()) throw new Refusal(6);
        String userId = payload.optString("userId");
        if (userId.isEmpty()) throw new Refusal(7);
        return userId;
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] hmac(String text, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A token refused with one of ConnectHandler's codes. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code) {
            super("token refused: " + code);
            this.code = code;
        }
    }
}
