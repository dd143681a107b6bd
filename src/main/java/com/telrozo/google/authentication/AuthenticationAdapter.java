/*
 * Obtains OAuth 2.0 credentials for Google APIs through an installed-app flow that keeps the
 * refresh token in a local properties file. The constructor validates the Builder, chooses a
 * proxied or default HTTP transport, builds client secrets from the id and secret, and loads any
 * stored refresh token. processRefreshToken then picks one of three paths: print an authorization
 * URL and fail, exchange an authorization code and save the refresh token, or refresh an access
 * token from the stored one. The transport and JSON factory are exposed so callers can build API
 * clients on the same stack.
 */
package com.telrozo.google.authentication;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

public class AuthenticationAdapter {
    /**
     * The same redirect URI is used when building the authorization URL and when exchanging the
     * code, since the token endpoint expects the two to match.
     */
    private static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
    private static final String CLIENT_SECRET_TEMPLATE = "{\"web\": {"
            + "\"client_id\": \"%s\","
            + "\"client_secret\": \"%s\","
            + "\"auth_uri\": \"https://accounts.google.com/o/oauth2/auth\","
            + "\"token_uri\": \"https://accounts.google.com/o/oauth2/token\""
            + "}}";
    /**
     * Key under which the refresh token is read from and written to the token store file.
     */
    private static final String REFRESH_TOKEN = "refreshtoken";
    private final File tokenStoreFile;
    private final HttpTransport httpTransport;
    private final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    private final GoogleClientSecrets clientSecrets;
    private final String authorizationCode;
    private final String appToAuthenticate;
    /**
     * Set only in the constructor, from the token file; it stays null when the file is absent or
     * lacks the key, and that null steers processRefreshToken.
     */
    private String refreshToken;

    public AuthenticationAdapter(Builder builder) throws IOException, GeneralSecurityException {
        Preconditions.checkNotNull(builder.tokenStoreFile, "The token store file has not been specified.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(builder.clientId), "The client id has not been specified.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(builder.clientSecret),
                "The client secret has not been specified.");

        this.tokenStoreFile = builder.tokenStoreFile;
        this.authorizationCode = builder.authorizationCode;
        // Both proxy settings are needed: a host with the default port 0, or a port without a
        // host, falls back to the default trusted transport.
        if (builder.proxyHost != null && builder.proxyPort > 0) {
            this.httpTransport = new NetHttpTransport.Builder().setProxy(new Proxy(Proxy.Type.HTTP,
                    InetSocketAddress.createUnresolved(builder.proxyHost, builder.proxyPort))).build();
        } else {
            this.httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        }
        this.appToAuthenticate = builder.appToAuthenticate;
        // The id and secret are formatted into an in-memory client-secrets JSON, so no secrets
        // file is read from disk.
        this.clientSecrets = GoogleClientSecrets.load(new JacksonFactory(), new InputStreamReader(
                new ByteArrayInputStream(
                        String.format(CLIENT_SECRET_TEMPLATE, builder.clientId, builder.clientSecret).getBytes()))
        );
        initializeRefreshToken(tokenStoreFile);
    }

    private void initializeRefreshToken(File tokenStoreFile) throws IOException {
        // A missing file is not an error; the adapter then relies on the authorization code or the
        // printed URL.
        if (tokenStoreFile.exists()) {
            Properties properties = new Properties();
            try (FileInputStream inputStream = new FileInputStream(tokenStoreFile)) {
                properties.load(inputStream);
                this.refreshToken = (String) properties.get(REFRESH_TOKEN);
            }
        }
    }

    /**
     * With no stored refresh token and no code the call ends in IllegalStateException; with only a
     * code it exchanges and stores; with a stored token it refreshes, ignoring any code.
     */
    public Credential processRefreshToken(List<String> scope) throws IOException {
        if (this.refreshToken == null && this.authorizationCode == null) {
            redirectToAuthorizationUrl(scope);
            return null;
        } else if (this.refreshToken == null) {
            return fetchRefreshTokenAndStore(scope);
        } else {
            return refreshToken();
        }
    }

    private Credential refreshToken() throws IOException {
        // The credential holds only the refresh token, so refreshToken() must run before the
        // credential carries an access token.
        Credential credential = new GoogleCredential.Builder().setTransport(httpTransport)
                .setJsonFactory(jsonFactory)
                .setClientSecrets(clientSecrets)
                .build()
                .setFromTokenResponse(new TokenResponse().setRefreshToken(this.refreshToken));
        credential.refreshToken();
        return credential;
    }

    private Credential fetchRefreshTokenAndStore(List<String> scope) throws IOException {
        GoogleAuthorizationCodeFlow codeFlow = new GoogleAuthorizationCodeFlow.Builder(
                httpTransport, jsonFactory, clientSecrets, scope)
                .setAccessType("offline").setApprovalPrompt("force").build();
        GoogleTokenResponse response = codeFlow.newTokenRequest(authorizationCode)
                .setRedirectUri(REDIRECT_URI).execute();
        // With a null user id the credential is created from the response; this.refreshToken is
        // not updated, so later calls on the same instance exchange the code again.
        Credential credential = codeFlow.createAndStoreCredential(response, null);
        Properties storeProperties = new Properties();
        // Properties rejects null values, so a response without a refresh token throws
        // NullPointerException here before the file is touched.
        storeProperties.setProperty(REFRESH_TOKEN, credential.getRefreshToken());
        // Opening the stream truncates the file, replacing any earlier contents with the single
        // refresh-token entry.
        try (FileOutputStream outputStream = new FileOutputStream(tokenStoreFile)) {
            storeProperties.store(outputStream, String.format("Updated on %tc", Calendar.getInstance()));
        }
        return credential;
    }

    private void redirectToAuthorizationUrl(List<String> scope) {
        GoogleAuthorizationCodeRequestUrl url = new GoogleAuthorizationCodeRequestUrl(clientSecrets, REDIRECT_URI, scope);
        // The state parameter is set to an empty string before the URL is built.
        String authorizeUrl = url.setState("").build();
        System.err.printf("Paste this URL into a web browser to authorize %s: %s%n", appToAuthenticate, authorizeUrl);
        // Throwing stops the caller, which must rerun with the code obtained from that URL.
        throw new IllegalStateException("Authorization Code error");
    }

    public HttpTransport getHttpTransport() {
        return httpTransport;
    }

    public JsonFactory getJsonFactory() {
        return jsonFactory;
    }

    public static class Builder {
        private final String clientId;
        private File tokenStoreFile;
        private String clientSecret;
        private String authorizationCode;
        /**
         * Default name shown in the authorization prompt when setAppToAuthenticate is not called.
         */
        private String appToAuthenticate = "your application";
        private String proxyHost;
        /**
         * Left at 0 unless set, which keeps the proxy off.
         */
        private int proxyPort;

        public Builder(String clientId, String clientSecret) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }

        public Builder setAuthorizationCode(String authorizationCode) {
            this.authorizationCode = authorizationCode;
            return this;
        }

        public Builder setTokenStoreFile(File tokenStoreFile) {
            this.tokenStoreFile = tokenStoreFile;
            return this;
        }

        public Builder setAppToAuthenticate(String appToAuthenticate) {
            this.appToAuthenticate = appToAuthenticate;
            return this;
        }

        public Builder setProxyHost(String proxyHost) {
            this.proxyHost = proxyHost;
            return this;
        }

        public Builder setProxyPort(int proxyPort) {
            this.proxyPort = proxyPort;
            return this;
        }

        public AuthenticationAdapter build() throws GeneralSecurityException, IOException {
            return new AuthenticationAdapter(this);
        }
    }
}
