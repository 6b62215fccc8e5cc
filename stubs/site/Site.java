/*
 * Stand-in for the sites that the app talks to and that can't be reached here: www.geopeitus.ee
 * (login, logout, GPX export, cache pages, corrected locations, new logs, pictures),
 * kaart.maaamet.ee (WMS maps) and a.tile.openstreetmap.org (map tiles). It serves them all over
 * HTTPS on 127.0.0.1:443, told apart by the Host header; the JVM of the app points those host names
 * here (hosts file, trust store). Accounts come from accounts.txt and caches from caches.xml beside
 * this file; sessions, corrected locations and new logs are kept in memory. Images are made on
 * request. Run: java Site.java <keystore.p12> <password> <data dir>; it prints "ready" once it
 * listens, and ends when its standard input closes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Site {
    static final String[] MONTHS = {"jaanuar", "veebruar", "märts", "aprill", "mai", "juuni", "juuli",
            "august", "september", "oktoober", "november", "detsember"};
    static final Map<String, String> LOG_TYPES = Map.of("1", "leidis", "2", "ei leidnud",
            "3", "kommenteeris", "5", "hooldas", "6", "soovis hooldamist");
    static final String LOGIN_FORM = "<form method=\"post\" action=\"/site/login\">"
            + "<input name=\"LoginForm[username]\"><input name=\"LoginForm[password]\" type=\"password\">"
            + "<input type=\"submit\" value=\"Logi sisse\"></form>";

    record Log(int id, LocalDate date, String type, String user, String account, boolean premium, String html) {
    }

    static class Cache {
        Element data;
        List<Log> logs = new ArrayList<>();

        String get(String name) {
            return data.getAttribute(name);
        }

        String text(String name) {
            NodeList nodes = data.getElementsByTagName(name);
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
        }
    }

    static final Map<String, String[]> accounts = new HashMap<>();
    static final Map<Integer, Cache> caches = new LinkedHashMap<>();
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    static final Map<String, double[]> corrected = new ConcurrentHashMap<>();
    static int nextLogId = 10000;

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[2]);
        for (String line : Files.readAllLines(dir.resolve("accounts.txt"))) {
            if (!line.startsWith("#") && !line.isBlank()) {
                String[] fields = line.split(":");
                accounts.put(fields[0], fields);
            }
        }
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(dir.resolve("caches.xml").toFile()).getElementsByTagName("cache");
        for (int i = 0; i < nodes.getLength(); i++) {
            Cache cache = new Cache();
            cache.data = (Element) nodes.item(i);
            NodeList logs = cache.data.getElementsByTagName("log");
            for (int j = 0; j < logs.getLength(); j++) {
                Element log = (Element) logs.item(j);
                cache.logs.add(new Log(Integer.parseInt(log.getAttribute("id")), LocalDate.parse(log.getAttribute("date")),
                        log.getAttribute("type"), log.getAttribute("user"), log.getAttribute("user"),
                        "true".equals(log.getAttribute("premium")), log.getTextContent()));
            }
            caches.put(Integer.parseInt(cache.get("id")), cache);
        }

        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, new SecureRandom());

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("ready");
        System.out.flush();
        while (System.in.read() >= 0) {
            // runs until the parent closes our standard input
        }
        System.exit(0);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (host != null && host.startsWith("kaart.maaamet.ee")) {
            // Reads only lowercase width and height and ignores every other parameter, so it
            // always answers JPEG; a WMS server takes parameter names in any case, but here a
            // request with WIDTH= gets null, fails to parse and is answered with a 500.
            image(exchange, "jpeg", Integer.parseInt(query.get("width")), Integer.parseInt(query.get("height")));
            return;
        }
        if (host != null && host.startsWith("a.tile.openstreetmap.org")) {
            image(exchange, "png", 256, 256);
            return;
        }
        if (path.startsWith("/thumbs/t")) {
            image(exchange, "jpeg", 120, 90);
            return;
        }
        if (path.startsWith("/pic/")) {
            image(exchange, "jpeg", 640, 480);
            return;
        }

        Map<String, String> post = "POST".equals(exchange.getRequestMethod())
                ? form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : Map.of();
        String user = sessions.get(cookie(exchange));
        if (path.startsWith("/site/login")) {
            String[] account = accounts.get(post.get("LoginForm[username]"));
            if (account == null || !account[1].equals(post.get("LoginForm[password]"))) {
                page(exchange, "<div class=\"errorMessage\">Vale kasutajanimi või parool.</div>" + LOGIN_FORM);
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, account[0]);
            exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
            page(exchange, "<p>Tere, " + account[0] + "! <a href=\"/site/logout/\">Logi välja</a></p>");
        } else if (path.startsWith("/site/logout")) {
            sessions.remove(cookie(exchange));
            page(exchange, LOGIN_FORM);
        } else if (user == null && (!post.isEmpty() || "301".equals(query.get("p")))) {
            page(exchange, LOGIN_FORM);
        } else if ("301".equals(query.get("p"))) {
            send(exchange, 200, "application/gpx+xml", gpx(user).getBytes(StandardCharsets.UTF_8));
        } else if ("4512".equals(post.get("p"))) {
            int id = Integer.parseInt(post.get("c"));
            if ("Kustuta".equals(post.get("d"))) {
                corrected.remove(user + "/" + id);
            } else {
                corrected.put(user + "/" + id, new double[] {Double.parseDouble(post.get("xd")), Double.parseDouble(post.get("yd"))});
            }
            page(exchange, "<form method=\"post\" action=\"/\"><input type=\"submit\" value=\"OK\"></form>");
        } else if (path.startsWith("/logs/new/c/") && caches.containsKey(number(path))) {
            String type = LOG_TYPES.get(post.get("Event[type]"));
            String text = post.getOrDefault("Event[description_src]", "");
            if (type == null || text.isBlank()) {
                page(exchange, "<div class=\"errorMessage\">Logi tüüp või tekst puudub.</div>");
                return;
            }
            String names = post.getOrDefault("Event[user_name]", "");
            Cache cache = caches.get(number(path));
            synchronized (cache) {
                cache.logs.add(0, new Log(nextLogId++, LocalDate.parse(post.get("Event[date]")), type,
                        names.isBlank() ? user : names, user, false, escape(text).replace("\n", "<br />")));
            }
            exchange.getResponseHeaders().add("Location", "/aare/" + number(path) + "?logok=1");
            send(exchange, 302, "text/html; charset=utf-8", new byte[0]);
        } else if (path.startsWith("/aare/") && caches.containsKey(number(path))) {
            page(exchange, cachePage(caches.get(number(path)), user));
        } else {
            send(exchange, 404, "text/html; charset=utf-8", "<h1>404</h1>".getBytes(StandardCharsets.UTF_8));
        }
    }

    static String gpx(String user) {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\" version=\"1.0\" creator=\"geopeitus.ee\" "
                + "xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0\">\n"
                + "<name>geopeitus.ee</name>\n");
        for (Cache cache : caches.values()) {
            boolean found;
            synchronized (cache) {
                found = cache.logs.stream().anyMatch(log -> log.account().equals(user) && "leidis".equals(log.type()));
            }
            gpx.append("<wpt lat=\"").append(cache.get("lat")).append("\" lon=\"").append(cache.get("lon")).append("\">\n")
                    .append("<time>").append(cache.get("placed")).append("T00:00:00</time>\n")
                    .append("<name>").append(cache.get("code")).append("</name>\n")
                    .append("<sym>").append(found ? "Geocache Found" : "Geocache").append("</sym>\n")
                    .append("<groundspeak:cache id=\"").append(cache.get("id")).append("\" available=\"")
                    .append(cache.get("available")).append("\" archived=\"").append(cache.get("archived")).append("\">\n");
            for (String[] field : new String[][] {{"name", "name"}, {"placed_by", "placed_by"}, {"type", "type"},
                    {"container", "container"}, {"difficulty", "difficulty"}, {"terrain", "terrain"}}) {
                gpx.append("<groundspeak:").append(field[0]).append('>').append(escape(cache.get(field[1])))
                        .append("</groundspeak:").append(field[0]).append(">\n");
                if (field[0].equals("placed_by")) {
                    gpx.append("<groundspeak:owner id=\"").append(cache.get("owner_id")).append("\">")
                            .append(escape(cache.get("owner"))).append("</groundspeak:owner>\n");
                }
            }
            // an export is read away from the site: its pictures have whole addresses
            gpx.append("<groundspeak:long_description html=\"True\">")
                    .append(escape(cache.text("description").replace("src=\"/", "src=\"https://www.geopeitus.ee/")))
                    .append("</groundspeak:long_description>\n")
                    .append("<groundspeak:encoded_hints>").append(escape(cache.text("hint")))
                    .append("</groundspeak:encoded_hints>\n</groundspeak:cache>\n</wpt>\n");
        }
        return gpx.append("</gpx>\n").toString();
    }

    static String cachePage(Cache cache, String user) {
        int id = Integer.parseInt(cache.get("id"));
        double[] location = user != null ? corrected.get(user + "/" + id) : null;
        String latLng = location != null ? location[0] + "," + location[1] : cache.get("lat") + "," + cache.get("lon");
        StringBuilder page = new StringBuilder("<h1>").append(escape(cache.get("name"))).append("</h1>\n")
                .append("<p><a href=\"https://www.google.com/maps?q=").append(latLng).append("\">")
                .append(latLng).append("</a>");
        if (location != null) {
            page.append(" <a href=\"/?p=4512&c=").append(id).append("\"><img src='/ug/icons/pencil.png' alt=\"muuda\"></a>");
        }
        page.append("</p>\n<div class=\"description\">").append(cache.text("description")).append("</div>\n");
        for (String picture : cache.get("pictures").split(" ")) {
            if (!picture.isEmpty()) {
                page.append("<div class=\"cachepic\" id=\"pic").append(picture).append("\"><a href=\"/pic/")
                        .append(picture).append(".jpg\"><img src=\"/thumbs/t").append(picture).append(".jpg\"></a></div>\n");
            }
        }
        synchronized (cache) {
            for (Log log : cache.logs) {
                page.append("<div class=\"eventlog\">\n<div class=\"eventhead\"><b>")
                        .append(String.format("%2d %s %d", log.date().getDayOfMonth(), MONTHS[log.date().getMonthValue() - 1], log.date().getYear()))
                        .append("</b>&nbsp;").append(log.type()).append("&nbsp;<a href=\"/kasutaja/").append(log.account())
                        .append("\">").append(escape(log.user())).append("</a>")
                        .append(log.premium() ? "<img alt=\"\" src=\"/ug/premium.png\" />" : "")
                        .append("&nbsp;[#").append(log.id()).append("]</div>\n<p>").append(log.html()).append("</p>\n</div>\n");
            }
        }
        return page.append("<div style=\"clear:left;\"></div>\n").toString();
    }

    /**
     * Every image is one flat colour taken from the hash of the request URI, so the same address
     * always gets the same colour, where the real tiles, WMS maps and cache pictures show content.
     */
    static void image(HttpExchange exchange, String format, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((exchange.getRequestURI().toString().hashCode() & 0xFF) / 255f, 0.4f, 0.9f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        send(exchange, 200, "image/" + format, bytes.toByteArray());
    }

    static void page(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>geopeitus.ee</title></head><body>\n" + body + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith("PHPSESSID=")) {
                    return part.trim().substring("PHPSESSID=".length());
                }
            }
        }
        return "";
    }

    static int number(String path) {
        try {
            return Integer.parseInt(path.replaceAll("^.*/", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
