package com.draterio.apputils;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.draterio.accountmanager10.openid.IdentityProvider;
import com.draterio.accountmanager10.openid.TokenResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;

/**
 * Instances hold only the refresh counter and two string fields; everything used for transport is
 * static, so every instance shares one client, one context and one session table.
 */
final class IFSCloudClient
{
    private final static String TAG = IFSCloudClient.class.getSimpleName();
    private final static String USER_AGENT = "IFSAndroidClient/1.0";
    private static final String APP_PROTOCOL_META_NAME = "IfsAppProtocolVersion";
    /**
     * Upper bound on pooled connections across all hosts, applied in createClient together with
     * the per-route limit of 5.
     */
    private final static int MAX_TOTAL_CONNECTIONS = 10;
    private final static int MAX_CONNECTIONS_PER_ROUTE = 5;
    /**
     * When the installed account manager's versionCode is at most 7, a failed authorization calls
     * getAuthToken(true) once more before the exception is rethrown.
     */
    private static final int ACCOUNT_COMPATIBILITY_MODE_VERSION = 7;
    /**
     * Milliseconds, used in createClient for the connect timeout, the socket read timeout and the
     * wait for a pooled connection.
     */
    private static final int GENERAL_TIMEOUT = 90000;

    /**
     * Path segment for binaryGet; its reply entity is returned unparsed.
     */
    private static final String TYPE_BINARY_RESOURCE = "Downlink.svc/binaryresource/";
    /**
     * Chosen when the request object is a CloudRecord; the reply is then a JSON string that itself
     * holds JSON (see createResultObject).
     */
    private static final String TYPE_RESOURCE = "Downlink.svc/resources/";
    /**
     * Chosen for any request object that is not a CloudRecord, and for the credential checks; the
     * reply is parsed directly into the result class.
     */
    private static final String TYPE_JSON_RESOURCE = "Downlink.svc/resource/";

    private static final String LOCALE_HEADER = "X-IFSCloud-Locale";
    /**
     * Sent with a "session:" or "authenticate:" prefix on requests; on a 200 reply the same header
     * carries the session id that checkStatus stores.
     */
    private static final String AUTH_HEADER = "X-IFSCloud-Authorization";
    /**
     * Carries the access token next to the authenticate header; it is sent only when no session id
     * is known for the account.
     */
    private static final String AUTH_TOKEN_HEADER = "X-IFSCloud-AuthToken";

    private static final String AUTHORIZATION_ERROR_HEADER = "X-IFSCloud-AuthorizationError";
    private static final String APP_HEADER = "X-IFSCloud-App";
    private static final String APP_PROTOCOL_HEADER = "X-IFSCloud-AppProtocol";

    private static final String CLOUD_ERROR_HEADER = "X-IFSCloud-CloudError";
    private static final String CLOUD_RESOURCE_ERROR_HEADER = "X-IFSCloud-ResourceError";
    private static final String CLOUD_APP_ERROR = "X-IFSCloud-AppError";

    private static final String SEND_SESSION = "session:";
    private static final String SEND_AUTHENTICATE = "authenticate:";

    /**
     * DO_POST is also what get and getNoAuthentication use, so reads go out as HTTP POST with the
     * request object as body; every value other than DO_PUT builds an HttpPost.
     */
    private static final int DO_POST = 1;
    private static final int DO_PUT = 2;
    private static final int DO_BINARY_GET = 3;
    /**
     * Token type under which getEncryptedAccessToken stores the newly encrypted key in
     * AccountManager.
     */
    public static final String AUTHTOKEN_TYPE = "com.draterio.android10";
    private static final String ERROR_SESSION_TIMEOUT = "ERROR_SESSION_TIMEOUT";
    private static final String ERROR_APP_RESOURCE_NOT_FOUND = "ERROR_APP_RESOURCE_NOT_FOUND";
    private static final String ERROR_APP_CONFIG_NOT_FOUND = "ERROR_APP_CONFIG_NOT_FOUND";
    private static final String ERROR_APP_NOT_FOUND = "ERROR_APP_NOT_FOUND";
    private static final String ERROR_APP_VERSION = "ERROR_APP_VERSION";

    /**
     * Every reader copies this under mContextLock before use; it always holds an application
     * context, never an activity.
     */
    private static volatile Context mContext;
    /**
     * Filled by the first constructor to run; an empty string means the meta-data was missing, and
     * addAuthHeaders then sends no protocol header.
     */
    private static String appProtocolVersion = null;

    /**
     * When true, request bodies are written through gzip, a Content-Encoding header is added, and
     * createClient installs the request interceptor.
     */
    private static boolean mCompress = false;
    /**
     * Built lazily by createClient and replaced only when a rebuild is forced.
     */
    private static DefaultHttpClient sClient;

    /**
     * Maps an account's unique id to the last session id the server returned; all reads and writes
     * happen under mSessionLock.
     */
    private static HashMap<String, String> sessionTable = new HashMap<String, String>();
    private static Object mSessionLock = new Object();
    private static Object mContextLock = new Object();

    /**
     * Counts token refreshes done by this instance. The refresh branch runs only while it is below
     * 2 and nothing in the class lowers it, so one instance refreshes at most twice over its
     * lifetime.
     */
    int retryCount = 0;
    /**
     * ThreadLocal, so concurrent callers build their own query strings; the list exists only after
     * setURLParameter has added a first entry.
     */
    private static ThreadLocal<ArrayList<URLParameter>> mUrlParameters = new ThreadLocal<ArrayList<URLParameter>>();
    private static final SimpleDateFormat simpleDateTimeFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * versionCode of the account manager package, or 0 when that package is not installed.
     */
    private static int accountManagerVersion;

    static final String CERT_URI = "Ifs.Cloud.BaseResources.CustomerResource";
    String externalKey;
    String externalToken;

    /**
     * Each construction replaces the shared context, so the most recently built instance decides
     * the context used by all of them.
     */
    IFSCloudClient(Context context)
    {
        synchronized (mContextLock)
        {
            mContext = context.getApplicationContext();
            // Later package lookups go through the application context rather than the caller's.
            context = mContext;
        }

        // The protocol version and the account manager version are looked up once; after that the
        // non-null appProtocolVersion skips this block.
        if (appProtocolVersion == null)
        {
            try
            {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai != null ? ai.metaData : null;
                // The meta-data is read as a float and turned into text, for example 2 gives "2.0"
                // and 1.5 gives "1.5"; a missing key gives "".
                appProtocolVersion = bundle != null && bundle.containsKey(APP_PROTOCOL_META_NAME) ? Float.toString(bundle.getFloat(APP_PROTOCOL_META_NAME)) : "";
            }
            catch (PackageManager.NameNotFoundException e)
            {
                appProtocolVersion = "";
            }

            try
            {
                // Only the versionCode is used, for the compatibility check in
                // getOrPutOrPostWithRetry.
                PackageInfo pkgInfo = context.getPackageManager().getPackageInfo("com.draterio.accountmanager10", PackageManager.GET_META_DATA);
                accountManagerVersion = pkgInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                accountManagerVersion = 0;
            }
        }
    }

    /**
     * Returns true when the active network is connected or connecting; it returns false when there
     * is no connectivity service or no active network.
     */
    boolean isOnline()
    {
        Context context;
        synchronized (mContextLock)
        {
            context = mContext;
        }
        ConnectivityManager connectivityService = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityService != null)
        {
            NetworkInfo networkInfo = connectivityService.getActiveNetworkInfo();
            if (networkInfo != null)
            {
                return networkInfo.isConnectedOrConnecting();
            }
        }

        return false;
    }

    /**
     * Resolves the current account from the shared context and delegates to the account-taking
     * overload.
     */
    final Object put(String target, Object request, Class<?> responseClass) throws UnauthorizedException, OfflineException, CloudException
    {
        Context context;
        synchronized (mContextLock)
        {
            context = mContext;
        }
        IFSAccount account = AccountHelper.getCurrentAccount(context);
        return put(account, target, request, responseClass);
    }

    final Object put(IFSAccount account, String target, Object request, Class<?> responseClass) throws UnauthorizedException, OfflineException, CloudException
    {
        try
        {
            // An empty target or a null request throws IllegalArgumentException before any network
            // work or token lookup.
            validatePutParams(target, request);

            // The endpoint depends on the request's runtime type: a CloudRecord goes to
            // resources/, any other object to resource/.
            String type = (request instanceof CloudRecord) ? TYPE_RESOURCE : TYPE_JSON_RESOURCE;
            String baseAddress = account.getCloudAddress();
            String finalTarget = createFinalTarget(baseAddress, type, target);

            // Sent as HTTP PUT; the parsed reply object, or null from the parser, is returned as
            // is.
            return getOrPutOrPostWithRetry(DO_PUT, finalTarget, request, responseClass, account);
        }
        finally
        {
            // Runs on success and on failure, so URL parameters set for this call never leak into
            // the next call on the same thread.
            clearURLParameters();
        }
    }

    /**
     * Uses the current account from the shared context.
     */
    final BinaryCloudResult binaryGet(String target) throws UnauthorizedException, OfflineException, CloudException
    {
        Context context;
        synchronized (mContextLock)
        {
            context = mContext;
        }
        IFSAccount account = AccountHelper.getCurrentAccount(context);
        return binaryGet(account, target);
    }

    final BinaryCloudResult binaryGet(IFSAccount account, String target) throws UnauthorizedException, OfflineException, CloudException
    {
        try
        {
            String baseAddress = account.getCloudAddress();
            String finalTarget = createFinalTarget(baseAddress, TYPE_BINARY_RESOURCE, target);
            // The entity is handed over unread and still open; the caller reads it through
            // BinaryCloudResult, and that read is what frees the pooled connection.
            return new BinaryCloudResult((HttpEntity) getOrPutOrPostWithRetry(DO_BINARY_GET, finalTarget, null, null, account));
        }
        finally
        {
            clearURLParameters();
        }
    }

    final Object get(String target, Object request, Class<?> responseClass) throws UnauthorizedException, OfflineException, CloudException
    {
        Context context;
        synchronized (mContextLock)
        {
            context = mContext;
        }
        IFSAccount account = AccountHelper.getCurrentAccount(context);
        return get(account, target, request, responseClass);
    }

    /**
     * Reads are sent as POST with the request object as JSON body; a null request is allowed and
     * is written as "{}".
     */
    final Object get(IFSAccount account, String target, Object request, Class<?> responseClass) throws UnauthorizedException, OfflineException, CloudException
    {
        try
        {
            validateGetParams(target, request);

            String type = (request instanceof CloudRecord) ? TYPE_RESOURCE : TYPE_JSON_RESOURCE;
            String baseAddress = account.getCloudAddress();
            String finalTarget = createFinalTarget(baseAddress, type, target);

            // The full URL must contain "pageSize=" and "page="; for example
            // "...?pageSize=10&page=0" passes, while leaving out either parameter throws
            // IllegalStateException before any network call.
            validateTarget(finalTarget);

            return getOrPutOrPostWithRetry(DO_POST, finalTarget, request, responseClass, account);
        }
        finally
        {
            clearURLParameters();
        }
    }

    /**
     * Calls internalPutOrPost directly with no account, so it skips the offline check, the token
     * lookup and the refresh flow of getOrPutOrPostWithRetry, and no session id is stored for the
     * reply.
     */
    final void checkCredentials(String baseAddress, String authToken) throws OfflineException, UnauthorizedException, CloudException
    {
        String finalTarget = createFinalTarget(baseAddress, TYPE_JSON_RESOURCE, "Ifs.Cloud.BaseResources.AuthenticationDummy?pageSize=1&page=0");
        // The empty Object is serialized as "{}"; the reply is an array with at most one
        // AuthenticationDummy.
        AuthenticationDummy[] record = (AuthenticationDummy[]) internalPutOrPost(DO_POST, finalTarget, new Object(), AuthenticationDummy[].class, null, authToken);
        if (record != null && record.length > 0)
        {
            // The check accepts "ok" in any letter case; any other status, or an empty or null
            // reply, ends in UnauthorizedException.
            if (!record[0].Status.equalsIgnoreCase("ok"))
            {
                throw new UnauthorizedException("Unknown authentication error.");
            }
            return;
        }
        throw new UnauthorizedException("Unknown authentication error.");
    }

    /**
     * Works like checkCredentials but also sends the access token header, and on success returns
     * the User field of the first record.
     */
    final String checkCredentialsOpenId(String baseAddress, String authToken, String accessToken) throws OfflineException, UnauthorizedException, CloudException
    {
        String finalTarget = createFinalTarget(baseAddress, TYPE_JSON_RESOURCE, "Ifs.Cloud.BaseResources.AuthenticationDummy?pageSize=1&page=0");
        AuthenticationDummy[] record = (AuthenticationDummy[]) internalPutOrPost(DO_POST, finalTarget, new Object(), AuthenticationDummy[].class, null, authToken, accessToken);
        if (record != null && record.length > 0)
        {
            if (!record[0].Status.equalsIgnoreCase("ok"))
            {
                throw new UnauthorizedException("Unknown authentication error.");
            }
            return record[0].User;
        }
        throw new UnauthorizedException("Unknown authentication error.");
    }

    final Object getNoAuthentication(String target, Object request, Class<?> responseClass) throws UnauthorizedException, OfflineException, CloudException
    {
        Context context;
        synchronized (mContextLock)
        {
            context = mContext;
        }
        IFSAccount account = AccountHelper.getCurrentAccount(context);
        return getNoAuthentication(account, target, request, responseClass);
    }

    /**
     * The account supplies only the base address; null goes to the retry method, so no tokens are
     * read, no auth header is sent and no session id is stored.
     */
    final Object getNoAuthentication(IFSAccount account, String target, Object request, Class<?> responseClass) throws UnauthorizedException, OfflineException, CloudException
    {
        try
        {
            validateGetParams(target, request);

            String type = (request instanceof CloudRecord) ? TYPE_RESOURCE : TYPE_JSON_RESOURCE;
            String baseAddress = account.getCloudAddress();
            String finalTarget = createFinalTarget(baseAddress, type, target);

            validateTarget(finalTarget);

            return getOrPutOrPostWithRetry(DO_POST, finalTarget, request, responseClass, null);
        }
        finally
        {
            clearURLParameters();
        }
    }

    /**
     * Takes the server base URL directly, so it works without any account on the device.
     */
    final Object getNoAuthentication(String baseUrl, String target, Object request, Class<?> responseClass) throws UnauthorizedException, OfflineException, CloudException
    {
        try
        {
            validateGetParams(target, request);

            String type = (request instanceof CloudRecord) ? TYPE_RESOURCE : TYPE_JSON_RESOURCE;
            String finalTarget = createFinalTarget(baseUrl, type, target);

            validateTarget(finalTarget);

            return getOrPutOrPostWithRetry(DO_POST, finalTarget, request, responseClass, null);
        }
        finally
        {
            clearURLParameters();
        }
    }

    /**
     * Entries are appended in call order and duplicates are kept; for example ("pageSize","10")
     * then ("page","0") gives "?pageSize=10&page=0" in createFinalTarget.
     */
    final void setURLParameter(String name, String value)
    {
        URLParameter param = new URLParameter(name, value);
        ArrayList<URLParameter> urlParams = mUrlParameters.get();
        if (urlParams == null)
        {
            urlParams = new ArrayList<URLParameter>();
            mUrlParameters.set(urlParams);
        }
        urlParams.add(param);
    }

    final void clearURLParameters()
    {
        mUrlParameters.remove();
    }

    /**
     * Forces createClient to build a new client; since mCompress is now false, the new client has
     * no gzip request interceptor.
     */
    final void disableCompression()
    {
        mCompress = false;
        createClient(true);
    }

    private void validatePutParams(String target, Object request)
    {
        if (target == null || target.length() < 1)
        {
            throw new IllegalArgumentException("Invalid cloud target");
        }
        if (request == null)
        {
            throw new IllegalArgumentException("Null record is not allowed");
        }
    }

    private void validateGetParams(String target, Object request)
    {
        if (target == null || target.length() < 1)
        {
            throw new IllegalArgumentException("Invalid cloud target");
        }
    }

    /**
     * Shared path for every authenticated or anonymous request; with a null account it simply
     * checks connectivity and makes one attempt with no auth header.
     */
    private Object getOrPutOrPostWithRetry(int doPutOrPost, String target, Object requestRecord, Class<?> responseClass, IFSAccount account) throws UnauthorizedException, OfflineException,
            CloudException
    {
        String authToken = null;
        String accessToken = null;
        String pubKey = null;

        // The connectivity check comes before any token read, so an offline device gets
        // OfflineException and the account is not marked expired.
        if (!isOnline())
        {
            throw new OfflineException();
        }

        AccountManager am = AccountManager.get(mContext);
        Context context;
        synchronized (mContextLock)
        {
            context = mContext;
        }

        if (account != null)
        {
            authToken = account.getAuthToken(true);
            accessToken = account.getAccessToken();
            pubKey = am.getUserData(account.getAndroidAccount(), "pubkey");

            // A missing auth token marks the account expired in AccountManager user data and fails
            // without contacting the server.
            if (authToken == null)
            {
                am.setUserData(account.getAndroidAccount(), IFSAccount.EXPIRED, "TRUE");
                throw new UnauthorizedException(String.format(context.getString(R.string.refresh_token_expired)));
            }
        }

        try
        {
            // DO_BINARY_GET returns the raw HttpEntity; the other modes return the parsed object.
            if (doPutOrPost == DO_BINARY_GET)
            {
                return internalBinaryGet(target, account, authToken, accessToken);
            }
            else
            {

                return internalPutOrPost(doPutOrPost, target, requestRecord, responseClass, account, authToken, accessToken);

            }
        }
        catch (final UnauthorizedException e)
        {

            // Reached for any UnauthorizedException, including the session-timeout subclass thrown
            // by checkStatus.
            Log.println(Log.VERBOSE, TAG, "RefreshLog: Refresh Flow started");

            // A refresh is tried only for an account with an identity-provider id, and only while
            // this instance has done fewer than two refreshes.
            if (account != null && !TextUtils.isEmpty(account.getIpi()) && retryCount < 2)
            {
                try
                {
                    retryCount++;
                    IdentityProvider ip = new IdentityProvider(account.getIpi());
                    ip.RefreshToken = account.getRefreshToken();
                    // Asks the provider for new tokens using the stored refresh token.
                    TokenResponse response = IdentityProvider.RefreshTokens(ip);
                    if (response.AccessToken != null)
                    {
                        // Encrypts the new access token and writes it and the new key into the
                        // account's user data; the next two lines read them back from there, so if
                        // encryption failed the old values are reused.
                        getEncryptedAccessToken(account.getSystemID(), account.getCloudAddress(), response, account, pubKey);
                        accessToken = am.getUserData(account.getAndroidAccount(), "AccessToken");
                        authToken = am.getUserData(account.getAndroidAccount(), "authtoken");
                    }
                    else
                    {
                        Log.println(Log.VERBOSE, TAG, "RefreshLog: access token is null");
                        Log.d(TAG, "putOrPostWithRetry: Identity provider null response.");
                        // A refresh that yields no access token marks the account expired and ends
                        // with CloudException rather than UnauthorizedException.
                        am.setUserData(account.getAndroidAccount(), IFSAccount.EXPIRED, "TRUE");
                        throw new CloudException(String.format(context.getString(R.string.refresh_token_expired)));
                    }

                    Log.println(Log.VERBOSE, "RefreshLog", "RefreshLog: re-autentication with new token started");
                    if (doPutOrPost == DO_BINARY_GET)
                    {
                        return internalBinaryGet(target, account, authToken, accessToken);
                    }
                    else
                    {
                        // Second attempt with the refreshed tokens; an UnauthorizedException
                        // thrown here is not caught again and goes straight to the caller.
                        return internalPutOrPost(doPutOrPost, target, requestRecord, responseClass, account, authToken, accessToken);
                    }

                }
                catch (JSONException e1)
                {
                    // A JSON error during refresh is only printed; control falls through and the
                    // original exception is rethrown.
                    e1.printStackTrace();

                }
            }
            if (account != null && accountManagerVersion <= ACCOUNT_COMPATIBILITY_MODE_VERSION)
            {
                account.getAuthToken(true);
            }
            // Rethrows the first UnauthorizedException, not a new one, so the caller sees the
            // server's original message.
            throw e;
        }
    }

    private HttpEntity internalBinaryGet(String target, IFSAccount account, String authToken) throws UnauthorizedException, OfflineException, CloudException
    {
        createClient(false);

        int retry = 1;
        int retryLimit = 2;
        while (true)
        {
            HttpGet get = new HttpGet(target);
            try
            {
                get.setHeader("Accept-Encoding", "gzip");
                get.setHeader("Connection", "Keep-Alive");

                if (mCompress)
                {
                    get.setHeader("Content-Encoding", "gzip");
                }

                addAuthHeaders(get, account, authToken);
                addLocaleHeader(get);

                if (!isOnline())
                {
                    throw new OfflineException();
                }

                HttpResponse response = sClient.execute(get);

                response = checkStatus(target, response, null, false, account);

                return response.getEntity();
            }
            catch (ClientProtocolException e)
            {
                Log.e(TAG, "internalBinaryGet: ClientProtocolException calling " + target, e);
                throw new CloudException(e);
            }
            catch (IOException e)
            {
                Log.e(TAG, "internalBinaryGet: IOException calling " + target, e);
                // TODO: some IOException are permanent errors & retrying will not solve them.
                if (++retry <= retryLimit)
                    continue;
                else
                    throw new CloudException(e);
            }
        }
    }

    /**
     * Up to two attempts: retry starts at 1, the first IOException raises it to 2 (within the
     * limit of 2) and loops, and the second raises it to 3 and throws CloudException. A
     * ClientProtocolException is never retried.
     */
    private HttpEntity internalBinaryGet(String target, IFSAccount account, String authToken, String accessToken) throws UnauthorizedException, OfflineException, CloudException
    {
        createClient(false);

        int retry = 1;
        int retryLimit = 2;
        while (true)
        {
            HttpGet get = new HttpGet(target);
            try
            {
                get.setHeader("Accept-Encoding", "gzip");
                // Each loop pass builds a new HttpGet, so headers are not added twice on a retry.
                get.setHeader("Connection", "Keep-Alive");

                if (mCompress)
                {
                    get.setHeader("Content-Encoding", "gzip");
                }

                addAuthHeaders(get, account, authToken, accessToken);
                addLocaleHeader(get);

                // Connectivity is checked again on every attempt, so a retry after a lost
                // connection ends in OfflineException.
                if (!isOnline())
                {
                    throw new OfflineException();
                }

                HttpResponse response = sClient.execute(get);

                // Throws for every status other than 200; on 200 it may store a session id for the
                // account.
                response = checkStatus(target, response, null, false, account);


                return response.getEntity();
            }
            catch (ClientProtocolException e)
            {
                Log.e(TAG, "internalBinaryGet: ClientProtocolException calling " + target, e);
                throw new CloudException(e);
            }
            catch (IOException e)
            {
                Log.e(TAG, "internalBinaryGet: IOException calling " + target, e);
                // TODO: some IOException are permanent errors & retrying will not solve them.
                if (++retry <= retryLimit)
                {
                    continue;
                }
                else
                {
                    throw new CloudException(e);
                }
            }
        }
    }

    /**
     * Variant without the access token header, used by checkCredentials; request building, retry
     * and parsing are the same as in the overload below.
     */
    private Object internalPutOrPost(int doPutOrPost, String target, Object requestRecord, Class<?> responseClass, IFSAccount account, String authToken) throws UnauthorizedException, OfflineException,
            CloudException
    {
        createClient(false);

        boolean retry = true;
        int retryAttemptsDone = 1;
        int retryLimit = 2;
        Object result = null;
        while (retry)
        {
            HttpEntityEnclosingRequestBase request = (doPutOrPost == DO_PUT ? new HttpPut(target) : new HttpPost(target));

            result = null;

            try
            {
                HttpEntity entity = new EntityTemplate(new CloudRecordProducer(requestRecord));
                request.setEntity(entity);
                request.setHeader("Accept-Encoding", "gzip");
                // Set JSON content type for CloudRecords regardless
                // or not it will be compressed.
                if (requestRecord instanceof CloudRecord)
                {
                    request.setHeader("Content-Type", "application/json");
                }
                request.setHeader("Connection", "Keep-Alive");

                if (mCompress)
                {
                    request.setHeader("Content-Encoding", "gzip");
                }

                addAuthHeaders(request, account, authToken);
                addLocaleHeader(request);

                if (!isOnline())
                {
                    throw new OfflineException();
                }

                HttpResponse response = sClient.execute(request);
                response = checkStatus(target, response, responseClass, requestRecord instanceof CloudRecord, account);

                result = createResultObject(response, responseClass, requestRecord instanceof CloudRecord);
                retry = false;
            }
            catch (ClientProtocolException e)
            {
                Log.e(TAG, "internalPutOrPost: ClientProtocolException calling " + target, e);
                throw new CloudException(e);
            }
            catch (IOException e)
            {
                Log.e(TAG, "internalPutOrPost: IOException calling " + target, e);
                // TODO: some IOException are permanent errors & retrying will not solve them.
                if (++retryAttemptsDone <= retryLimit)
                    continue;
                else
                    throw new CloudException(e);
            }
        }

        return result;
    }

    /**
     * Up to two attempts on IOException: retryAttemptsDone starts at 1, reaches 2 after the first
     * failure (within the limit, so the request is sent again) and 3 after the second, which
     * throws CloudException.
     */
    private Object internalPutOrPost(int doPutOrPost, String target, Object requestRecord, Class<?> responseClass, IFSAccount account, String authToken, String accessToken) throws UnauthorizedException,
            OfflineException, CloudException
    {
        createClient(false);

        boolean retry = true;
        int retryAttemptsDone = 1;
        int retryLimit = 2;
        Object result = null;
        while (retry)
        {
            // DO_PUT gives HttpPut; every other mode, including the DO_POST used for reads, gives
            // HttpPost.
            HttpEntityEnclosingRequestBase request = (doPutOrPost == DO_PUT ? new HttpPut(target) : new HttpPost(target));

            result = null;

            try
            {
                // The producer serializes the record only when the client writes the body, so each
                // attempt serializes it again.
                HttpEntity entity = new EntityTemplate(new CloudRecordProducer(requestRecord));
                request.setEntity(entity);
                request.setHeader("Accept-Encoding", "gzip");
                // Set JSON content type for CloudRecords regardless
                // or not it will be compressed.
                if (requestRecord instanceof CloudRecord)
                {
                    // The JSON content type is set only for CloudRecord bodies; other objects are
                    // sent without an explicit Content-Type.
                    request.setHeader("Content-Type", "application/json");
                }
                request.setHeader("Connection", "Keep-Alive");

                if (mCompress)
                {
                    request.setHeader("Content-Encoding", "gzip");
                }

                addAuthHeaders(request, account, authToken, accessToken);
                addLocaleHeader(request);

                if (!isOnline())
                {
                    throw new OfflineException();
                }

                HttpResponse response = sClient.execute(request);
                // The CloudRecord flag tells checkStatus and createResultObject whether the reply
                // is a wrapped JSON string.
                response = checkStatus(target, response, responseClass, requestRecord instanceof CloudRecord, account);

                // An IOException while parsing the body also lands in the retry branch below and
                // causes the whole request to be sent again.
                result = createResultObject(response, responseClass, requestRecord instanceof CloudRecord);
                retry = false;
            }
            catch (ClientProtocolException e)
            {
                Log.e(TAG, "internalPutOrPost: ClientProtocolException calling " + target, e);
                throw new CloudException(e);
            }
            catch (IOException e)
            {
                Log.e(TAG, "internalPutOrPost: IOException calling " + target, e);
                // TODO: some IOException are permanent errors & retrying will not solve them.
                if (++retryAttemptsDone <= retryLimit)
                {
                    continue;
                }
                else
                {
                    throw new CloudException(e);
                }
            }
        }

        return result;
    }

    private static String replaceDates(String jsonStringFromServer)
    {
        synchronized (simpleDateTimeFormat)
        {
            Pattern pattern = Pattern.compile("Date\\([0-9]+\\)");
            Matcher matcher = pattern.matcher(jsonStringFromServer);
            StringBuffer bf = new StringBuffer();
            while (matcher.find())
            {
                String dateStr = matcher.group(); // Date(1326535417000)
                dateStr = dateStr.substring(dateStr.indexOf('(') + 1, dateStr.indexOf(')')); // 1326535417000
                matcher.appendReplacement(bf, simpleDateTimeFormat.format(new Date(Long.parseLong(dateStr))) + " " + dateStr);

            }
            matcher.appendTail(bf);
            return bf.toString();
        }
    }

    /**
     * Reads the whole body with Gson and always closes the content stream, which returns the
     * connection to the pool.
     */
    private Object createResultObject(HttpResponse response, Class<?> resultClass, boolean wrappedResponse) throws IOException
    {
        HttpEntity entity = response.getEntity();
        InputStream input = entity.getContent();

        try
        {
            Object result = null;
            Gson parser = createJsonParser(false);
            try
            {
                // A wrapped reply is a JSON string whose content is itself JSON: the body
                // "\"[1,2]\"" first becomes the text [1,2], which is then parsed into resultClass;
                // with a null resultClass that inner text is returned.
                if (wrappedResponse)
                {
                    String json = parser.fromJson(new InputStreamReader(input), String.class);
                    if (resultClass != null)
                    {
                        result = parser.fromJson(json, resultClass);
                    }
                    else
                    {
                        result = json;
                    }
                }
                else
                {
                    result = parser.fromJson(new InputStreamReader(input), resultClass);
                }
            }
            catch (JsonSyntaxException jse)
            {
                // A syntax error caused by a read failure is rethrown as that IOException so that
                // the caller's retry loop handles it; a real syntax error propagates unchanged.
                Throwable t = jse.getCause();
                if (t != null && t instanceof IOException)
                {
                    throw (IOException) t;
                }
                throw jse;
            }

            return result;
        }
        finally
        {
            // Closing the stream also ends a partial read, which lets the connection be reused;
            // errors while closing are ignored.
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (Exception e)
                {
                    // Do not care
                }
            }
        }
    }

    private String createFinalTarget(String baseaddress, String type, String in)
    {
        StringBuilder b = new StringBuilder(baseaddress);
        if (!baseaddress.endsWith("/"))
        {
            b.append("/");
        }
        // Removes every leading slash, so "//Foo" also becomes "Foo".
        while (in.startsWith("/"))
        {
            in = in.substring(1);
        }
        b.append(type);
        b.append(in);

        // A "?" is added only when this thread has called setURLParameter since the last clear.
        ArrayList<URLParameter> params = mUrlParameters.get();
        if (params != null)
        {
            b.append("?");
            int size = params.size();
            for (int i = 0; i < size; i++)
            {
                URLParameter p = params.get(i);
                if (i > 0)
                {
                    b.append("&");
                }
                b.append(urlEncode(p.name));
                b.append("=");
                b.append(urlEncode(p.value));
            }
        }

        return b.toString();
    }

    private String urlEncode(String in)
    {
        String out = in;
        try
        {
            // Form encoding as done by URLEncoder: a space becomes "+" and "&" becomes "%26", so
            // values cannot break the query string.
            out = URLEncoder.encode(out, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // If UTF-8 were not available, the input would be returned unencoded.
            Log.wtf(TAG, "Invalid character set", e);
        }
        return out;
    }

    private void validateTarget(String target)
    {
        // This is a substring test on the whole URL, so a parameter placed in the target text
        // counts as well as one added through setURLParameter.
        if (target.indexOf("pageSize=") < 0)
        {
            throw new IllegalStateException("URL parameter pageSize is mandatory.");
        }
        if (target.indexOf("page=") < 0)
        {
            throw new IllegalStateException("URL parameter page is mandatory.");
        }
    }

    /**
     * Same session and token choice as the four-argument overload, but with no access token
     * header.
     */
    private void addAuthHeaders(HttpRequest request, IFSAccount account, String authToken)
    {
        synchronized (mSessionLock)
        {
            if (account != null && sessionTable.containsKey(account.getUniqueId()))
            {
                request.addHeader(AUTH_HEADER, SEND_SESSION + sessionTable.get(account.getUniqueId()));
            }
            else if (authToken != null)
            {
                request.addHeader(AUTH_HEADER, SEND_AUTHENTICATE + authToken);
            }
        }

        Context context;
        synchronized (mContextLock)
        {
            context = mContext;
        }

        // Include app authorization information if context is an application
        if (context instanceof ICloudClientApplication)
        {
            ICloudClientApplication app = (ICloudClientApplication) context;
            // Add Software Identifier header (Name, Guid, Platform, Platform Version, App Version)
            request.addHeader(APP_HEADER, app.getAppName() + "^" + app.getAppID() + "^Android^" + app.getOsVersion() + "^" + app.getAppVersion());

            if (appProtocolVersion != null && appProtocolVersion.length() > 0)
            {
                request.addHeader(APP_PROTOCOL_HEADER, appProtocolVersion);
            }
        }
    }

    /**
     * A stored session id takes precedence over the tokens; while a session is known, only
     * "session:<id>" is sent, and the authenticate and access token headers are left out.
     */
    private void addAuthHeaders(HttpRequest request, IFSAccount account, String authToken, String accessToken)
    {
        synchronized (mSessionLock)
        {
            if (account != null && sessionTable.containsKey(account.getUniqueId()))
            {
                request.addHeader(AUTH_HEADER, SEND_SESSION + sessionTable.get(account.getUniqueId()));
            }
            else if (authToken != null)
            {
                request.addHeader(AUTH_HEADER, SEND_AUTHENTICATE + authToken);
                // Concatenating with "" turns a null access token into the text "null" rather than
                // throwing.
                request.addHeader(AUTH_TOKEN_HEADER, "" + accessToken);
            }
        }

        Context context;
        synchronized (mContextLock)
        {
            context = mContext;
        }

        // Include app authorization information if context is an application
        if (context instanceof ICloudClientApplication)
        {
            // App identity is sent only when the application object implements
            // ICloudClientApplication.
            ICloudClientApplication app = (ICloudClientApplication) context;
            // Add Software Identifier header (Name, Guid, Platform, Platform Version, App Version)
            request.addHeader(APP_HEADER, app.getAppName() + "^" + app.getAppID() + "^Android^" + app.getOsVersion() + "^" + app.getAppVersion());

            // The protocol header is left out when the manifest meta-data was missing, because the
            // constructor then set an empty string.
            if (appProtocolVersion != null && appProtocolVersion.length() > 0)
            {
                request.addHeader(APP_PROTOCOL_HEADER, appProtocolVersion);
            }
        }
    }

    /**
     * Turns the request object into the JSON request body when the HTTP client writes the entity.
     */
    private final class CloudRecordProducer implements ContentProducer
    {
        Object record;

        public CloudRecordProducer(Object record)
        {
            if (record == null)
            {
                // A null record is written as an empty JSON object "{}".
                this.record = new Object();
            }
            else
            {
                this.record = record;
            }
        }

        public void writeTo(OutputStream outStream) throws IOException
        {
            final Writer writer;

            // Compression is decided when the body is written, from the static flag at that
            // moment.
            if (mCompress)
            {
                GZIPOutputStream gzos = new GZIPOutputStream(outStream);
                writer = new OutputStreamWriter(gzos, "UTF-8");
            }
            else
            {
                writer = new OutputStreamWriter(outStream, "UTF-8");
            }

            Gson gson = createJsonParser(true);

            gson.toJson(record, writer);
            // Only the writer is flushed; the output stream belongs to the HTTP client, which
            // closes it.
            writer.flush();
        }
    }

    /**
     * Builds "language-COUNTRY"; for example a default locale of en_US outside an
     * ICloudClientApplication gives "en-US", while an app returns its own language code, followed
     * by the device country.
     */
    private void addLocaleHeader(HttpRequest request)
    {
        Context context;
        synchronized (mContextLock)
        {
            context = mContext;
        }
        Locale loc = Locale.getDefault();
        StringBuilder locale = new StringBuilder();
        if (context instanceof ICloudClientApplication)
        {
            ICloudClientApplication theApp = (ICloudClientApplication) context;
            // The language code used when communicating with cloud server.
            locale.append(theApp.getCommsLanguageCode());
        }
        else
        {
            locale.append(loc.getLanguage());
        }
        // The country always comes from the device default locale, even when the language comes
        // from the app.
        String country = loc.getCountry();
        if (!TextUtils.isEmpty(country))
        {
            locale.append("-").append(country);
        }
        // setHeader replaces any earlier value, so calling this twice still leaves a single locale
        // header.
        request.setHeader(LOCALE_HEADER, locale.toString());
    }

    /**
     * Only status 200 returns; every other status throws after draining the body and removing the
     * account's session id, so the next request authenticates with tokens again.
     */
    private HttpResponse checkStatus(String target, HttpResponse response, Class<?> responseClass, boolean wrappedResponse, IFSAccount account) throws UnauthorizedException, CloudException
    {
        int status = response.getStatusLine().getStatusCode();
        switch (status)
        {
            case HttpStatus.SC_OK:
                // The server may hand out a new session id with any successful reply; it is stored
                // only when the request carried an account.
                if (response.containsHeader(AUTH_HEADER) && account != null)
                {
                    synchronized (mSessionLock)
                    {
                        String sessionID = response.getFirstHeader(AUTH_HEADER).getValue();
                        // Strip the session prefix if the cloud includes it in the returned id
                        if (sessionID.contains("session:"))
                        {
                            // Everything up to and including the last "session:" is dropped, so
                            // "session:abc" is stored as "abc".
                            sessionID = sessionID.substring(sessionID.lastIndexOf("session:") + "session:".length());
                        }
                        sessionTable.put(account.getUniqueId(), sessionID);
                    }
                }
                return response;

            // A 401 removes the session id before the body is read, so the refresh retry sends the
            // authenticate header instead of the expired session.
            case HttpStatus.SC_UNAUTHORIZED:
            {
                synchronized (mSessionLock)
                {
                    if (account != null)
                    {
                        sessionTable.remove(account.getUniqueId());
                    }
                }
                if (response.containsHeader(AUTHORIZATION_ERROR_HEADER))
                {
                    String headerText = response.getFirstHeader(AUTHORIZATION_ERROR_HEADER).getValue();
                    if (!TextUtils.isEmpty(headerText))
                    {
                        // The header must have the form "CODE:text"; a value without a colon gives
                        // a single part and is not treated as a timeout.
                        String[] headerParts = headerText.split(":");
                        if (headerParts.length >= 2)
                        {
                            if (ERROR_SESSION_TIMEOUT.equals(headerParts[0]))
                            {
                                release(response);
                                // The timeout exception is a subclass of UnauthorizedException, so
                                // getOrPutOrPostWithRetry still runs its refresh flow for it.
                                throw new SecuritySessionTimeoutException();
                            }
                        }
                    }
                }

                String msg;

                try
                {
                    // Reading the whole body both builds the exception message and drains the
                    // entity, freeing the connection.
                    BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                    StringBuilder sb = new StringBuilder();
                    String tmp;

                    while ((tmp = br.readLine()) != null)
                    {
                        sb.append(tmp).append('\n');
                    }
                    msg = sb.toString();
                }
                catch (IOException e)
                {
                    throw new CloudException("Unexpected cloud response.");
                }

                throw new UnauthorizedException(msg);
            }
            // For 404 the body is drained first and the app-error header is read afterwards;
            // headers stay available after the entity has been consumed.
            case HttpStatus.SC_NOT_FOUND:
            {
                release(response);
                synchronized (mSessionLock)
                {
                    if (account != null)
                    {
                        sessionTable.remove(account.getUniqueId());
                    }
                }

                // Handle cloud app specific errors.
                if (response.containsHeader(CLOUD_APP_ERROR))
                {
                    String headerText = response.getFirstHeader(CLOUD_APP_ERROR).getValue();
                    if (!TextUtils.isEmpty(headerText))
                    {
                        // Only the text before the first and second colon is used:
                        // "ERROR_APP_NOT_FOUND:demo:x" throws AppNotFoundException with the
                        // message "demo".
                        String[] headerParts = headerText.split(":");
                        if (headerParts.length >= 2)
                        {
                            if (ERROR_APP_RESOURCE_NOT_FOUND.equals(headerParts[0]))
                            {
                                throw new AppResourceNotFoundException(headerParts[1]);
                            }
                            else if (ERROR_APP_CONFIG_NOT_FOUND.equals(headerParts[0]))
                            {
                                throw new AppConfigException(headerParts[1]);
                            }
                            else if (ERROR_APP_NOT_FOUND.equals(headerParts[0]))
                            {
                                throw new AppNotFoundException(headerParts[1]);
                            }
                            else if (ERROR_APP_VERSION.equals(headerParts[0]))
                            {
                                throw new AppVersionException(headerParts[1]);
                            }
                        }
                    }
                }
                Context context;
                synchronized (mContextLock)
                {
                    context = mContext;
                }
                // Fallback when there is no recognised app-error header; the message names the
                // full target URL.
                throw new AppResourceNotFoundException(context.getString(R.string.ifscloudclient_resource_not_found, target));
            }
            // Handles every other status, including other 2xx codes such as 204. For example a 500
            // reply with CloudError header "boom" gives the message "Unexpected http status code:
            // 500\nboom".
            default:
            {
                release(response);
                synchronized (mSessionLock)
                {
                    if (account != null)
                    {
                        sessionTable.remove(account.getUniqueId());
                    }
                }

                String cloudErrorHeader = null;
                // The general cloud error header takes precedence; the resource error header is
                // used only when the first is absent.
                if (response.containsHeader(CLOUD_ERROR_HEADER))
                {
                    cloudErrorHeader = response.getFirstHeader(CLOUD_ERROR_HEADER).getValue();
                    Log.d(TAG, cloudErrorHeader);
                }
                else if (response.containsHeader(CLOUD_RESOURCE_ERROR_HEADER))
                {
                    cloudErrorHeader = response.getFirstHeader(CLOUD_RESOURCE_ERROR_HEADER).getValue();
                    Log.d(TAG, cloudErrorHeader);
                }
                throw new CloudException("Unexpected http status code: " + status + (TextUtils.isEmpty(cloudErrorHeader) ? "" : "\n" + cloudErrorHeader));
            }
        }
    }

    /**
     * Reads the rest of an error answer nobody reads, so its connection goes back to the pool.
     */
    private static void release(HttpResponse response)
    {
        try
        {
            if (response.getEntity() != null)
            {
                response.getEntity().consumeContent();
            }
        }
        catch (IOException e)
        {
            // Ignore: the status gives its exception below
        }
    }

    /**
     * Builds the shared client once, or again when forceRefresh is set; disableCompression is the
     * only caller in this class that forces a rebuild.
     */
    private synchronized void createClient(boolean forceRefresh)
    {
        if (sClient == null || forceRefresh)
        {
            HttpParams params = new BasicHttpParams();

            // With Expect: 100-continue turned off, the body is sent right away without waiting
            // for an interim reply from the server.
            HttpProtocolParams.setUseExpectContinue(params, false);

            HttpProtocolParams.setUserAgent(params, USER_AGENT);

            HttpConnectionParams.setConnectionTimeout(params, GENERAL_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, GENERAL_TIMEOUT);
            ConnManagerParams.setTimeout(params, GENERAL_TIMEOUT);
            ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // The thread-safe manager lets concurrent callers share the one static client, within
            // the 10 total and 5 per-route connection limits.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            DefaultHttpClient client = new DefaultHttpClient(cm, params);
            if (mCompress)
            {
                client.addRequestInterceptor(new GzipHttpRequestInterceptor());
            }
            // The response interceptor is always installed, so gzip replies are decoded whether or
            // not request compression is on.
            client.addResponseInterceptor(new GzipHttpResponseInterceptor());
            sClient = client;
        }
    }

    /**
     * Adds Accept-Encoding only when it is missing; the requests built in this class already set
     * it themselves.
     */
    private static final class GzipHttpRequestInterceptor implements HttpRequestInterceptor
    {
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException
        {
            if (!request.containsHeader("Accept-Encoding"))
            {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    }

    /**
     * Replaces the entity with a decompressing wrapper as soon as one Content-Encoding element is
     * gzip, ignoring case; any other encoding leaves the entity as it is.
     */
    private static final class GzipHttpResponseInterceptor implements HttpResponseInterceptor
    {
        public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException
        {
            final HttpEntity entity = response.getEntity();
            final Header contentEncoding = entity.getContentEncoding();
            if (contentEncoding != null)
            {
                final HeaderElement[] codecs = contentEncoding.getElements();
                for (final HeaderElement codec : codecs)
                {
                    if (codec.getName().equalsIgnoreCase("gzip"))
                    {
                        response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Decompresses lazily: each getContent call wraps the underlying stream in a new
     * GZIPInputStream.
     */
    private static class GzipDecompressingEntity extends HttpEntityWrapper
    {

        public GzipDecompressingEntity(final HttpEntity entity)
        {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException
        {

            // the wrapped entity's getContent() decides about repeatability
            final InputStream wrappedin = wrappedEntity.getContent();
            return new GZIPInputStream(wrappedin);
        }

        /**
         * Returning -1 marks the length as unknown, since the header's length is the compressed
         * size.
         */
        @Override
        public long getContentLength()
        {
            // length of ungzipped content is not known
            return -1;
        }

    }

    /**
     * Holds the raw name and value; encoding happens only when createFinalTarget builds the URL.
     */
    private static final class URLParameter
    {
        String name;
        String value;

        URLParameter(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * true is passed when writing request bodies and false when parsing replies; both delegate to
     * GsonParser.
     */
    private static Gson createJsonParser(boolean printValues)
    {
        return GsonParser.createGsonParser(printValues);
    }

    /**
     * Gson fills the fields from reply keys with exactly these names, Status and User.
     */
    private static final class AuthenticationDummy extends CloudResource
    {
        String Status;
        String User;
    }

    /**
     * Thrown by checkStatus for a 401 whose authorization error code is ERROR_SESSION_TIMEOUT.
     */
    private final static class SecuritySessionTimeoutException extends UnauthorizedException
    {

        private static final long serialVersionUID = 2445957028817150991L;
    }

    ///-------REFRESH FLOW-----

    private void getEncryptedAccessToken(String systemId, String cloudAddress, TokenResponse tokens, IFSAccount account, String pubKey)
    {

        // Decodes the RSA public key stored in the account's "pubkey" user data.
        PublicKey key = getKey(pubKey);
        try
        {
            // Encrypt the access token with a fresh AES key, and that key with the RSA public key
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            // 32 random bytes form an AES-256 key and 16 more form the CBC IV.
            byte[] k = random.getSeed(32);
            byte[] iv = random.getSeed(16);

            // kiv is 48 bytes, the key followed by the IV, and is the block encrypted with RSA
            // below.
            byte[] kiv = new byte[k.length + iv.length];
            System.arraycopy(k, 0, kiv, 0, k.length);
            System.arraycopy(iv, 0, kiv, k.length, iv.length);

            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            byte[] pwdBytes = tokens.AccessToken.getBytes("UTF-8");

            SecretKey originalKey = new SecretKeySpec(k, 0, k.length, "AES");

            aes.init(Cipher.ENCRYPT_MODE, originalKey, ivSpec);
            byte[] encryptedAccessToken = aes.doFinal(pwdBytes);
            // Base64 without line breaks, so the value fits into a single header.
            String externalToken = Base64.encodeToString(encryptedAccessToken, Base64.NO_WRAP);

            Cipher rsa = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");

            rsa.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedKeyByte = rsa.doFinal(kiv);
            // The key part has the form systemId + "^^" + base64 of the RSA-encrypted 48 bytes.
            String externalKey = systemId + "^^" + Base64.encodeToString(encryptedKeyByte, Base64.NO_WRAP);

            // Stores the encrypted token and key as account user data; getOrPutOrPostWithRetry
            // reads "AccessToken" and "authtoken" back right after this call.
            AccountManager am = AccountManager.get(mContext);
            am.setUserData(account.getAndroidAccount(), "AccessToken", externalToken);
            am.setUserData(account.getAndroidAccount(), "authtoken", externalKey);
            // Keeps the stored refresh token when the provider returns none.
            if (tokens != null && !TextUtils.isEmpty(tokens.RefreshToken))
            {
                am.setUserData(account.getAndroidAccount(), "RefreshToken", tokens.RefreshToken);
            }
            // The same key is also saved as the account's auth token of type AUTHTOKEN_TYPE.
            am.setAuthToken(account.getAndroidAccount(), AUTHTOKEN_TYPE, externalKey);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Each crypto or encoding failure is only printed; nothing is written, so the old
            // tokens stay in the account.
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (BadPaddingException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Expects base64 of an X.509 SubjectPublicKeyInfo RSA key; any failure, including a null
     * argument, is printed and yields null.
     */
    public static PublicKey getKey(String key)
    {
        try
        {
            byte[] byteKey = Base64.decode(key.getBytes(), Base64.DEFAULT);
            X509EncodedKeySpec x509PublicKey = new X509EncodedKeySpec(byteKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(x509PublicKey);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

}
