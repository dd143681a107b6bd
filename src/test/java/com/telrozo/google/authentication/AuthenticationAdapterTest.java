package com.telrozo.google.authentication;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.JsonObjectParser;
import oauth.GoogleOAuthServer;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class AuthenticationAdapterTest {
    private static final List<String> SCOPE = List.of("email");
    /**
     * Chosen by the system because start is given 0; set once in startStandIn and shared by every
     * adapter the tests build.
     */
    private static int proxyPort;
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startStandIn() throws Exception {
        proxyPort = new GoogleOAuthServer().start(0, new File("target/stand-in.p12"), List.of("id:secret"));
        // Set after start, so the keystore file already exists; the default SSL context reads
        // these properties when it is first created, so they take effect only if no HTTPS
        // connection was made earlier in the JVM.
        System.setProperty("javax.net.ssl.trustStore", "target/stand-in.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", GoogleOAuthServer.KEYSTORE_PASSWORD);
    }

    private AuthenticationAdapter adapter(File store, String code) throws Exception {
        return new AuthenticationAdapter.Builder("id", "secret").setTokenStoreFile(store).setAuthorizationCode(code)
                .setAppToAuthenticate("the test app").setProxyHost("127.0.0.1").setProxyPort(proxyPort).build();
    }

    /** The first run, then the printed URL opened as the user would; returns the code. */
    private String authorize(File store) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard error is swapped so the printed URL can be read, and the finally block restores
        // it even when the assertion fails.
        System.setErr(new PrintStream(printed, true));
        try {
            // With an empty store and no code, processRefreshToken must print the URL and throw
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> adapter(store, null).processRefreshToken(SCOPE));
        } finally {
            System.setErr(err);
        }
        // line[0] is the message and line[1] the URL, so the message must contain no other ": ".
        String[] line = printed.toString().trim().split(": ");
        assertTrue(line[0], line[0].endsWith("authorize the test app"));
        GenericUrl url = new GenericUrl(line[1]);
        assertEquals(List.of("id", "urn:ietf:wg:oauth:2.0:oob", SCOPE.get(0)),
                List.of(url.getFirst("client_id"), url.getFirst("redirect_uri"), url.getFirst("scope")));
        return adapter(store, null).getHttpTransport().createRequestFactory().buildGetRequest(url).execute()
                .parseAsString();
    }

    /**
     * Any RuntimeException from build is accepted; only its message is compared.
     */
    private static String refusal(AuthenticationAdapter.Builder builder) {
        return assertThrows(RuntimeException.class, builder::build).getMessage();
    }

    @Test
    public void builderRefusesMissingSettings() {
        File store = new File("unused");
        assertEquals("The token store file has not been specified.", refusal(new AuthenticationAdapter.Builder("id", "s")));
        // Each remaining case sets the token store, so that only the named setting is missing; an
        // empty string counts as not specified.
        assertEquals("The client id has not been specified.", refusal(new AuthenticationAdapter.Builder("", "s")
                .setTokenStoreFile(store)));
        assertEquals("The client secret has not been specified.", refusal(new AuthenticationAdapter.Builder("id", "")
                .setTokenStoreFile(store)));
    }

    @Test
    public void firstRunPrintsUrlThatGivesCode() throws Exception {
        assertTrue(authorize(folder.newFile()).length() > 20);
    }

    @Test
    public void codeGivesCredentialAndStoresRefreshToken() throws Exception {
        File store = folder.newFile();
        AuthenticationAdapter adapter = adapter(store, authorize(store));
        Credential credential = adapter.processRefreshToken(SCOPE);
        Map<?, ?> info = adapter.getHttpTransport().createRequestFactory(credential)
                .buildGetRequest(new GenericUrl("https://oauth2.googleapis.com/tokeninfo"))
                .setParser(new JsonObjectParser(adapter.getJsonFactory())).execute().parseAs(Map.class);
        // aud must be the client id and scope the requested scope, proving the access token was
        // issued for them.
        assertEquals(List.of("id", SCOPE.get(0)), List.of(info.get("aud"), info.get("scope")));
        // The store is expected to hold a line of the form refreshtoken=<token>.
        assertTrue(Files.readAllLines(store.toPath()).contains("refreshtoken=" + credential.getRefreshToken()));
    }

    @Test
    public void laterRunRefreshesFromStoreNotFromSpentCode() throws Exception {
        File store = folder.newFile();
        String code = authorize(store);
        Credential first = adapter(store, code).processRefreshToken(SCOPE);
        Credential later = adapter(store, code).processRefreshToken(SCOPE);
        assertNotNull(later.getAccessToken());
        assertNotEquals(first.getAccessToken(), later.getAccessToken());
    }

    @Test
    public void oauthErrorsReachTheCaller() throws Exception {
        String code = authorize(folder.newFile());
        // Spends the code with a separate store, so the first adapter in the loop presents a spent
        // code.
        adapter(folder.newFile(), code).processRefreshToken(SCOPE);
        File unknown = Files.writeString(folder.newFile().toPath(), "refreshtoken=never-issued").toFile();
        for (AuthenticationAdapter adapter : List.of(adapter(folder.newFile(), code), adapter(unknown, null))) {
            assertEquals("invalid_grant", assertThrows(TokenResponseException.class,
                    () -> adapter.processRefreshToken(SCOPE)).getDetails().getError());
        }
    }
}
