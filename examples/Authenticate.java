/*
 * The library's example: gets a credential, then asks tokeninfo about it.
 * Arguments: CLIENT_ID SECRET STORE_FILE PROXY_HOST PROXY_PORT SCOPE [CODE]
 */
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.JsonObjectParser;
import com.telrozo.google.authentication.AuthenticationAdapter;

import java.io.File;
import java.util.List;
import java.util.Map;

public class Authenticate {
    public static void main(String[] args) throws Exception {
        // The seventh argument, when present, is an authorization code from an earlier run;
        // without it the builder receives null. The proxy port must parse as an int, or parseInt
        // throws NumberFormatException before anything is built.
        AuthenticationAdapter adapter = new AuthenticationAdapter.Builder(args[0], args[1])
                .setTokenStoreFile(new File(args[2])).setProxyHost(args[3]).setProxyPort(Integer.parseInt(args[4]))
                .setAuthorizationCode(args.length > 6 ? args[6] : null).setAppToAuthenticate("the example").build();
        // The sixth argument holds scopes separated by spaces: "email profile" becomes the list
        // [email, profile].
        Credential credential = adapter.processRefreshToken(List.of(args[5].split(" ")));
        System.out.println("Access token: " + credential.getAccessToken());
        // A Credential is an HttpRequestInitializer that adds its access token to each request, so
        // tokeninfo reports on that token; the JSON answer is parsed into a Map and printed.
        System.out.println("Token info: " + adapter.getHttpTransport().createRequestFactory(credential)
                .buildGetRequest(new GenericUrl("https://oauth2.googleapis.com/tokeninfo"))
                .setParser(new JsonObjectParser(adapter.getJsonFactory())).execute().parseAs(Map.class));
    }
}
