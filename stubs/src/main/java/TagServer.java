/*
 * Stand-in for the tag reader's resolution server (not a device API; plain Java, runs outside the emulator).
 * Usage: java -cp stubs/target/stubs.jar TagServer PORT TABLEFILE
 * Listens on the loopback address only. The table file has one line per encoded tag: "CODE TYPE TARGET", TYPE one of
 * url (TARGET: the address), sms ("NUMBER|TEXT"), tel (the number) or vcard ("NAME|MOBILE|HOME|E-MAIL"); lines
 * starting with # are comments. The file is read at each request.
 * GET /uuid answers <uuid>ID</uuid>, a new ID each time.
 * GET /resolve?code=CODE&... answers the tag: url: 302 with Location; sms: "sms:NUMBER?body=TEXT&uuid=..."; tel:
 * "tel:NUMBER"; vcard: a vCard; a code not in the table: 404.
 * GET /useragent echoes the request's User-Agent.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TagServer implements HttpHandler {
    private final File table;

    public TagServer(File table) {
        this.table = table;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = ContentServer.start(Integer.parseInt(args[0]), new TagServer(new File(args[1])));
        System.out.println("TagServer on http://127.0.0.1:" + server.getAddress().getPort() + "/ with " + args[1]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        System.out.println("TagServer: " + exchange.getRequestURI());
        if (path.equals("/uuid")) {
            answer(exchange, 200, "<uuid>" + UUID.randomUUID() + "</uuid>");
        } else if (path.equals("/useragent")) {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            answer(exchange, 200, "User-Agent: " + agent);
        } else if (path.equals("/resolve")) {
            String[] tag = find(query.get("code"));
            if (tag == null) {
                answer(exchange, 404, "unknown tag " + query.get("code"));
            } else if (tag[1].equals("url")) {
                exchange.getResponseHeaders().set("Location", tag[2]);
                answer(exchange, 302, "");
            } else if (tag[1].equals("sms")) {
                String[] sms = tag[2].split("\\|", 2);
                answer(exchange, 200, "sms:" + sms[0] + "?body=" + sms[1] + "&uuid=" + query.get("uuid"));
            } else if (tag[1].equals("tel")) {
                answer(exchange, 200, "tel:" + tag[2]);
            } else {
                String[] card = (tag[2] + "|||").split("\\|");
                String[] name = card[0].split(" ", 2);
                answer(exchange, 200, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + (name.length > 1 ? name[1] + ";" : "") + name[0]
                        + "\r\nFN:" + card[0] + "\r\nTEL;CELL:" + card[1] + "\r\nTEL;HOME:" + card[2] + "\r\nEMAIL:" + card[3]
                        + "\r\nEND:VCARD\r\n");
            }
        } else {
            answer(exchange, 404, "not found: " + path);
        }
    }

    /** The table line of that code, split in code, type and target; null if there is none. */
    private String[] find(String code) throws IOException {
        List<String> lines = Files.readAllLines(table.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] tag = line.trim().split("\\s+", 3);
            if (tag.length == 3 && !line.startsWith("#") && tag[0].equals(code)) {
                return tag;
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), ContentServer.decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        ContentServer.answer(exchange, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
