/*
 * A stand-in for the deposit backend, which can't be had here: answers the deposit watch's
 * GET /deposits?recipient=… on 127.0.0.1 with the asked recipient's rows as JSON. The rows file is
 * read again on each request, one row a line: id, recipient, status and amount, tab-separated.
 * Run: java stubs/DepositBackend.java <port> <rows file>
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;

public class DepositBackend {
    public static void main(String[] args) throws Exception {
        Path rows = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/deposits", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String recipient = query == null || !query.startsWith("recipient=") ? ""
                : URLDecoder.decode(query.substring("recipient=".length()), StandardCharsets.UTF_8);
            StringJoiner json = new StringJoiner(",", "[", "]");
            for (String line : Files.readAllLines(rows)) {
                String[] f = line.split("\t");
                if (f.length < 4 || !f[1].equals(recipient)) continue;
                json.add(String.format("{\"id\":%s,\"recipient\":%s,\"status\":%s,\"amount\":%s}",
                    quote(f[0]), quote(f[1]), quote(f[2]), quote(f[3])));
            }
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Deposit backend stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
