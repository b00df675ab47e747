// Stand-in for the remote login API (a sign-in service that is not here): answers the app's login post
// on localhost with the account and server list of the PIN, from a data file.
// Run: java -cp target/classes loginserver.LoginServer [port] [data file]
package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginServer {
    private static final String CONFIG = "client\ndev tun\nproto udp\nremote remoteIP\nauth-user-pass\n";
    private static final String[] KEYS = {"type", "ip", "bundleName", "ipName", "note", "typeTxt", "priority"};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, args.length > 1 ? args[1] : "stubs/loginserver/accounts.txt");
        System.out.println("Login server stand-in on http://localhost:" + port + "/login");
    }

    public static HttpServer start(int port, String dataFile) throws IOException {
        List<String> data = Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/login", exchange -> answer(exchange, data));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String> data) throws IOException {
        String pin = form(exchange.getRequestBody()).getOrDefault("username", "");
        String[] account = null;
        StringBuilder servers = new StringBuilder();
        for (String line : data) {
            String[] f = line.split("\\|");
            if (f.length < 2 || !f[1].equals(pin)) {
                continue;
            }
            if (f[0].equals("account")) {
                account = f;
            } else if (f[0].equals("server")) {
                String config = Base64.getEncoder().encodeToString(CONFIG.getBytes(StandardCharsets.UTF_8));
                servers.append(servers.length() == 0 ? "{" : ",{").append("\"config\":").append(quote(config));
                for (int i = 0; i < KEYS.length; i++) {
                    if (i + 2 < f.length && !f[i + 2].isEmpty()) { // an empty field is left out of the entry
                        servers.append(",\"").append(KEYS[i]).append("\":")
                                .append(i == 0 ? String.valueOf(Integer.parseInt(f[2])) : quote(f[i + 2]));
                    }
                }
                servers.append('}');
            }
        }
        String body;
        long days = account == null ? 0 : ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(account[2]));
        if (account == null) {
            body = "{\"response_code\":\"0\",\"message\":\"Unknown PIN\"}";
        } else if (days < 0) {
            body = "{\"response_code\":\"0\",\"message\":\"Your account expired on " + account[2] + "\"}";
        } else {
            body = "{\"response_code\":\"1\",\"server_ip\":" + quote(account[3]) + ",\"server_ip_du\":" + quote(account[4])
                    + ",\"expire_in_days\":\"" + days + "\",\"validity_date\":" + quote(account[2])
                    + ",\"ip_bundle\":[" + servers + "]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(buffer.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
