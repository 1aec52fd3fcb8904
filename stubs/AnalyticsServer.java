/*
 * Stand-in for the analytics server that AnalyticsUploadWorker posts to
 * (https://analytics-host.example/api/app-analytics), which can't be had here. It runs on its own
 * with the JDK alone, serving HTTPS on 127.0.0.1 with the self-signed certificate that
 * scripts/prepare-android.sh makes:
 *
 *     java stubs/AnalyticsServer.java target/stub-keystore.p12 [port]
 *
 * The JVMs of the tests and of the run reach it by a setting: stubs/hosts maps analytics-host.example
 * to 127.0.0.1 (-Djdk.net.hosts.file) and target/stub-truststore.p12 trusts its certificate. It keeps
 * each install's events in memory, once per event_id, and prints one line a request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AnalyticsServer {
    private static final String BASE_PATH = "/api/app-analytics";
    /** The token that each install first came with. */
    private static final Map<String, String> tokens = new HashMap<>();
    /** Each install's events by event_id. */
    private static final Map<String, Map<String, Object>> events = new HashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(args[0])) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE_PATH + "/events", exchange -> respond(exchange, true));
        server.createContext(BASE_PATH + "/installation/delete", exchange -> respond(exchange, false));
        server.start();
        System.out.println("analytics stand-in listening on https://127.0.0.1:" + port + BASE_PATH);
    }

    private static synchronized void respond(HttpExchange exchange, boolean upload) throws IOException {
        String installId = "";
        int count = 0;
        int status;
        try {
            Map<?, ?> body = (Map<?, ?>) new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).read();
            installId = text(body.get("install_id"));
            String token = text(body.get("install_token"));
            String knownToken = tokens.get(installId);
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (installId.isEmpty() || token.isEmpty()) {
                status = 400;
            } else if (knownToken != null && !knownToken.equals(token)) {
                status = 403;
            } else if (upload) {
                List<?> batch = body.get("events") instanceof List ? (List<?>) body.get("events") : List.of();
                status = batch.isEmpty() || !batch.stream().allMatch(AnalyticsServer::isEvent) ? 400 : 202;
                if (status == 202) {
                    tokens.put(installId, token);
                    Map<String, Object> stored = events.computeIfAbsent(installId, id -> new LinkedHashMap<>());
                    for (Object event : batch) {
                        if (stored.putIfAbsent(text(((Map<?, ?>) event).get("event_id")), event) == null) {
                            count++;
                        }
                    }
                }
            } else if (knownToken == null) {
                status = 404;
            } else {
                tokens.remove(installId);
                Map<String, Object> removed = events.remove(installId);
                count = removed == null ? 0 : removed.size();
                status = 200;
            }
        } catch (RuntimeException malformed) {
            status = 400;
        }
        System.out.println("POST " + exchange.getRequestURI().getPath() + " install_id=" + installId
            + (upload ? " stored=" : " deleted=") + count + " status=" + status);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static boolean isEvent(Object event) {
        return event instanceof Map
            && !text(((Map<?, ?>) event).get("event_id")).isEmpty()
            && !text(((Map<?, ?>) event).get("name")).isEmpty();
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : "";
    }

    /** Reads JSON text into maps, lists, strings, doubles, booleans and nulls. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object read() {
            skipSpace();
            char first = text.charAt(at);
            if (first == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                if (!take('}')) {
                    do {
                        skipSpace();
                        String key = (String) read();
                        expect(':');
                        object.put(key, read());
                    } while (take(','));
                    expect('}');
                }
                return object;
            }
            if (first == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                if (!take(']')) {
                    do {
                        array.add(read());
                    } while (take(','));
                    expect(']');
                }
                return array;
            }
            if (first == '"') {
                StringBuilder string = new StringBuilder();
                for (char c = text.charAt(++at); c != '"'; c = text.charAt(++at)) {
                    if (c == '\\') {
                        c = text.charAt(++at);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else {
                            int escape = "bfnrt".indexOf(c);
                            c = escape < 0 ? c : "\b\f\n\r\t".charAt(escape);
                        }
                    }
                    string.append(c);
                }
                at++;
                return string.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            return Double.valueOf(text.substring(start, at));
        }

        private boolean take(char expected) {
            skipSpace();
            if (at < text.length() && text.charAt(at) == expected) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char expected) {
            if (!take(expected)) {
                throw new IllegalArgumentException("expected " + expected + " at " + at);
            }
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }
    }
}
