package com.draterio.accountmanager10.openid;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Proof Key for Code Exchange (RFC 7636): a random code verifier and its S256 code challenge.
 */
public class PKCE {

    public String CodeVerifier;
    public String CodeChallenge;
    public String CodeChallengeMethod = "S256";

    /**
     * @param length number of random bytes in the verifier; 32 gives a 43 character verifier
     */
    public PKCE(int length) {
        byte[] random = new byte[length];
        new SecureRandom().nextBytes(random);
        CodeVerifier = encode(random);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(CodeVerifier.getBytes(StandardCharsets.US_ASCII));
            CodeChallenge = encode(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
