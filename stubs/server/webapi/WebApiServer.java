/*
 * Stand-in for the school's WebApi server, which can't be had here. It answers MainActivity's three
 * handler calls from children.json beside this file, keeps the submitted morning checks in memory
 * with the day they came in, and serves the children's photos from Upload/ beside this file.
 * It accepts any token: the login that writes one belongs to a larger program that is not here.
 */
package webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class WebApiServer {
    private static final Path DIR = Paths.get("stubs/server/webapi");

    /** Every morning check received, each with the day it came in as "Date". */
    public final List<JsonObject> records = new CopyOnWriteArrayList<>();
    public final JsonArray children;
    private final HttpServer server;

    /** Listens on 127.0.0.1 at the port of the hxy.url_host setting. */
    public WebApiServer() throws IOException {
        children = JsonParser.parseString(new String(Files.readAllBytes(DIR.resolve("children.json")), UTF_8))
                .getAsJsonArray();
        int port = URI.create(System.getProperty("hxy.url_host")).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/WebApi/Handler/", this::handle);
        server.createContext("/Upload/", this::servePhoto);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
        String call = Paths.get(exchange.getRequestURI().getPath()).getFileName() + "?flg=" + params.get("flg");
        JsonObject answer;
        switch (call) {
            case "DataDictionaryHandler.ashx?flg=ALLCHILD":
                answer = answer(1000, "成功");
                answer.add("Data", children);
                break;
            case "MorningCheckHandler.ashx?flg=IFMORNINGCHECKED":
                boolean checked = records.stream().anyMatch(r -> r.get("Date").getAsString().equals(today()));
                answer = checked ? answer(1001, "今日已晨检") : answer(1000, "今日未晨检");
                break;
            case "MorningCheckHandler.ashx?flg=ADDMORNINGCHECK":
                answer = addMorningCheck(params.get("MorningCheckList"));
                break;
            default:
                answer = answer(1002, "不支持的请求：" + call);
        }
        send(exchange, 200, answer.toString().getBytes(UTF_8));
    }

    private JsonObject addMorningCheck(String list) {
        List<JsonObject> received = new ArrayList<>();
        try {
            for (JsonElement check : JsonParser.parseString(String.valueOf(list)).getAsJsonArray()) {
                received.add(check.getAsJsonObject());
            }
        } catch (JsonParseException | IllegalStateException e) {
            return answer(1003, "晨检信息格式错误");
        }
        if (received.isEmpty()) {
            return answer(1003, "晨检信息为空");
        }
        for (JsonObject record : received) {
            record.addProperty("Date", today());
            System.out.println("WebApi stand-in got morning check: " + record);
            records.add(record);
        }
        return answer(1000, "提交成功");
    }

    private void servePhoto(HttpExchange exchange) throws IOException {
        Path photo = DIR.resolve("Upload").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        if (Files.isRegularFile(photo)) {
            send(exchange, 200, Files.readAllBytes(photo));
        } else {
            send(exchange, 404, "not found".getBytes(UTF_8));
        }
    }

    private static JsonObject answer(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Code", code);
        answer.addProperty("Msg", msg);
        return answer;
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
