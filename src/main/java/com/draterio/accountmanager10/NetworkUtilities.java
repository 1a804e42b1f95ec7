/*
 * Runs the server side of sign-in. authenticate, OpenIdConnect and OpenIdAuthenticate each first
 * ask the cloud, without credentials, for one customer record matching the system id. That
 * record's certificate supplies the RSA public key, and its identityProvider field selects the
 * OpenID path. The password flow and OpenIdAuthenticate then build tokens encrypted with that key,
 * have the server check them, and fill an AuthContainer, which sendResult posts to the handler for
 * UserCredentialsActivity. The attempt methods run these flows on new threads, and
 * validateAuthTokenOpenId is what Authenticator.getAuthToken calls to recheck stored tokens.
 */
package com.draterio.accountmanager10;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.draterio.accountmanager10.openid.IdentityProvider;
import com.draterio.accountmanager10.openid.TokenResponse;
import com.draterio.apputils.CloudException;
import com.draterio.apputils.IFSAccount;
import com.draterio.apputils.OfflineException;
import com.draterio.apputils.UnauthorizedException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

/**
 * Provides utility methods for communicating with the server.
 * 
 */
final class NetworkUtilities {

    private static final String TAG = "NetworkUtilities";
    /**
     * Resource name for the customer lookup; all three sign-in flows pass it to
     * getNoAuthentication with pageSize 1 and page 0.
     */
    static final String CERT_URI = "Ifs.Cloud.BaseResources.CustomerResource";

    /**
     * Executes the specified runnable on a background thread
     */
    static Thread performOnBackgroundThread(final Runnable runnable) {
        // A new thread per call, started before it is returned; the caller gets it only to track
        // or join it, since results travel through the handler.
        final Thread t = new Thread() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        t.start();
        return t;
    }

    /**
     * Establishes an authentication connection to the cloud
     * 
     * @param systemId
     *            the system id that the user wants to sign in to
     * @param username
     *            the username
     * @param password
     *            the password
     * @param cloudAddress
     *            the address of the cloud server
     * @param handler
     *            optional handler for posting result to UI thread
     * @param context
     *            context for loading resource strings, also used for posting result to UI thread
     * @return AuthContainer containing authentication information
     */
    static AuthContainer authenticate(String systemId, String username, String password, String cloudAddress, Handler handler,
            Context context) {
        AuthContainer container = new AuthContainer();
        // The container starts with the invalid-system-id message. When the lookup returns
        // nothing, or returns a record without a certificate, that message is what the UI
        // receives, and the container is never marked authenticated.
        container.setErrorMessage(context.getString(R.string.network_utilities_msg_invalid_system_id));

        try {
            CustomerResource request = new CustomerResource();
            request.shortName = systemId;

            CustomerResourceProxy client = new CustomerResourceProxy(context);
            // Only the first matching customer is requested, and only response[0] is read below.
            client.setURLParameter("pageSize", "1");
            client.setURLParameter("page", "0");
            
            CustomerResource[] response = client.getNoAuthentication(cloudAddress, CERT_URI, request);
            if (response != null && response.length > 0) {
                // A server-side error on the record replaces the default message with the server's
                // own text.
                if (response[0].hasError()) {
                    container.setErrorMessage(response[0].getError().getErrorText());
                } else {
                    // user can sign in to system
                    String certB64 = response[0].certificate;
                    if (!TextUtils.isEmpty(certB64)) {
                        // create public key instance from given certificate string
                        byte[] certificateBytes = Base64.decode(certB64, Base64.DEFAULT);
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(certificateBytes);
                        // The decoded bytes must form an X.509 certificate; anything else raises
                        // CertificateException, which its own catch clause below reports.
                        CertificateFactory factory = CertificateFactory.getInstance("X509");
                        X509Certificate cert = (X509Certificate) factory.generateCertificate(byteStream);
                        PublicKey key = cert.getPublicKey();
                        
                        // encrypt the password
                        Cipher cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
                        // OAEP with SHA-1 caps the plaintext at the key size in bytes minus 42.
                        // With a 2048-bit key that is 256 - 42 = 214 bytes of UTF-8 password, and
                        // a longer password makes doFinal throw.
                        byte[] pwdBytes = password.getBytes("UTF-8");
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                        byte[] encryptedPwd = cipher.doFinal(pwdBytes);

                        // convert to external token (cloud format)
                        String internalToken =  systemId + "^" + username + "^" + Base64.encodeToString(encryptedPwd, Base64.NO_WRAP);
                        // The internal token is systemId^username^Base64(encrypted password), and
                        // the whole string is Base64-encoded once more. For system acme and user
                        // bob, the result is the encoding of "acme^bob^" followed by the encrypted
                        // password's Base64 text.
                        byte [] internalTokenBytes = internalToken.getBytes("UTF-8");
                        String externalToken = Base64.encodeToString(internalTokenBytes, Base64.NO_WRAP);
                        
                        // check that credentials work with the server
                        client.checkCredentials(cloudAddress, externalToken);
                        
                        // we are good, ready to pass token and login info to authenticator for future use
                        container.setPublicKeyFromCertificate(cert);
                        // Reached only when checkCredentials returned without throwing, so a
                        // rejected login never sets the token or the authenticated state.
                        container.setToken(externalToken);
                        container.setAuthenticated();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Each checked failure maps to a fixed message, except UnauthorizedException, whose
            // own message is shown. The final clause catches everything else, including runtime
            // errors.
            Log.wtf(TAG, "Unsupported encoding", e);
            container.setErrorMessage("Exception: Unsupported encoding");
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized", e);
            container.setErrorMessage(e.getMessage());
        } catch (CertificateException e) {
            Log.e(TAG, "Error generating certificate", e);
            container.setErrorMessage("Exception: Error generating certificate");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "RSA not recognized as cipher", e);
            container.setErrorMessage("Exception: RSA not recognized as cipher");
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, "Unrecognized RSA padding", e);
            container.setErrorMessage("Exception: Unrecognized RSA padding");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid cipher key", e);
            container.setErrorMessage("Exception: Invalid cipher key");
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "Illegal block size", e);
            container.setErrorMessage("Exception: Illegal block size");
        } catch (BadPaddingException e) {
            Log.e(TAG, "Bad padding", e);
            container.setErrorMessage("Exception: Bad padding");
        } catch (Exception e) {
            Log.e(TAG, "Exception when authenticating", e);
            container.setErrorMessage("Exception: " + e.getMessage());
        } finally {
            // Runs on every path, success and failure alike, so with a handler the UI gets exactly
            // one callback per call.
            sendResult(container, handler, context);
        }
        
        return container;
    }

    /**
     * Starts the OpenID sign-in. It looks up the customer and, when the record has both a
     * certificate and an identity provider, hands that provider to
     * IdentityProvider.AuthorizeUserWithOpenId. No token is produced here, and the container is
     * never marked authenticated.
     */
    static AuthContainer OpenIdConnect(String systemId, String cloudAddress, Handler handler, Context context) {
        // Unlike authenticate, no default error is set, so an empty lookup or a record without a
        // certificate ends with no message and therefore no callback.
        AuthContainer container = new AuthContainer();
        try {
            CustomerResource request = new CustomerResource();
            request.shortName = systemId;
            CustomerResourceProxy client = new CustomerResourceProxy(context);
            client.setURLParameter("pageSize", "1");
            client.setURLParameter("page", "0");
            CustomerResource[] response = client.getNoAuthentication(cloudAddress, CERT_URI, request);
            if (response != null && response.length > 0) {
                if (response[0].hasError()) {
                    container.setErrorMessage(response[0].getError().getErrorText());
                } else {
                    // user can sign in to system
                    String certB64 = response[0].certificate;
                    if (!TextUtils.isEmpty(certB64)) {
                        // A missing or empty identity provider means the customer has no OpenID
                        // setup, which is reported with its own message.
                        if (response[0].identityProvider != null && !response[0].identityProvider.equals("")) {
                            IdentityProvider ip = new IdentityProvider(response[0].identityProvider);
                            IdentityProvider.AuthorizeUserWithOpenId(ip, context);
                        } else {
                            container
                            .setErrorMessage(context.getResources().getString(R.string.non_openid_error_msg));
                        }
                    }
                }
            }
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized", e);
            container.setErrorMessage(e.getMessage());
        } catch (Exception e) {
            // An SSL handshake failure carried as the cause is reported as an identity provider
            // error; every other exception becomes the invalid-address message. Both branches post
            // and return at once, so the result is not posted a second time below.
            if(e.getCause() instanceof SSLHandshakeException){
                container.setErrorMessage(context.getResources().getString(R.string.authenticator_identity_provider_error));
                sendResult(container, handler, context);
                return container;
            }else{
                Log.e(TAG, "Exception when authenticating", e);
                container.setErrorMessage("Error: Invalid TAS URL");
                sendResult(container, handler, context);
                return container;
            }
        }
        
        // Only failures are posted. After a successful hand-off to the identity provider nothing
        // is sent, so the UI receives nothing from this call.
        if(container.getErrorMessage() != null){
            sendResult(container, handler, context);
        }
        return container;
    }

    /**
     * Completes the OpenID sign-in from codeString, a query-style string carrying a code
     * parameter. It extracts the code, exchanges it for tokens, encrypts the access token with a
     * fresh AES key, encrypts that key with the customer certificate, and has the server resolve
     * the user name. codeString must not be null, since equals is called on it.
     */
    static AuthContainer OpenIdAuthenticate(String systemId, String codeString, String cloudAddress, Handler handler, Context context, String currentUserName) {
        AuthContainer container = new AuthContainer();
        try {
            CustomerResource request = new CustomerResource();
            request.shortName = systemId;
            CustomerResourceProxy client = new CustomerResourceProxy(context);
            client.setURLParameter("pageSize", "1");
            client.setURLParameter("page", "0");
            CustomerResource[] response = client.getNoAuthentication(cloudAddress, CERT_URI, request);
            if(response != null && response.length > 0) {
                if (response[0].hasError()) {
                    container.setErrorMessage(response[0].getError().getErrorText());
                } else {
                    // user can sign in to system
                    String certB64 = response[0].certificate;
                    // A fresh TokenResponse that stays in place when the customer has no identity
                    // provider, and then reaches the access-token check unchanged.
                    TokenResponse tokens = new TokenResponse();
                    if(!TextUtils.isEmpty(certB64)) {
                        if (response[0].identityProvider != null && !response[0].identityProvider.equals("")) {
                            IdentityProvider ip = new IdentityProvider(response[0].identityProvider);

                            String code = "";

                            // An empty codeString leaves code as the empty string, which is passed
                            // to GetTokenResponse.
                            if (!codeString.equals("")) {
                                String[] params = codeString.split("&");

                                Map<String, String> map = new LinkedHashMap<String, String>();
                                for (String param : params) {
                                    // Take cb?code=abc&state=x. Its first piece, cb?code=abc,
                                    // gives name cb?code and value "=abc" minus the first "=", so
                                    // "abc". Its key becomes the text after '?', which is code.
                                    // Only the first "=" is removed, so code=a=b yields a=b.
                                    String name = param.split("=")[0];
                                    String value = param.substring(name.length()).replaceFirst("=", "");
                                    map.put(name.substring(name.indexOf('?') + 1), value);
                                }
                                // If no parameter is named code, map.get returns null, and null is
                                // passed on.
                                code = map.get("code");
                            }

                            tokens = IdentityProvider.GetTokenResponse(ip, code);
                        }
                        // Returning here still runs the finally clause, so the identity provider
                        // error is posted to the UI.
                        if (tokens == null || tokens.AccessToken == null || tokens.AccessToken.isEmpty()) {
                            container.setErrorMessage(context.getResources().getString(R.string.authenticator_identity_provider_error));
                            return container;
                        }
                        // The certificate text is stored before parsing, so it is in the container
                        // even if a later step fails.
                        container.setCertString(certB64);

                        byte[] certificateBytes = Base64.decode(certB64, Base64.DEFAULT);
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(certificateBytes);
                        CertificateFactory factory = CertificateFactory.getInstance("X509");
                        X509Certificate cert = (X509Certificate) factory.generateCertificate(byteStream);
                        PublicKey key = cert.getPublicKey();

                        try {

                            SecureRandom.getInstance("SHA1PRNG");
                            // 32 random bytes form an AES-256 key, and 16 form the IV, which is
                            // one AES block.
                            byte[] k = SecureRandom.getSeed(32);
                            byte[] iv = SecureRandom.getSeed(16);

                            // kiv holds the key and then the IV, 48 bytes: offsets 0 to 31 are the
                            // key and 32 to 47 the IV. RSA encrypts this pair rather than the
                            // access token, so its input stays 48 bytes however long the token is.
                            byte[] kiv = new byte[k.length + iv.length];
                            System.arraycopy(k, 0, kiv, 0, k.length);
                            System.arraycopy(iv, 0, kiv, k.length, iv.length);

                            // encrypt the access token with the secret key AES or Rijndael

                            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                            IvParameterSpec ivSpec = new IvParameterSpec(iv);
                            byte[] pwdBytes = tokens.AccessToken.getBytes("UTF-8");

                            SecretKey originalKey = new SecretKeySpec(k, 0, k.length, "AES");

                            cipher.init(Cipher.ENCRYPT_MODE, originalKey, ivSpec);
                            // PKCS5 padding always adds 1 to 16 bytes, up to a multiple of 16: a
                            // 40-byte token becomes 48 bytes, and a 48-byte token becomes 64.
                            byte[] encryptedAccessToken = cipher.doFinal(pwdBytes);

                            String externalToken = Base64.encodeToString(encryptedAccessToken, Base64.NO_WRAP);

                            // encrypt the secret key with public cert

                            cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");

                            cipher.init(Cipher.ENCRYPT_MODE, key);

                            byte[] encryptedKeyByte = cipher.doFinal(kiv);

                            // Same caret-separated shape as the password token in authenticate,
                            // but with the middle field empty, and not Base64-encoded as a whole.
                            // The encrypted access token travels separately as externalToken.
                            String externalKey = systemId + "^^" + Base64.encodeToString(encryptedKeyByte, Base64.NO_WRAP);

                            // The server answers with the user name the tokens belong to, and the
                            // account checks below depend on it.
                            String username = client.checkCredentialsOpenId(cloudAddress, externalKey, externalToken);

                            // When a known user signs in again, a different user at the identity
                            // provider is rejected; a null or empty currentUserName skips this
                            // check.
                            if((currentUserName != null) && !currentUserName.equals("") && !currentUserName.equals(username)){
                                container.setErrorMessage(context.getResources().getString(R.string.authenticator_invalid_user_error) + " " + currentUserName);
                            }else{
                                // An account already stored for this user, system and address is
                                // accepted only when its EXPIRED flag is exactly "TRUE". It is
                                // then filled like a new sign-in and the flag is reset to "FALSE".
                                // A match that has not expired yields the account-exists error.
                                Account acc = findExistingAccount(username, context, systemId, cloudAddress);
                                if(acc != null){
                                    AccountManager accountManager = AccountManager.get(context);

                                    String isExpired = accountManager.getUserData(acc, IFSAccount.EXPIRED);
                                    if(isExpired != null && isExpired.equals("TRUE")){

                                        container.setRefreshToken(tokens.RefreshToken);
                                        container.setIpi(new IdentityProvider(response[0].identityProvider).ipiString);
                                        container.setEncryptedAccessToken(externalToken);
                                        container.setPublicKeyFromCertificate(cert);
                                        container.setAuthenticated();
                                        container.setToken(externalKey);

                                        accountManager.setUserData(acc, IFSAccount.EXPIRED, "FALSE");

                                    }else{
                                        container.setErrorMessage(context.getResources().getString(R.string.user_credentials_msg_account_already_exists));
                                    }

                                }else{
                                    // An empty user name from the server is not copied into the
                                    // container.
                                    if(!"".equals(username)){
                                        container.setUsername(username);
                                    }
                                    container.setPublicKeyFromCertificate(cert);
                                    container.setToken(externalKey);
                                    container.setRefreshToken(tokens.RefreshToken);
                                    container.setIpi(new IdentityProvider(response[0].identityProvider).ipiString);
                                    container.setEncryptedAccessToken(externalToken);
                                    container.setAuthenticated();
                                }
                            }
                        }catch (NoSuchAlgorithmException e) {
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.wtf(TAG, "Unsupported encoding", e);
            container.setErrorMessage("Exception: Unsupported encoding");
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized", e);
            container.setErrorMessage(e.getMessage());
        } catch (CertificateException e) {
            Log.e(TAG, "Error generating certificate", e);
            container.setErrorMessage("Exception: Error generating certificate");
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, "Unrecognized RSA padding", e);
            container.setErrorMessage("Exception: Unrecognized RSA padding");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid cipher key", e);
            container.setErrorMessage("Exception: Invalid cipher key");
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "Illegal block size", e);
            container.setErrorMessage("Exception: Illegal block size");
        } catch (BadPaddingException e) {
            Log.e(TAG, "Bad padding", e);
            container.setErrorMessage("Exception: Bad padding");
        } catch (Exception e) {
            Log.e(TAG, "Exception when authenticating", e);
            container.setErrorMessage("Exception: " + e.getMessage());

        } finally {
            // Posts on every path, including the early return after a missing access token.
            sendResult(container, handler, context);
        }

        return container;
    }
    
    /**
     * Validates the given auth token against the server. Will throw various exceptions if something goes wrong in the auth process.
     * 
     * @param context
     *            a context for the resource proxy.
     * @param authToken
     *            a non-null auth token.
     */
    static void validateAuthToken(Context context, String cloudAddress, String authToken) throws OfflineException, UnauthorizedException,
    CloudException {
        // Success is signalled only by returning normally; a rejection arrives as one of the
        // declared exceptions.
        CustomerResourceProxy client = new CustomerResourceProxy(context);
        client.checkCredentials(cloudAddress, authToken);
    }

    /**
     * Validates the given auth token against the server. Will throw various exceptions if something goes wrong in the auth process.
     * 
     * @param context
     *            a context for the resource proxy.
     * @param authToken
     *            a non-null auth token.
     */
    static void validateAuthTokenOpenId(Context context, String cloudAddress, String authToken, String accessToken) throws OfflineException, UnauthorizedException, CloudException {
        // Authenticator.getAuthToken calls this with the stored auth token and access token. Like
        // validateAuthToken, it returns nothing and reports rejection by throwing.
        CustomerResourceProxy client = new CustomerResourceProxy(context);
        client.checkCredentialsOpenId(cloudAddress, authToken, accessToken);
    }
    
    /**
     * Returns the first account of the app type whose stored username, system id and cloud address
     * all equal the arguments, or null if none matches. The username is compared null-safely with
     * TextUtils.equals. The system id and cloud address are dereferenced directly, so every such
     * account must have both set.
     */
    static Account findExistingAccount(String username, Context context, String systemId, String cloudAddress) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accts = accountManager.getAccountsByType("com.draterio.android10");
        Account acc = null;
        
        if(accts != null && accts.length > 0) {
            for (Account a : accts) {
                if (TextUtils.equals(accountManager.getUserData(a, Constants.ACCOUNT_USERNAME), username) 
                	&& accountManager.getUserData(a, Constants.ACCOUNT_SYSTEM_ID).equals(systemId)
                	&& accountManager.getUserData(a, Constants.ACCOUNT_CLOUD_ADDRESS).equals(cloudAddress)) {
                    acc = a;
                    break;
                }
            }
        }
        
        return acc;
    }

    /**
     * Does nothing when handler or context is null, so such callers get the result only as a
     * return value. Otherwise the context must be a UserCredentialsActivity, because it is cast
     * inside the posted runnable, which runs on the handler's thread.
     */
    private static void sendResult(final AuthContainer result, final Handler handler, final Context context) {
        if (handler != null && context != null) {
            handler.post(new Runnable() {
                public void run() {
                    ((UserCredentialsActivity) context).onAuthenticationResult(result);
                }
            });
        }
    }
    
    /**
     * Perform authentication on a background thread of the given account. Connects to the cloud server and tries to authenticate given user
     * credentials.
     * 
     * @param systemId
     *            A variable referencing also "customer pk" or "tenant" of a cloud customer.
     * @param username
     *            A non-empty username.
     * @param password
     *            A non-empty password.
     * @param cloudAddress
     *            A cloud address (can be http(s) URL with or without port indicator (:portno), or can be IP address.)
     * @param handler
     *            The main UI thread's handler instance.
     * @param context
     *            The caller Activity's context. Needed for authenticator to load resource strings etc.
     * @return Thread The new thread instance.
     */
    static Thread attemptAuth(final String systemId, final String username, final String password, final String cloudAddress,
            final Handler handler, final Context context) {
        // The container returned by authenticate is dropped; the result reaches the caller only
        // through the handler.
        final Runnable runnable = new Runnable() {
            public void run() {
                authenticate(systemId, username, password, cloudAddress, handler, context);
            }
        };
        return performOnBackgroundThread(runnable);
    }

    static Thread attemptOpenIdAuthenticate(final String systemId, final String returnString, final String cloudAddress,
                                   final Handler handler, final Context context, final String existingUsername) {
        // existingUsername becomes currentUserName, so passing a non-empty name restricts the
        // sign-in to that user.
        final Runnable runnable = new Runnable() {
            public void run() {
                OpenIdAuthenticate(systemId, returnString, cloudAddress, handler, context, existingUsername);
            }
        };
        return performOnBackgroundThread(runnable);
    }

    static Thread attemptOpenIdConnect(final String systemId, final String cloudAddress,
                                            final Handler handler, final Context context) {
        final Runnable runnable = new Runnable() {
            public void run() {
                // As with the other attempt methods, the returned container is dropped, and only
                // posted failures reach the UI.
                OpenIdConnect(systemId, cloudAddress, handler, context);
            }
        };
        return performOnBackgroundThread(runnable);
    }
}
