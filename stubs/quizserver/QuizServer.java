/*
 * Stand-in for the quiz server, which cannot be had here. It answers the three multipart form posts
 * that the app sends to MainApplication.siteUrl: category/jlist and quiz/jlist from quiz.json
 * beside this file, and result/jsave, which it appends as a JSON line to the file it is given. It
 * also serves the choice pictures of this folder under images/. It listens on loopback only.
 */
package quizserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuizServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final File folder, saved;
    private final HttpServer server;
    private final JSONObject data;

    /** Serves folder/quiz.json on a free loopback port; result/jsave appends to saved. */
    public QuizServer(File folder, File saved) throws Exception {
        this.folder = folder;
        this.saved = saved;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String text = new String(Files.readAllBytes(new File(folder, "quiz.json").toPath()), StandardCharsets.UTF_8);
        data = new JSONObject(text.replace("{site}", url()));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.startsWith("/images/")) {
                File picture = new File(folder, new File(path).getName());
                send(exchange, 200, "image/png", Files.readAllBytes(picture.toPath()));
                return;
            }
            Map<String, String> form = parseForm(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            JSONArray models;
            if (path.endsWith("/category/jlist")) {
                models = data.getJSONArray("categories");
            } else if (path.endsWith("/quiz/jlist")) {
                models = data.getJSONObject("subcategories").optJSONArray("" + form.get("category"));
            } else if (path.endsWith("/result/jsave")) {
                String line = new JSONObject(form).toString() + "\n";
                Files.write(saved.toPath(), line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                models = new JSONArray();
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            JSONObject reply = new JSONObject();
            reply.put("status", models == null ? "NOT_FOUND" : "SUCCESS");
            reply.put("models", models == null ? new JSONArray() : models);
            send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The fields of a multipart/form-data body, by name. */
    private static Map<String, String> parseForm(String contentType, byte[] body) {
        Map<String, String> form = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return form;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.UTF_8).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (split > 0 && name.find() && name.start() < split) {
                form.put(name.group(1), part.substring(split + 4, part.length() - 2));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
