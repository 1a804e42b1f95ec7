/*
 * Robolectric tests of ResourceProxy against one StubCloud shared by the whole class, loaded once
 * with acme/alice, three Notes records and a three-byte Logo. Before each test alice signs in
 * through SignInScreen and her unique id is handed to AccountHelper.processAccountSelectionResult
 * as if a calling app had picked her, so proxies act on her as the current account. The tests
 * cover paged reads and writes, calls that need no token, reuse of the cloud's session, one token
 * refresh on expiry, the EXPIRED flag and the mapping of HTTP errors to exact exception types.
 * Because the cloud is shared, request counters are compared as differences taken within a test.
 */
package com.draterio.apputils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;

import com.draterio.accountmanager10.SignInScreen;
import com.draterio.stubs.AndroidHost;
import com.draterio.stubs.StubCloud;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class ResourceProxyTest {

    /** What a calling app declares: its record, a query for the resources path and its proxy. */
    static final class Note extends CloudResource { String id; String text; }
    /**
     * Query record with a default text field, passed to the two-argument get.
     */
    static final class NoteQuery extends CloudRecord { String text = "any"; }
    static final class Customer extends CloudResource { String shortName; String certificate; }

    /**
     * page sets both paging URL parameters before each get, with zero-based pages: with size 2,
     * page 1 of the three notes holds only "three".
     */
    static final class NoteProxy extends ResourceProxy<Note> {
        NoteProxy(Context context) { super(context, new Note()); }

        Note[] page(String source, int size, int page) throws CloudException {
            setURLParameter("pageSize", Integer.toString(size));
            setURLParameter("page", Integer.toString(page));
            return get(source);
        }
    }

    private static final String TYPE = IFSAccount.AUTHTOKEN_TYPE;
    /**
     * Customer resource path, read without authentication.
     */
    private static final String CUSTOMERS = "Ifs.Cloud.BaseResources.CustomerResource";
    private static StubCloud cloud;
    private Context app;
    private AccountManager am;
    private Account account;

    @BeforeClass
    public static void startCloud() {
        cloud = StubCloud.start();
        cloud.addCustomer("acme");
        cloud.addUser("acme", "alice", "secret");
        cloud.putRecords("Notes", "[{\"id\":\"1\",\"text\":\"one\"},{\"id\":\"2\",\"text\":\"two\"},{\"id\":\"3\",\"text\":\"three\"}]");
        cloud.putBinary("Logo", new byte[] {7, 0, 42});
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /** Alice signs in with the account manager app; the calling app selects her account. */
    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        am = AccountManager.get(app);
        Activity screen = SignInScreen.addAccount(cloud, "acme", "alice").get();
        account = am.getAccountsByType(IFSAccount.ACCOUNT_TYPE)[0];
        // The selection result carries a list of unique ids, here just alice's.
        ArrayList<String> ids = new ArrayList<>(List.of(am.getUserData(account, "unique_id")));
        AccountHelper.processAccountSelectionResult(screen,
                new Intent().putStringArrayListExtra(AccountHelper.RESPONSE_EXTRA_ACCOUNT_GUID_LIST, ids));
    }

    @Test
    public void readsAndWritesTheCurrentAccountsData() throws Exception {
        // Fetches a token first, so Android holds one for the proxy's authenticated calls.
        AndroidHost.getAuthToken(account, TYPE);
        NoteProxy proxy = new NoteProxy(app);

        Note[] page = proxy.page("Notes", 2, 1);
        assertEquals(1, page.length);
        assertEquals("three", page[0].text);

        Note draft = new Note();
        draft.id = "9";
        draft.text = "draft";
        // put answers with the stored records, and the draft can then be read back by paging
        // "Drafts".
        assertEquals("draft", proxy.put("Drafts", draft)[0].text);
        assertEquals("9", proxy.page("Drafts", 10, 0)[0].id);

        // Counter taken before the query, so the +1 below shows the query form of get makes
        // exactly one request.
        int wrapped = cloud.requests("/Downlink.svc/resources/Notes");
        proxy.setURLParameter("pageSize", "2");
        proxy.setURLParameter("page", "0");
        Note[] queried = proxy.get("Notes", new NoteQuery());
        assertEquals(wrapped + 1, cloud.requests("/Downlink.svc/resources/Notes"));
        // Page 0 of size 2 holds "one" and "two".
        assertEquals("two", queried[1].text);

        // The binary content comes back byte for byte, zero included.
        assertArrayEquals(new byte[] {7, 0, 42}, proxy.binaryGet("Logo").getContent().readAllBytes());
    }

    /** Android holds no token for the account: only calls that need none get through. */
    @Test
    public void checksCredentialsAndReadsWithoutAToken() throws Exception {
        // The empty braces make an anonymous subclass typed for Customer.
        ResourceProxy<Customer> customers = new ResourceProxy<Customer>(app, new Customer()) {};
        Customer query = new Customer();
        query.shortName = "acme";
        IFSAccount current = AccountHelper.getCurrentAccount(app);
        Customer[][] found = new Customer[3][];
        // Each pass uses one no-auth form: path only, with the current account, then with the
        // cloud's base URL.
        for (int form = 0; form < 3; form++) {
            customers.setURLParameter("pageSize", "1");
            customers.setURLParameter("page", "0");
            found[form] = form == 0 ? customers.getNoAuthentication(CUSTOMERS, query)
                    : form == 1 ? customers.getNoAuthentication(current, CUSTOMERS, query)
                    : customers.getNoAuthentication(cloud.baseUrl(), CUSTOMERS, query);
            assertEquals("acme", found[form][0].shortName);
        }
        // failNext makes only the next request answer 401 with this header, so the following
        // no-auth read throws UnauthorizedException.
        cloud.failNext(401, "X-IFSCloud-CloudError", "Signed out");
        customers.setURLParameter("pageSize", "1");
        customers.setURLParameter("page", "0");
        assertFails(UnauthorizedException.class, () -> customers.getNoAuthentication(CUSTOMERS, query));

        // The customer's certificate is Base64 X.509, and its public key seals the password below.
        PublicKey key = CertificateFactory.getInstance("X509").generateCertificate(new ByteArrayInputStream(
                Base64.decode(found[0][0].certificate, Base64.DEFAULT))).getPublicKey();
        customers.checkCredentials(cloud.baseUrl(), passwordToken(key, "secret"));
        assertFails(UnauthorizedException.class, () -> customers.checkCredentials(cloud.baseUrl(), passwordToken(key, "wrong")));
        // The OpenID check answers with the user name.
        assertEquals("alice", customers.checkCredentialsOpenId(cloud.baseUrl(),
                am.getUserData(account, "authtoken"), am.getUserData(account, "AccessToken")));

        // No token was fetched in this test, so the authenticated read fails and the account is
        // flagged expired.
        assertFails(UnauthorizedException.class, () -> new NoteProxy(app).page("Notes", 1, 0));
        assertEquals("TRUE", am.getUserData(account, IFSAccount.EXPIRED));
    }

    @Test
    public void sendsTheCloudsSessionInsteadOfTheToken() throws Exception {
        AndroidHost.getAuthToken(account, TYPE);
        NoteProxy proxy = new NoteProxy(app);
        proxy.page("Notes", 1, 0);
        am.setAuthToken(account, TYPE, "acme^^AAAA"); // the cloud refuses it, so a resend would refresh
        // Identity provider requests before the resend; an unchanged count shows the call went
        // through on the session without a refresh.
        int refreshes = cloud.requests("/idp/");

        assertEquals("one", proxy.page("Notes", 1, 0)[0].text);
        assertEquals(refreshes, cloud.requests("/idp/"));
    }

    @Test
    public void refreshesExpiredTokensOnceAndFlagsTheAccountWhenRefreshFails() throws Exception {
        AndroidHost.getAuthToken(account, TYPE);
        NoteProxy proxy = new NoteProxy(app);
        String accessToken = am.getUserData(account, "AccessToken");
        String authToken = am.getUserData(account, "authtoken");
        // Token endpoint count, used to show exactly one refresh.
        int refreshes = cloud.requests("/idp/acme/token");

        cloud.expireAccessTokens();
        // After expiry the read still succeeds: one token request, new access token and authtoken,
        // and Android's cached token matches the stored authtoken.
        assertEquals("one", proxy.page("Notes", 1, 0)[0].text);
        assertEquals(refreshes + 1, cloud.requests("/idp/acme/token"));
        assertNotEquals(accessToken, am.getUserData(account, "AccessToken"));
        assertNotEquals(authToken, am.getUserData(account, "authtoken"));
        assertEquals(am.getUserData(account, "authtoken"), am.peekAuthToken(account, TYPE));

        cloud.expireAccessTokens();
        cloud.revokeRefreshTokens();
        // With the refresh token revoked too, the call throws a plain CloudException and the
        // account is flagged "TRUE".
        assertFails(CloudException.class, () -> proxy.page("Notes", 1, 0));
        assertEquals("TRUE", am.getUserData(account, IFSAccount.EXPIRED));
    }

    @Test
    public void mapsCloudErrorsToExceptions() throws Exception {
        AndroidHost.getAuthToken(account, TYPE);
        NoteProxy proxy = new NoteProxy(app);
        // A 404 for an unknown resource gives AppResourceNotFoundException, whose message is the
        // resource name.
        assertEquals("Missing", assertFails(AppResourceNotFoundException.class, () -> proxy.page("Missing", 1, 0)).getMessage());

        String[] codes = {"ERROR_APP_CONFIG_NOT_FOUND", "ERROR_APP_NOT_FOUND", "ERROR_APP_VERSION"};
        List<Class<? extends CloudException>> types = List.of(AppConfigException.class, AppNotFoundException.class, AppVersionException.class);
        for (int i = 0; i < codes.length; i++) {
            // The header value is "code:detail"; codes and types match by index, and the message
            // is the text after the colon.
            cloud.failNext(404, "X-IFSCloud-AppError", codes[i] + ":detail");
            assertEquals("detail", assertFails(types.get(i), () -> proxy.page("Notes", 1, 0)).getMessage());
        }
        cloud.failNext(503, "X-IFSCloud-CloudError", "Down for maintenance");
        // Other statuses give a CloudException with the status and the cloud's error text on
        // separate lines.
        assertEquals("Unexpected http status code: 503\nDown for maintenance",
                assertFails(CloudException.class, () -> proxy.page("Notes", 1, 0)).getMessage());
        for (int i = 0; i < 5; i++) { // a timed-out session is refreshed and the call resent
            cloud.failNext(401, "X-IFSCloud-AuthorizationError", "ERROR_SESSION_TIMEOUT:idle");
            assertEquals("one", new NoteProxy(app).page("Notes", 1, 0)[0].text);
        }
        assertEquals("one", proxy.page("Notes", 1, 0)[0].text); // the ten error answers freed their connections

        // A plain get right after page calls, with no page parameters set again, throws
        // IllegalStateException.
        assertFails(IllegalStateException.class, () -> proxy.get("Notes"));

        // With no active network the call fails with OfflineException.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFails(OfflineException.class, () -> proxy.page("Notes", 1, 0));
    }

    /** The password form NetworkUtilities.authenticate builds: Base64("system^user^" + Base64(RSA-OAEP(password))). */
    private static String passwordToken(PublicKey key, String password) throws Exception {
        // OAEP padding with SHA-1 and MGF1; NO_WRAP keeps each Base64 string on one line, so the
        // joined token has no line breaks.
        Cipher rsa = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        String sealed = Base64.encodeToString(rsa.doFinal(password.getBytes(UTF_8)), Base64.NO_WRAP);
        return Base64.encodeToString(("acme^alice^" + sealed).getBytes(UTF_8), Base64.NO_WRAP);
    }

    /** Exactly this exception type, not a subclass. */
    private static <T extends Throwable> T assertFails(Class<T> type, ThrowingRunnable call) {
        // Catches any Throwable, then compares classes exactly, so a subclass of the expected type
        // fails.
        Throwable thrown = assertThrows(Throwable.class, call);
        assertEquals(type, thrown.getClass());
        return type.cast(thrown);
    }
}
