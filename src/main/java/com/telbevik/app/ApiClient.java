/*
 * Calls a website's JSON API over HTTPS for the app. The constructor checks and normalises the
 * base address once; every call then goes through connection, which builds a request under a fixed
 * route prefix and adds the bearer token from the shared SessionStore when asked. The request,
 * upload and download methods write an optional body, then hand the connection to finish. finish
 * checks the status and reads the capped body through read. Any non-2xx status becomes an ApiError
 * carrying the status code, and each method disconnects in its finally block.
 */
package com.telbevik.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class ApiClient {
  /**
   * 5 MiB (5,242,880 bytes): the largest file accepted for upload and the largest body accepted
   * from a download.
   */
  public static final int MAX_FILE = 5 * 1024 * 1024;
  private final SessionStore session;
  private final String site;

  public ApiClient(String input, SessionStore session) throws Exception {
    URI u = new URI(input.trim());
    // Only a bare HTTPS origin or path is accepted, so the API prefix can be appended by plain
    // string concatenation.
    if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null || u.getQuery() != null || u.getFragment() != null) throw new IOException("Enter a valid HTTPS website address.");
    // Trailing slashes are stripped, so an address ending in "/" does not yield a double slash
    // before the API prefix.
    String s = u.toString();
    while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
    site = s;
    this.session = session;
  }

  public String site() { return site; }

  /**
   * The caller owns the returned connection and must disconnect it.
   */
  private HttpURLConnection connection(String path, boolean auth) throws Exception {
    // Paths must start with "/". Paths containing "..", a backslash or "#" are refused so the
    // request stays under the telbevik/v1 prefix.
    if (!path.startsWith("/") || path.contains("..") || path.contains("\\") || path.contains("#")) throw new IOException("Invalid app request.");
    HttpURLConnection c = (HttpURLConnection) new URL(site + "/wp-json/telbevik/v1" + path).openConnection();
    // Redirects are not followed, so a 3xx reaches finish and is reported as an error instead of
    // silently going to another address.
    c.setInstanceFollowRedirects(false);
    // Connect timeout is 20 s and read timeout is 45 s; requestQuiet shortens both after this
    // returns.
    c.setConnectTimeout(20000); c.setReadTimeout(45000);
    c.setUseCaches(false);
    c.setRequestProperty("Accept", "application/json");
    c.setRequestProperty("Cache-Control", "no-store");
    // The header is sent only when auth is requested and a token exists; an empty token means an
    // anonymous request.
    if (auth && !session.token().isEmpty()) c.setRequestProperty("Authorization", "Bearer " + session.token());
    return c;
  }

  /**
   * Returns an empty array for a null stream, which getErrorStream can return. A body of exactly
   * limit bytes passes; one more byte throws.
   */
  private byte[] read(InputStream s, int limit) throws Exception {
    if (s == null) return new byte[0];
    try (InputStream in = s; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] b = new byte[16384]; int n;
      while ((n = in.read(b)) != -1) { if (out.size() + n > limit) throw new IOException("Response is too large."); out.write(b, 0, n); }
      return out.toByteArray();
    }
  }

  /**
   * getResponseCode performs the request. Statuses of 400 and above are read from the error stream
   * and all others from the input stream. For example, a 404 with {"message":"Not found"} throws
   * ApiError(404, "Not found"), and a body that is not JSON keeps the default text.
   */
  private byte[] finish(HttpURLConnection c, int limit) throws Exception {
    int n = c.getResponseCode();
    byte[] body = read(n >= 400 ? c.getErrorStream() : c.getInputStream(), limit);
    if (n < 200 || n >= 300) {
      String message = "The request could not be completed. Check your connection and retry.";
      try { message = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("message", message); } catch (Exception ignored) {}
      // A 3xx always gets this message, even if its body held one.
      if (n >= 300 && n < 400) message = "Your website redirects this request. Use its final HTTPS address and check the API/cache settings.";
      throw new ApiError(n, message);
    }
    return body;
  }

  /**
   * Sends a POST when body is non-null and the default GET otherwise. It returns whatever
   * JSONTokener.nextValue yields, such as a JSONObject or a JSONArray, and caps the response at 8
   * MiB.
   */
  public Object request(String path, JSONObject body, boolean auth) throws Exception {
    HttpURLConnection c = connection(path, auth);
    try {
      if (body != null) {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Fixed-length mode streams the known byte count instead of buffering the whole body
        // first.
        c.setFixedLengthStreamingMode(b.length);
        try (OutputStream o = c.getOutputStream()) { o.write(b); }
      }
      String text = new String(finish(c, 8 * 1024 * 1024), StandardCharsets.UTF_8);
      try { return new JSONTokener(text).nextValue(); }
      catch (Exception e) { throw new IOException("The website returned an unreadable response. Check the Telbevik plugin and API/cache settings."); }
    } finally { c.disconnect(); }
  }

  /**
   * Always authenticated, with 8 s timeouts. Unlike request, a parse failure propagates as the
   * tokener's own exception.
   */
  public Object requestQuiet(String path, JSONObject body) throws Exception {
    HttpURLConnection c = connection(path, true);
    c.setConnectTimeout(8000); c.setReadTimeout(8000);
    try {
      if (body != null) {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setFixedLengthStreamingMode(b.length);
        try (OutputStream o = c.getOutputStream()) { o.write(b); }
      }
      return new JSONTokener(new String(finish(c, 8 * 1024 * 1024), StandardCharsets.UTF_8)).nextValue();
    } finally { c.disconnect(); }
  }

  public Object upload(byte[] file, String name, String type, JSONObject fields) throws Exception { return uploadTo("/documents", file, name, type, fields); }
  public Object uploadTo(String path, byte[] file, String name, String type, JSONObject fields) throws Exception {
    // Only "/documents" or "/store/products/<digits>/photo" are accepted, for example
    // "/store/products/42/photo".
    if (!path.equals("/documents") && !path.matches("/store/products/[0-9]+/photo")) throw new IOException("Invalid upload destination.");
    if (file.length < 1 || file.length > MAX_FILE) throw new IOException("Select a JPG, PNG, WebP or PDF smaller than 5 MB.");
    // A random UUID with the dashes removed keeps the boundary from appearing in the file bytes by
    // chance.
    String boundary = "Telbevik" + UUID.randomUUID().toString().replace("-", "");
    HttpURLConnection c = connection(path, true);
    try {
      c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
      try (OutputStream o = c.getOutputStream()) {
        // Each extra field becomes its own form part, with its value written through optString.
        for (Iterator<String> it = fields.keys(); it.hasNext();) {
          String key = it.next();
          o.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + fields.optString(key) + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Characters outside letters, digits, dot, underscore and dash become "_". For example,
        // "my scan (1).pdf" is sent as "my_scan__1_.pdf".
        o.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name.replaceAll("[^a-zA-Z0-9._-]", "_") + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        o.write(file); o.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
      }
      // The upload reply is capped at 2 MiB.
      return new JSONTokener(new String(finish(c, 2 * 1024 * 1024), StandardCharsets.UTF_8)).nextValue();
    } finally { c.disconnect(); }
  }
  /**
   * An authenticated GET that returns raw bytes capped at MAX_FILE, with the path checked by
   * connection.
   */
  public byte[] downloadPath(String path) throws Exception { HttpURLConnection c = connection(path, true); try { return finish(c, MAX_FILE); } finally { c.disconnect(); } }
  public byte[] download(int id) throws Exception { HttpURLConnection c = connection("/mobile/documents/" + id, true); try { return finish(c, MAX_FILE); } finally { c.disconnect(); } }
  /**
   * The status lets callers tell failures apart; NotificationJob, for example, treats 401 as a
   * lost session.
   */
  public static final class ApiError extends IOException { public final int status; public ApiError(int status, String message) { super(message); this.status = status; } }
}
