// Stand-in for the shop's resource server, which is not here: answers the four requests of the app's
// ResourceUtil and serves the photos and videos (with Range, for DownLoadUtil.sectionDownLoad), all from a
// data folder that holds a folder per machine code: gold.json, photos/, videos/.
// Run: java stubs/server/ResourceServer.java <data folder> <port>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ResourceServer {

  /** What one request answers for a machine's folder, given this server's address. */
  interface Answer {
    String data(Path machine, String base) throws IOException;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
    System.out.println("resource server on " + server.getAddress());
  }

  public static HttpServer start(Path root, int port) throws IOException {
    Path data = root.toAbsolutePath().normalize();
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    answer(server, data, "/device", (m, base) -> "{\"deviceLogo\":" + quote(m.getFileName()) + "}");
    answer(server, data, "/photo", (m, base) -> list(m, base, "photos", "photo"));
    answer(server, data, "/video", (m, base) -> list(m, base, "videos", "video"));
    answer(server, data, "/gold", (m, base) -> Files.isRegularFile(m.resolve("gold.json"))
        ? new String(Files.readAllBytes(m.resolve("gold.json")), StandardCharsets.UTF_8) : "[]");
    server.createContext("/file/", exchange -> {
      Path file = data;
      for (String part : exchange.getRequestURI().getRawPath().substring(6).split("/")) {
        file = file.resolve(URLDecoder.decode(part, StandardCharsets.UTF_8));
      }
      file = file.normalize();
      if (!file.startsWith(data) || !Files.isRegularFile(file)) {
        send(exchange, 404, new byte[0]);
        return;
      }
      byte[] all = Files.readAllBytes(file);
      String range = exchange.getRequestHeaders().getFirst("Range");
      if (range == null) {
        send(exchange, 200, all);
        return;
      }
      String[] bounds = range.substring("bytes=".length()).split("-", 2);
      int from = Integer.parseInt(bounds[0]);
      int to = bounds[1].isEmpty() ? all.length - 1 : Math.min(Integer.parseInt(bounds[1]), all.length - 1);
      exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
      send(exchange, 206, Arrays.copyOfRange(all, from, to + 1));
    });
    server.start();
    return server;
  }

  /** Answers ReturnT JSON: 200 with the data of the machine's folder, or 500 when it has none. */
  private static void answer(HttpServer server, Path data, String path, Answer answer) {
    server.createContext(path, exchange -> {
      String query = exchange.getRequestURI().getRawQuery();
      String logo = URLDecoder.decode(query == null ? "" : query.replaceFirst("^deviceLogo=", ""),
          StandardCharsets.UTF_8);
      Path machine = data.resolve(logo).normalize();
      String body = data.equals(machine.getParent()) && Files.isDirectory(machine)
          ? "{\"code\":200,\"msg\":\"成功\",\"data\":"
              + answer.data(machine, "http://" + exchange.getRequestHeaders().getFirst("Host")) + "}"
          : "{\"code\":500,\"msg\":\"机器码不存在\"}";
      exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
      send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    });
  }

  /** The files of the machine's folder dir as [{"<kind>Name":..,"<kind>Address":..}]. */
  private static String list(Path machine, String base, String dir, String kind) throws IOException {
    if (!Files.isDirectory(machine.resolve(dir))) {
      return "[]";
    }
    try (Stream<Path> files = Files.list(machine.resolve(dir))) {
      return files.map(Path::getFileName).sorted().map(name -> "{\"" + kind + "Name\":" + quote(name)
          + ",\"" + kind + "Address\":" + quote(base + "/file/" + encode(machine.getFileName())
          + "/" + dir + "/" + encode(name)) + "}").collect(Collectors.joining(",", "[", "]"));
    }
  }

  private static String encode(Object text) {
    return URLEncoder.encode(text.toString(), StandardCharsets.UTF_8);
  }

  private static String quote(Object text) {
    return "\"" + text.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
