/*
 * Holds the three token strings from a token-endpoint reply; the no-argument form leaves all three
 * null, which marks a failed request.
 */
package com.draterio.accountmanager10.openid;

public class TokenResponse {
    public String AccessToken;
    public String IdToken;
    public String RefreshToken;
    public TokenResponse() {
        this.AccessToken = null;
        this.IdToken = null;
        this.RefreshToken = null;
    }

    public TokenResponse(String accessToken, String idToken, String refreshToken) {
        this.AccessToken = accessToken;
        this.IdToken = idToken;
        this.RefreshToken = refreshToken;
    }
}
