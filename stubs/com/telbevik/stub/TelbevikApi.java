// Stand-in for the website's Telbevik API (a website plugin that can't be had here), for runs and tests.
// HTTPS on this machine with a self-signed certificate that keytool makes on first start; state in memory.
// Run: java stubs/com/telbevik/stub/TelbevikApi.java <port> <user>:<password>:<id>...
// The website's own events come in as POST /stub/notifications with one notification object.
package com.telbevik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TelbevikApi {
  public static final String STORE = "target/telbevik-stub.p12", PASSWORD = "telbevik";
  public final HttpsServer server;
  private final Map<String, String[]> users = new HashMap<>();
  private final Map<String, long[]> tokens = new HashMap<>();
  private final Map<Long, Map<String, Object>> notifications = new TreeMap<>();
  private final List<Map<String, Object>> files = new ArrayList<>();
  private final SecureRandom random = new SecureRandom();

  public static void main(String[] args) throws Exception {
    TelbevikApi api = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    System.out.println("https://localhost:" + api.server.getAddress().getPort() + "/wp-json/telbevik/v1, certificate " + STORE + " (password " + PASSWORD + ") and target/telbevik-stub.pem");
  }

  /** Starts on 127.0.0.1 (port 0: a free one) with users given as name:password:id. */
  public static TelbevikApi start(int port, String... users) throws Exception {
    if (!new File(STORE).exists()) {
      new File(STORE).getParentFile().mkdirs();
      String keytool = System.getProperty("java.home") + "/bin/keytool";
      run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
          "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", STORE, "-storepass", PASSWORD, "-keypass", PASSWORD);
      run(keytool, "-exportcert", "-rfc", "-alias", "stub", "-keystore", STORE, "-storepass", PASSWORD, "-file", "target/telbevik-stub.pem");
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(STORE)) { keys.load(in, PASSWORD.toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    TelbevikApi api = new TelbevikApi(HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    for (String u : users) { String[] p = u.split(":"); api.users.put(p[0], new String[] {p[1], p[2]}); }
    api.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    api.server.createContext("/", api::handle);
    api.server.start();
    return api;
  }

  private TelbevikApi(HttpsServer server) { this.server = server; }

  private static void run(String... command) throws Exception {
    Process p = new ProcessBuilder(command).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
  }

  private synchronized void handle(HttpExchange x) {
    try {
      String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
      byte[] body = x.getRequestBody().readAllBytes();
      if (method.equals("POST") && path.equals("/stub/notifications")) {
        Map<String, Object> item = object(body);
        notifications.put(((Number) item.get("id")).longValue(), item);
        json(x, 200, item);
        return;
      }
      if (!path.startsWith("/wp-json/telbevik/v1/")) { error(x, 404, "No such route."); return; }
      path = path.substring("/wp-json/telbevik/v1".length());
      if (method.equals("POST") && path.equals("/mobile/login")) {
        Map<String, Object> login = object(body);
        String[] user = users.get(String.valueOf(login.get("username")));
        if (user == null || !user[0].equals(login.get("password"))) { error(x, 401, "The username or password is wrong."); return; }
        String token = new java.math.BigInteger(130, random).toString(36);
        long expires = System.currentTimeMillis() / 1000 + 86400, id = Long.parseLong(user[1]);
        tokens.put(token, new long[] {id, expires});
        json(x, 200, Map.of("token", token, "expires", expires, "user_id", id));
        return;
      }
      String auth = x.getRequestHeaders().getFirst("Authorization");
      long[] session = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
      if (session == null || session[1] * 1000 < System.currentTimeMillis()) { error(x, 401, "Your session has expired. Sign in again."); return; }
      long uid = session[0];
      Matcher photo = Pattern.compile("/store/products/([0-9]+)/photo").matcher(path);
      Matcher document = Pattern.compile("/mobile/documents/([0-9]+)").matcher(path);
      if (method.equals("GET") && path.equals("/notifications")) {
        List<Object> mine = new ArrayList<>();
        for (Map<String, Object> n : notifications.values()) if (n.get("user_id") instanceof Number && ((Number) n.get("user_id")).longValue() == uid) mine.add(n);
        json(x, 200, mine);
      } else if (method.equals("POST") && (path.equals("/documents") || photo.matches())) {
        Map<String, Object> file = multipart(x, body);
        file.put("id", (long) files.size() + 1); file.put("user_id", uid);
        if (photo.matches()) file.put("product_id", Long.parseLong(photo.group(1)));
        files.add(file);
        Map<String, Object> answer = new LinkedHashMap<>(file);
        answer.remove("bytes");
        json(x, 200, answer);
      } else if (method.equals("GET") && document.matches()) {
        int id = Integer.parseInt(document.group(1));
        Map<String, Object> file = id > 0 && id <= files.size() ? files.get(id - 1) : null;
        if (file == null || !file.get("user_id").equals(uid) || file.containsKey("product_id")) { error(x, 404, "No such document."); return; }
        send(x, 200, (String) file.get("type"), (byte[]) file.get("bytes"));
      } else error(x, 404, "No such route.");
    } catch (Exception e) {
      try { error(x, 400, "Bad request: " + e); } catch (Exception ignored) {}
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> object(byte[] body) {
    Object value = new Json(new String(body, StandardCharsets.UTF_8)).value();
    if (!(value instanceof Map)) throw new IllegalArgumentException("a JSON object is expected");
    return (Map<String, Object>) value;
  }

  /** The form fields and the "file" part of a multipart/form-data body. */
  private static Map<String, Object> multipart(HttpExchange x, byte[] body) {
    Matcher m = Pattern.compile("boundary=([^;\\s]+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Type")));
    if (!m.find()) throw new IllegalArgumentException("no multipart boundary");
    byte[] mark = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
    Map<String, Object> file = new LinkedHashMap<>(), fields = new LinkedHashMap<>();
    for (int at = find(body, mark, 0); body[at + mark.length] != '-';) {
      int head = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at), next = find(body, mark, head);
      String headers = new String(body, at, head - at, StandardCharsets.UTF_8);
      byte[] data = Arrays.copyOfRange(body, head + 4, next - 2);
      Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(headers), filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
      Matcher type = Pattern.compile("Content-Type: *(\\S+)", Pattern.CASE_INSENSITIVE).matcher(headers);
      if (!name.find()) throw new IllegalArgumentException("a part has no name");
      if (name.group(1).equals("file") && filename.find()) {
        file.put("name", filename.group(1)); file.put("type", type.find() ? type.group(1) : "application/octet-stream");
        file.put("size", (long) data.length); file.put("bytes", data);
      } else fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
      at = next;
    }
    if (!file.containsKey("bytes")) throw new IllegalArgumentException("no file part");
    file.put("fields", fields);
    return file;
  }

  private static int find(byte[] in, byte[] what, int from) {
    for (int i = from; i + what.length <= in.length; i++) if (Arrays.equals(in, i, i + what.length, what, 0, what.length)) return i;
    throw new IllegalArgumentException("malformed multipart body");
  }

  private static void error(HttpExchange x, int status, String message) throws Exception { json(x, status, Map.of("message", message)); }

  private static void json(HttpExchange x, int status, Object value) throws Exception {
    send(x, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange x, int status, String type, byte[] b) throws Exception {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, b.length);
    x.getResponseBody().write(b);
    x.close();
  }

  /** Just enough JSON: objects, arrays, strings, numbers, true, false and null. */
  static final class Json {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[-+.0-9eE]+|true|false|null|[\\[\\]{}:,])");
    private final Matcher m;

    Json(String s) { m = TOKEN.matcher(s); }

    private String next() {
      if (!m.lookingAt()) throw new IllegalArgumentException("unreadable JSON at " + m.regionStart());
      String t = m.group(1);
      m.region(m.end(), m.regionEnd());
      return t;
    }

    Object value() { return value(next()); }

    private Object value(String t) {
      if (t.equals("{") || t.equals("[")) {
        Map<String, Object> map = new LinkedHashMap<>(); List<Object> list = new ArrayList<>();
        for (String n = next(); !n.equals(t.equals("{") ? "}" : "]"); n = next()) {
          if (!map.isEmpty() || !list.isEmpty()) { if (!n.equals(",")) throw new IllegalArgumentException("',' expected"); n = next(); }
          if (t.equals("[")) { list.add(value(n)); continue; }
          String key = (String) value(n);
          if (!next().equals(":")) throw new IllegalArgumentException("':' expected");
          map.put(key, value());
        }
        return t.equals("{") ? map : list;
      }
      if (t.startsWith("\"")) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < t.length() - 1; i++) {
          char c = t.charAt(i);
          if (c == '\\' && t.charAt(++i) == 'u') { c = (char) Integer.parseInt(t.substring(i + 1, i + 5), 16); i += 4; }
          else if (c == '\\') c = "nrtbf".indexOf(t.charAt(i)) < 0 ? t.charAt(i) : "\n\r\t\b\f".charAt("nrtbf".indexOf(t.charAt(i)));
          b.append(c);
        }
        return b.toString();
      }
      if (t.length() == 1 && "]}:,".contains(t)) throw new IllegalArgumentException("unexpected '" + t + "'");
      return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t) : t.matches("-?[0-9]+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
    }

    static String write(Object v) {
      if (v instanceof Map) return ((Map<?, ?>) v).entrySet().stream().map(e -> write(e.getKey()) + ":" + write(e.getValue())).collect(Collectors.joining(",", "{", "}"));
      if (v instanceof List) return ((List<?>) v).stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
      if (!(v instanceof String)) return String.valueOf(v);
      StringBuilder b = new StringBuilder("\"");
      for (char c : ((String) v).toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      return b.append('"').toString();
    }
  }
}
