// A stand-in for the live-tracking server, not the real one: it lets the uplink be tried on this
// machine. Start it with `java stubs/LiveServer.java <port> <token>`; it listens on 127.0.0.1.
// Every POST, at any path: 403 when `Authorization: Bearer <token>` is not the given token, 400 when
// the body is not a JSON object with a `positions` array, else 200 and one printed line.
import com.sun.net.httpserver.HttpServer;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LiveServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String bearer = "Bearer " + args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            int code;
            if (!"POST".equals(ex.getRequestMethod())) code = 405;
            else if (!bearer.equals(ex.getRequestHeaders().getFirst("Authorization"))) code = 403;
            else code = report(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (code != 200) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        server.start();
        System.out.println("live server on http://127.0.0.1:" + port + "/live");
    }

    /** Prints one line for a valid body and answers 200, else 400. */
    static int report(String body) {
        Object parsed;
        try { parsed = new Json(body).document(); } catch (RuntimeException e) { return 400; }
        if (!(parsed instanceof Map<?, ?> o) || !(o.get("positions") instanceof List<?> ps)) return 400;
        StringBuilder line = new StringBuilder(Boolean.TRUE.equals(o.get("heartbeat")) ? "heartbeat" : "batch");
        line.append(" positions=").append(ps.size());
        if (!ps.isEmpty()) line.append(" first=").append(point(ps.get(0))).append(" last=").append(point(ps.get(ps.size() - 1)));
        System.out.println(line.append(" device=").append(o.get("device")));
        return 200;
    }

    static String point(Object p) {
        if (!(p instanceof Map<?, ?> m)) return String.valueOf(p);
        return m.get("lat") + "," + m.get("lng") + "@" + m.get("t");
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers BigDecimal. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object document() {
            Object v = value();
            space();
            if (i != s.length()) throw new IllegalArgumentException("trailing text at " + i);
            return v;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw new IllegalArgumentException("end of text");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (eat('}')) return m;
                do {
                    space();
                    String k = string();
                    if (!eat(':')) throw new IllegalArgumentException("':' expected at " + i);
                    m.put(k, value());
                } while (eat(','));
                if (!eat('}')) throw new IllegalArgumentException("'}' expected at " + i);
                return m;
            }
            if (c == '[') {
                List<Object> a = new ArrayList<>();
                i++;
                if (eat(']')) return a;
                do a.add(value()); while (eat(','));
                if (!eat(']')) throw new IllegalArgumentException("']' expected at " + i);
                return a;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"}) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            return new BigDecimal(s.substring(start, i));
        }

        private String string() {
            if (!eat('"')) throw new IllegalArgumentException("string expected at " + i);
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r');
                    case 't' -> b.append('\t');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
            return b.toString();
        }

        private boolean eat(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
