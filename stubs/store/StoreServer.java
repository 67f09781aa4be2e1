/*
 * Stand-in for the store server behind store.example, api.example and shop.example and their test
 * hosts, which stubs/hosts sends to 127.0.0.1; it listens on port 80, as the addresses carry none.
 * It serves the app list a page at a time from stubs/store/catalog.tsv, a placeholder PNG icon for
 * each app (a square in a colour of its own), each app's APK (stubs/store/AndroidManifest.xml
 * packaged by aapt under the app's package name), and answers the statistics hits. Every request
 * is kept as host + path and query, so a test or the start can read what arrived.
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreServer {

    private static final String ADDRESS = "http://store.example";
    private static final File CATALOG = new File("stubs/store/catalog.tsv");
    private static final File APK_MANIFEST = new File("stubs/store/AndroidManifest.xml");
    private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        REQUESTS.clear();
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", StoreServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Stops answering, as an unreachable store does, until the next start. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Each request received since start, as host + path and query. */
    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<String>(REQUESTS);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        REQUESTS.add(exchange.getRequestHeaders().getFirst("Host") + uri);
        String path = uri.getPath();
        try {
            if (path.startsWith("/api/resource/list/")) {
                send(exchange, "application/json", listPage(uri.getQuery()).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/resource/tj/")) {
                send(exchange, "text/plain", new byte[0]);
            } else if (path.startsWith("/icons/") && path.endsWith(".png")) {
                send(exchange, "image/png", icon(path.substring("/icons/".length())));
            } else if (path.startsWith("/apk/") && path.endsWith(".apk")) {
                String pkg = path.substring("/apk/".length(), path.length() - ".apk".length());
                byte[] apk = catalogEntry(pkg) == null ? null : apk(pkg);
                if (apk == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, "application/vnd.android.package-archive", apk);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Page P of perpage N: the catalog's entries (P-1)*N to P*N, hasnext while more remain. */
    private static String listPage(String query) throws Exception {
        int page = Integer.parseInt(param(query, "page"));
        int perpage = Integer.parseInt(param(query, "perpage"));
        List<String[]> catalog = catalog();
        JSONArray list = new JSONArray();
        int first = (page - 1) * perpage;
        for (int i = Math.max(first, 0); i < Math.min(first + perpage, catalog.size()); i++) {
            String[] app = catalog.get(i);
            list.put(new JSONObject()
                    .put("name", app[0])
                    .put("package", app[1])
                    .put("icon", ADDRESS + "/icons/" + app[1] + ".png")
                    .put("resume", app[3])
                    .put("size", Long.parseLong(app[2]))
                    .put("link", ADDRESS + "/apk/" + app[1] + ".apk"));
        }
        JSONObject data = new JSONObject()
                .put("hasnext", first + perpage < catalog.size())
                .put("list", list);
        return new JSONObject().put("success", true).put("data", data).toString();
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        throw new IllegalArgumentException("no " + name);
    }

    private static List<String[]> catalog() throws IOException {
        List<String[]> apps = new ArrayList<String[]>();
        for (String line : Files.readAllLines(CATALOG.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                apps.add(line.split("\t"));
            }
        }
        return apps;
    }

    private static String[] catalogEntry(String pkg) throws IOException {
        for (String[] app : catalog()) {
            if (app[1].equals(pkg)) {
                return app;
            }
        }
        return null;
    }

    /** A 48 x 48 square, its colour taken from the file name. */
    private static byte[] icon(String name) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] apk(String pkg) throws IOException, InterruptedException {
        File apk = File.createTempFile(pkg, ".apk");
        try {
            Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", APK_MANIFEST.getPath(),
                    "-I", FRAMEWORK_RES, "--rename-manifest-package", pkg, "-F", apk.getPath())
                    .redirectErrorStream(true).start();
            aapt.getInputStream().readAllBytes();
            return aapt.waitFor() == 0 ? Files.readAllBytes(apk.toPath()) : null;
        } finally {
            apk.delete();
        }
    }
}
