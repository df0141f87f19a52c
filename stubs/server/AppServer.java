/*
 * Replacement for the app's server, for trying the widget by hand: GET /api/widget?sign=&lang=
 * answers the JSON reading that DailyWidget shows. Start: java stubs/server/AppServer.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppServer {

  static final List<String> SIGNS = Arrays.asList("aries", "taurus", "gemini", "cancer", "leo",
      "virgo", "libra", "scorpio", "sagittarius", "capricorn", "aquarius", "pisces");

  public static void main(String[] args) throws Exception {
    final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
    final HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/api/widget", AppServer::widget);
    server.start();
    System.out.println("App server replacement on port " + port);
  }

  static void widget(HttpExchange ex) throws java.io.IOException {
    final Map<String, String> q = new HashMap<>();
    final String raw = ex.getRequestURI().getRawQuery();
    for (String kv : raw == null ? new String[0] : raw.split("&")) {
      final String[] p = kv.split("=", 2);
      q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
    }
    final String sign = q.get("sign");
    final String lang = q.get("lang");
    if (sign == null || lang == null) {
      send(ex, 400, "{\"error\":\"sign and lang are required\"}");
      return;
    }
    final int i = SIGNS.indexOf(sign);
    if (i < 0) {
      send(ex, 404, "{\"error\":\"unknown sign\"}");
      return;
    }
    // The reading: today's date in the asked language and a star rating drawn from sign and date.
    final LocalDate today = LocalDate.now();
    final int stars = 1 + Math.floorMod((sign + today).hashCode(), 5);
    final String line = today.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
        .withLocale(Locale.forLanguageTag(lang))) + " · " + "★★★★★☆☆☆☆".substring(5 - stars, 10 - stars);
    send(ex, 200, "{\"glyph\":\"" + (char) (0x2648 + i) + "\",\"name\":\""
        + Character.toUpperCase(sign.charAt(0)) + sign.substring(1) + "\",\"line\":\"" + line
        + "\",\"url\":\"http://" + ex.getRequestHeaders().getFirst("Host") + "/app?sign=" + sign + "\"}");
  }

  static void send(HttpExchange ex, int status, String json) throws java.io.IOException {
    final byte[] body = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(body);
    }
  }
}
