/*
 * A JDK HttpServer bound to localhost. POST /banners scans the request for "type" values and
 * builds the JSON answer from the folder, with image addresses made from the request's Host
 * header. Any other request serves the file named by the path's last segment, or answers 404.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's content server, which can't be had here. It serves a folder of images:
 * splash.png is the splash, every other .png is a banner, and NAME.url beside NAME.png holds that
 * banner's click address.
 *
 * POST /banners answers the types named in the request's "data" entries as
 * {"status":"success","data":{"splash": url, "banners":[{"img": url, "url": click address}]}};
 * GET /NAME serves the file NAME.
 *
 * Run: java stubs/contentserver/ContentServer.java PORT FOLDER
 */
public class ContentServer {

    private static final Pattern TYPE = Pattern.compile("\"type\"\\s*:\\s*\"(\\w+)\"");

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if ("POST".equals(exchange.getRequestMethod()) && "/banners".equals(path)) {
                    String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
                    reply(exchange, 200, answer(read(exchange.getRequestBody()), folder, host).getBytes("UTF-8"));
                } else {
                    File file = new File(folder, new File(path).getName());
                    if (file.isFile()) {
                        reply(exchange, 200, Files.readAllBytes(file.toPath()));
                    } else {
                        reply(exchange, 404, "not found".getBytes("UTF-8"));
                    }
                }
            }
        });
        server.start();
        return server;
    }

    static String answer(String request, File folder, String host) throws IOException {
        boolean splashWanted = false;
        boolean bannersWanted = false;
        Matcher matcher = TYPE.matcher(request);
        while (matcher.find()) {
            splashWanted |= matcher.group(1).equals("splash");
            bannersWanted |= matcher.group(1).equals("banner");
        }

        File[] images = folder.listFiles();
        if (images == null) {
            images = new File[0];
        }
        Arrays.sort(images);

        StringBuilder data = new StringBuilder();
        if (splashWanted && new File(folder, "splash.png").isFile()) {
            data.append("\"splash\":").append(quote(host + "splash.png"));
        }
        if (bannersWanted) {
            StringBuilder banners = new StringBuilder();
            for (File image : images) {
                String name = image.getName();
                if (name.endsWith(".png") && !name.equals("splash.png")) {
                    File clickFile = new File(folder, name.substring(0, name.length() - 4) + ".url");
                    String click = clickFile.isFile() ? new String(Files.readAllBytes(clickFile.toPath()), "UTF-8").trim() : "";
                    banners.append(banners.length() > 0 ? "," : "")
                            .append("{\"img\":").append(quote(host + name))
                            .append(",\"url\":").append(quote(click)).append("}");
                }
            }
            data.append(data.length() > 0 ? "," : "").append("\"banners\":[").append(banners).append("]");
        }
        return "{\"status\":\"success\",\"data\":{" + data + "}}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/contentserver/ContentServer.java PORT FOLDER");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Content server on http://localhost:" + args[0] + "/ serving " + args[1]);
    }
}
