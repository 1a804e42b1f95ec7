/*
 * Parses an identity-provider JSON text into a client ID, a resource and the discovery endpoints,
 * then drives an OAuth authorization-code sign-in with PKCE. AuthorizeUserWithOpenId builds the
 * authorize URL, opens it in a browser, and leaves the PKCE pair and redirect URI in static
 * fields. GetTokenResponse later posts the returned code with that verifier to the token endpoint,
 * and RefreshTokens posts the stored refresh token for new tokens. AuthorizeUserWithOpenId must
 * run before GetTokenResponse in the same process, and network failures return an all-null
 * TokenResponse rather than throwing.
 */
package com.draterio.accountmanager10.openid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentityProvider {

    public String ipiString;
    public String ClientId;
    public String AuthorizationEndPoint;
    public String TokenEndPoint;
    public String Resource;
    public String RefreshToken;
    /**
     * Space-separated OpenID scopes; offline_access asks for a refresh token, and Uri.encode turns
     * the space into %20 in the authorize URL.
     */
    private final String Scope = "openid offline_access";
    private final String ResourceName = "resource";
    /**
     * Static so the verifier made in AuthorizeUserWithOpenId is still there when GetTokenResponse
     * runs; each new sign-in replaces it, so a code must be exchanged before another flow starts.
     */
    public static PKCE pkce;
    /**
     * Sent again in the token request, where it must equal the value used in the authorize URL.
     */
    static String _redirectUri;
    private IdentityProvider identityProvider;

    /**
     * Throws JSONException if client_id, resource_id or Discovery is absent; Discovery holds JSON
     * as a string, so it is parsed a second time to read both endpoints. RefreshToken stays null
     * until a caller assigns it.
     */
    public IdentityProvider(String ipiString) throws JSONException {
        this.ipiString = ipiString;

        try {
            JSONObject ipi = new JSONObject(ipiString);
            ClientId = ipi.getString("client_id");
            Resource = ipi.getString("resource_id");
            JSONObject discovery = new JSONObject(ipi.getString("Discovery"));
            AuthorizationEndPoint = discovery.getString("authorization_endpoint");
            TokenEndPoint = discovery.getString("token_endpoint");
        } catch (JSONException je) {
            // a provider text without these fields can't start a sign-in
            throw je;
        }
    }


    /**
     * Opens the authorization endpoint in a browser to start the PKCE login flow.
     *
     * @param ip
     * @param appContext
     * @return
     */
    public static boolean AuthorizeUserWithOpenId(IdentityProvider ip, Context appContext) {

        // A fresh verifier and challenge pair for each sign-in attempt.
        pkce = new PKCE(32);

        _redirectUri = "ifs-app.com.draterio.accountmanager://app";
        // Built by concatenation: for an endpoint E the result starts
        // E?client_id=...&response_type=code and ends &resource=<encoded Resource>; the challenge
        // and its method are appended without Uri.encode.
        String authorizeEndPoint = ip.AuthorizationEndPoint + "?";
        authorizeEndPoint += "client_id=" + Uri.encode(ip.ClientId);
        authorizeEndPoint += "&response_type=code";
        authorizeEndPoint += "&scope=" + Uri.encode(ip.Scope);
        authorizeEndPoint += "&code_challenge=" + pkce.CodeChallenge;
        authorizeEndPoint += "&code_challenge_method=" +pkce.CodeChallengeMethod;
        authorizeEndPoint += "&prompt=login";
        authorizeEndPoint += "&redirect_uri=" + Uri.encode(_redirectUri);
        authorizeEndPoint +="&" +ip.ResourceName +"=" + Uri.encode(ip.Resource);

        Uri uri = Uri.parse(authorizeEndPoint);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // The browser handles the login and the code comes back later through the redirect URI, so
        // true only means the browser was launched.
        appContext.startActivity(intent);
        return true;
    }

    /**
     * Exchanges the authentication code for an Access Token and Id Token.
     *
     * @param ip
     * @return
     */
    public static TokenResponse GetTokenResponse(IdentityProvider ip, String code) {
        if (pkce == null) {
            // the verifier went with the process that opened the browser
            return new TokenResponse();
        }
        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost(ip.TokenEndPoint);

        try {
            // form parameters
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("client_id",  ip.ClientId));
            nameValuePairs.add(new BasicNameValuePair("code", code));
            nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
            // The verifier must pair with the challenge from the authorize URL, and redirect_uri
            // must repeat it exactly, or the server refuses the exchange.
            nameValuePairs.add(new BasicNameValuePair("code_verifier", pkce.CodeVerifier));
            nameValuePairs.add(new BasicNameValuePair("redirect_uri", _redirectUri));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Blocking network call on the caller's thread.
            HttpResponse response = httpclient.execute(httpPost);

            if ( response.getEntity() != null ) {

                BufferedReader reader = null;
                StringBuilder sb = null;
                try {
                    // get the JSON reply from the token endpoint
                    sb = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 65728);

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    JSONObject tokenResponseJson  = new JSONObject(sb.toString());

                    // getString throws if any of the three tokens is missing, and the generic
                    // catch turns that into the empty result, so here a reply without
                    // refresh_token fails, unlike in RefreshTokens.
                    return new TokenResponse(
                            tokenResponseJson.getString("access_token"),
                            tokenResponseJson.getString("id_token"),
                            tokenResponseJson.getString("refresh_token"));
                }
                catch (IOException ioex) {
                    ioex.printStackTrace();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }

        // Reached on transport errors, a missing body or an unparsable reply; any body is parsed
        // whatever its status, so an error reply without token fields also ends here with all
        // fields null.
        return new TokenResponse();
    }


    /**
     * Trades ip.RefreshToken for new tokens with the refresh_token grant; the caller must have set
     * RefreshToken, and only the token endpoint and client ID come from construction.
     */
    public static TokenResponse RefreshTokens(IdentityProvider ip) {
        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost(ip.TokenEndPoint);

        try {
            // form parameters
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("client_id",  ip.ClientId));
            nameValuePairs.add(new BasicNameValuePair("refresh_token", ip.RefreshToken));
            nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
            nameValuePairs.add(new BasicNameValuePair("scope", "openid"));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httpPost);

            if ( response.getEntity() != null ) {

                BufferedReader reader = null;
                StringBuilder sb = null;
                try {
                    // get the JSON reply from the token endpoint
                    Log.println(Log.VERBOSE, "refresh", "RefreshLog: token repsonse is not null");
                    sb = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 65728);

                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    JSONObject tokenResponseJson  = new JSONObject(sb.toString());

                    // If no new refresh token is sent the old one is kept: a reply with only
                    // access_token and id_token yields ip.RefreshToken as the refresh token. A
                    // missing id_token still makes getString throw and gives the empty result.
                    if (tokenResponseJson.has("refresh_token")) {
                        return new TokenResponse(
                                tokenResponseJson.getString("access_token"),
                                tokenResponseJson.getString("id_token"),
                                tokenResponseJson.getString("refresh_token")
                        );
                    } else {
                        return new TokenResponse(
                                tokenResponseJson.getString("access_token"),
                                tokenResponseJson.getString("id_token"),
                                ip.RefreshToken
                        );
                    }

                }
                catch (IOException ioex) {
                    Log.println(Log.VERBOSE, "refresh", ioex.getMessage());
                    ioex.printStackTrace();
                }
                catch (Exception ex) {
                    Log.println(Log.VERBOSE, "refresh", ex.getMessage());
                    ex.printStackTrace();
                }
            }

        } catch (ClientProtocolException e) {
            Log.println(Log.VERBOSE, "refresh", e.getMessage());
        } catch (IOException e) {
            Log.println(Log.VERBOSE, "refresh", e.getMessage());
        }

        // Same failure result as GetTokenResponse: all three fields null.
        return new TokenResponse();

    }
}
