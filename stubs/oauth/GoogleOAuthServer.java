/*
 * Stand-in for Google's OAuth 2.0 sign-in server: an HTTP proxy that answers CONNECT, then speaks
 * TLS itself as accounts.google.com and oauth2.googleapis.com. Arguments: PORT KEYSTORE CLIENT_ID:SECRET...
 */
package oauth;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GoogleOAuthServer {
    public static final String KEYSTORE_PASSWORD = "changeit";
    private static final String OUT_OF_BAND = "urn:ietf:wg:oauth:2.0:oob";
    /** Code or token to {grant type or "access", client id, scope}; none expires. */
    private final Map<String, String[]> issued = new ConcurrentHashMap<>();
    private List<String> clients;

    public static void main(String[] args) throws Exception {
        System.out.println("Listening on 127.0.0.1:" + new GoogleOAuthServer().start(Integer.parseInt(args[0]),
                new File(args[1]), List.of(args).subList(2, args.length)));
        Thread.currentThread().join();
    }

    /** Makes a PKCS12 keystore if there is none, serves clients ("id:secret") from a daemon thread; returns the port. */
    public int start(int port, File keystore, List<String> clients) throws Exception {
        this.clients = clients;
        if (!keystore.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-dname", "CN=accounts.google.com", "-ext", "SAN=dns:accounts.google.com,dns:oauth2.googleapis.com",
                    "-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD).inheritIO().start().waitFor();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(KeyStore.getInstance(keystore, KEYSTORE_PASSWORD.toCharArray()), KEYSTORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try (Socket client = listener.accept()) {
                    String connect = readLine(client.getInputStream());
                    readHeaders(client.getInputStream());
                    if (connect.startsWith("CONNECT ")) {
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                        Socket tunnel = tls.getSocketFactory().createSocket(client, null, true);
                        // Serves a single request per tunnel and then closes it, and every reply
                        // carries Connection: close; Google's servers can keep a connection open
                        // for further requests.
                        tunnel.getOutputStream().write(handle(tunnel.getInputStream()).getBytes(UTF_8));
                        tunnel.close();
                    }
                } catch (Exception e) {
                    System.err.println("Stand-in connection failed: " + e);
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return listener.getLocalPort();
    }

    private String handle(InputStream in) throws IOException {
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = readHeaders(in);
        String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), UTF_8);
        URI uri = URI.create(request[1]);
        Map<String, String> query = parameters(request[0].equals("POST") ? body : uri.getRawQuery());
        String clientId = query.getOrDefault("client_id", "");
        switch (request[0] + " " + uri.getPath()) {
            case "GET /o/oauth2/auth":
                // Consent is given at once; the answer is the code.
                String problem = !"code".equals(query.get("response_type")) ? "unsupported_response_type"
                        : clients.stream().noneMatch(client -> client.startsWith(clientId + ":")) ? "invalid_client"
                        : !OUT_OF_BAND.equals(query.get("redirect_uri")) ? "redirect_uri_mismatch" : null;
                return problem != null ? error(400, problem)
                        : reply("200 OK", issue("authorization_code", clientId, query.getOrDefault("scope", "")));
            case "POST /token":
                if (!clients.contains(clientId + ":" + query.get("client_secret"))) {
                    return error(401, "invalid_client");
                }
                boolean byCode = "authorization_code".equals(query.get("grant_type"));
                String presented = query.getOrDefault(byCode ? "code" : "refresh_token", "");
                String[] grant = issued.get(presented);
                if (grant == null || !grant[0].equals(query.get("grant_type")) || !grant[1].equals(clientId)
                        || byCode && !(OUT_OF_BAND.equals(query.get("redirect_uri")) && issued.remove(presented, grant))) {
                    return error(400, "invalid_grant");
                }
                String refresh = byCode ? ",\"refresh_token\":\"" + issue("refresh_token", clientId, grant[2]) + "\"" : "";
                // expires_in is always 3600, yet nothing issued here ever expires, whereas
                // Google's access tokens stop working once that lifetime is over.
                return reply("200 OK", String.format("{\"access_token\":\"%s\"%s,\"token_type\":\"Bearer\",\"expires_in\":3600}",
                        issue("access", clientId, grant[2]), refresh));
            case "GET /tokeninfo":
                String[] access = issued.get(headers.getOrDefault("authorization", "").replaceFirst("^Bearer ", ""));
                return access == null || !access[0].equals("access") ? error(401, "invalid_token") : reply("200 OK",
                        String.format("{\"aud\":\"%s\",\"scope\":\"%s\",\"expires_in\":3600}", access[1], access[2]));
            default:
                return error(404, "not_found");
        }
    }

    private String issue(String kind, String clientId, String scope) {
        String token = UUID.randomUUID().toString();
        issued.put(token, new String[] {kind, clientId, scope});
        return token;
    }

    private static String error(int status, String name) {
        return reply(status + " " + name, "{\"error\":\"" + name + "\"}");
    }

    /** An error's reason phrase is its OAuth name, shown by clients that drop the body. */
    private static String reply(String status, String body) {
        return String.format("HTTP/1.1 %s\r\nContent-Type: %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n%s",
                status, body.startsWith("{") ? "application/json" : "text/plain", body.getBytes(UTF_8).length, body);
    }

    private static Map<String, String> parameters(String encoded) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : String.valueOf(encoded).split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.put(URLDecoder.decode(nameValue[0], UTF_8),
                    URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", UTF_8));
        }
        return parameters;
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            headers.put(line.split(":")[0].toLowerCase(), line.split(": *", 2)[1]);
        }
        return headers;
    }

    /** Reads a line byte by byte, so that nothing after it is taken from the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            line.append((char) b);
        }
        return line.toString().trim();
    }
}
