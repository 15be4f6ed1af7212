/*
 * Robolectric tests that drive MainActivity, ApiClient, PhoneNotifications, the scheduled
 * notification job and the file provider against a local TelbevikApi HTTPS server. Each test
 * starts its own server with users ana (id 7) and ben (id 8). The test makes the server's
 * self-signed certificate trusted by swapping the process-wide HttpsURLConnection socket factory,
 * and restores the old factory afterwards. The helpers sign in through the real screen, wait for
 * background work by idling the main looper, post alerts through the server's /stub/notifications
 * route, run whatever service the pending job names, or fake a local session without the network.
 */
package com.telbevik.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telbevik.stub.TelbevikApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * oldFactory holds the default socket factory from before setUp, so stopApi can put it back.
   */
  TelbevikApi stub; String site; SSLSocketFactory oldFactory;
  Application app; NotificationManager notifications; JobScheduler jobs;

  @Before public void setUp() throws Exception {
    // Port 0 takes any free port, and each user string is name:password:id.
    stub = TelbevikApi.start(0, "ana:pw1:7", "ben:pw2:8");
    site = "https://localhost:" + stub.server.getAddress().getPort();
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    // The keystore the server created holds its self-signed certificate, and here it is loaded as
    // trust material for the client.
    try (InputStream in = new FileInputStream(TelbevikApi.STORE)) { trusted.load(in, TelbevikApi.PASSWORD.toCharArray()); }
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trusted);
    SSLContext ssl = SSLContext.getInstance("TLS");
    // Null key managers mean the client presents no certificate of its own; only the trust
    // managers matter here.
    ssl.init(null, tmf.getTrustManagers(), null);
    oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    // This default is process-wide, so it must be restored in stopApi or later tests would keep
    // trusting only this store.
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    app = RuntimeEnvironment.getApplication();
    // Granting this permission lets the job post notifications that the shadow manager can record.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    notifications = app.getSystemService(NotificationManager.class);
    jobs = app.getSystemService(JobScheduler.class);
  }

  @After public void stopApi() { stub.server.stop(0); HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory); }

  static void await(BooleanSupplier done) throws Exception {
    // This waits up to 400 rounds of 25 ms, about 10 seconds. Each round runs the queued
    // main-looper tasks, such as runOnUiThread posts, then gives background threads time to work.
    // The final assert turns a timeout into a test failure.
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
    assertTrue(done.getAsBoolean());
  }

  static String status(ActivityController<MainActivity> screen) { return ((TextView) screen.get().findViewById(R.id.status)).getText().toString(); }

  ActivityController<MainActivity> signIn(String address, String username, String password) throws Exception {
    // setup() carries the activity through create, start and resume, so onCreate has loaded the
    // saved preferences before the fields are overwritten.
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    ((EditText) screen.get().findViewById(R.id.site)).setText(address);
    ((EditText) screen.get().findViewById(R.id.username)).setText(username);
    ((EditText) screen.get().findViewById(R.id.password)).setText(password);
    screen.get().findViewById(R.id.sign_in).performClick();
    // The status text starts with "Signing in" until the background task posts its result.
    await(() -> !status(screen).startsWith("Signing in"));
    return screen;
  }

  /** Runs the pending job through the service that it names; true when it asks to run again. */
  boolean runJob() throws Exception {
    JobInfo job = jobs.getPendingJob(PhoneNotifications.JOB);
    assertNotNull(job);
    // The service class is loaded from the name stored in the JobInfo, so the test runs whatever
    // service the job actually names.
    @SuppressWarnings("unchecked") Class<JobService> type = (Class<JobService>) Class.forName(job.getService().getClassName());
    JobService service = Robolectric.buildService(type).create().get();
    // onStartJob must return true, meaning the work goes on in the background, which is then
    // awaited until jobFinished is called.
    assertTrue(service.onStartJob(null));
    await(() -> shadowOf(service).getIsJobFinished());
    return shadowOf(service).getIsRescheduleNeeded();
  }

  void event(String json) throws Exception {
    // This route needs no token; it stores or replaces the notification that has the same id.
    HttpsURLConnection c = (HttpsURLConnection) new URL(site + "/stub/notifications").openConnection();
    c.setDoOutput(true);
    try (OutputStream o = c.getOutputStream()) { o.write(json.getBytes(StandardCharsets.UTF_8)); }
    assertEquals(200, c.getResponseCode());
  }

  /**
   * For example, alert(22, 7, 0) gives id 22 for user 7, title "Job 22", delivery_id 122 and a
   * delivery destination with order_id 222.
   */
  static String alert(int id, int user, int read) {
    return "{\"id\":" + id + ",\"user_id\":" + user + ",\"title\":\"Job " + id + "\",\"message\":\"Delivery " + id + " moved\",\"is_read\":" + read
        + ",\"push_allowed\":1,\"delivery_id\":" + (100 + id) + ",\"destination\":{\"kind\":\"delivery\",\"conversation_id\":0,\"support_user\":0,\"order_id\":" + (200 + id) + "}}";
  }

  void session(int user) {
    // The expiry is one hour ahead in seconds, so valid() is true without any login request.
    new SessionStore(app).save("local", System.currentTimeMillis() / 1000 + 3600);
    PhoneNotifications.bind(app, user);
  }

  /**
   * An empty items string gives an empty array, which the tests use as the first sync that sets
   * the baseline.
   */
  void sync(String items, int user) throws Exception { PhoneNotifications.sync(app, new JSONArray("[" + items + "]"), user); }

  @Test public void signInSavesSessionBindsAlertsAndShowsErrors() throws Exception {
    // The address has a trailing slash, yet the saved site is expected without it.
    ActivityController<MainActivity> screen = signIn(site + "/", "ana", "pw1");
    assertEquals("Signed in as ana.", status(screen));
    assertTrue(new SessionStore(app).valid());
    assertEquals(site, PhoneNotifications.prefs(app).getString("site", ""));
    assertEquals(7, PhoneNotifications.uid(app));
    assertEquals(NotificationJob.class.getName(), jobs.getPendingJob(8114).getService().getClassName());
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
    // The server answers 401 for a wrong password, and the screen shows its generic failure text.
    assertEquals("The request could not be completed. Check your connection and retry.", status(signIn(site, "ana", "nope")));
    // The plain-HTTP address is rejected before any request is made.
    assertEquals("Enter a valid HTTPS website address.", status(signIn("http://x", "ana", "pw1")));
  }

  @Test public void jobSetsBaselineThenPostsNewAndDismissesRead() throws Exception {
    // Alert 21 exists before sign-in, so the first job run treats it as baseline: it posts nothing
    // and asks for no reschedule.
    event(alert(21, 7, 0));
    signIn(site, "ana", "pw1");
    assertFalse(runJob());
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    // Alert 24 belongs to user 8, so only 22 and 23 become notifications.
    event(alert(22, 7, 0)); event(alert(23, 7, 0)); event(alert(24, 8, 0));
    runJob();
    assertEquals(2, shadowOf(notifications).size());
    // Each notification is posted under the alert's own id.
    Notification shown = shadowOf(notifications).getNotification(22);
    assertEquals("Job 22", shown.extras.getString(Notification.EXTRA_TITLE));
    // The public version, shown on a locked screen, carries only a generic line instead of the
    // title.
    assertEquals("You have a delivery update", shown.publicVersion.extras.getString(Notification.EXTRA_TEXT));
    // Re-posting id 22 with is_read 1 replaces the server's copy, so the next run removes
    // notification 22 and keeps 23.
    event(alert(22, 7, 1));
    runJob();
    assertNull(shadowOf(notifications).getNotification(22));
    assertNotNull(shadowOf(notifications).getNotification(23));
  }

  @Test public void refusedOrExpiredSessionClearsAlerts() throws Exception {
    signIn(site, "ben", "pw2");
    // A planted push token shows whether the refused session also clears the push state.
    PhoneNotifications.prefs(app).edit().putString("push_token", "p").apply();
    // The server does not know this token and answers 401, after which the job unbinds: the user
    // id becomes 0, the push token is removed and no job stays pending.
    new SessionStore(app).save("revoked", System.currentTimeMillis() / 1000 + 3600);
    assertFalse(runJob());
    assertEquals(0, PhoneNotifications.uid(app));
    assertFalse(PhoneNotifications.prefs(app).contains("push_token"));
    assertNull(jobs.getPendingJob(8114));
    signIn(site, "ben", "pw2");
    // This keeps the real token but moves its expiry one second into the past, so the session
    // already fails valid() on the device.
    new SessionStore(app).save(new SessionStore(app).token(), System.currentTimeMillis() / 1000 - 1);
    runJob();
    assertEquals(0, PhoneNotifications.uid(app));
    assertNull(jobs.getPendingJob(8114));
  }

  @Test public void alertsBoxOffPollsNothingAndOnBindsAgain() throws Exception {
    ActivityController<MainActivity> screen = signIn(site, "ana", "pw1");
    CheckBox box = screen.get().findViewById(R.id.alerts);
    assertTrue(box.isChecked());
    // The click turns the box off, and the listener stores false.
    box.performClick();
    event(alert(5, 7, 0));
    // With alerts off, the job asks for no reschedule and stores -1 as alert_marker.
    assertFalse(runJob());
    assertEquals(-1, PhoneNotifications.prefs(app).getLong("alert_marker", 0));
    // All jobs are cancelled first, so a pending job afterwards can only come from ticking the box
    // again, which rebinds user 7.
    jobs.cancelAll();
    box.performClick();
    assertNotNull(jobs.getPendingJob(8114));
  }

  @Test public void tappedAlertOpensItsDestination() throws Exception {
    session(7);
    // The empty sync sets the baseline, so alert 6 in the next sync counts as new and is shown.
    sync("", 7);
    sync(alert(6, 7, 0), 7);
    // The intent saved inside the notification's PendingIntent is what a tap would deliver.
    Intent tap = shadowOf(shadowOf(notifications).getNotification(6).contentIntent).getSavedIntent();
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    screen.newIntent(tap);
    // The numbers follow from alert(6, …): delivery 100 + 6 and order 200 + 6.
    assertEquals("Alert delivery: delivery 106, order 206, conversation 0, support user 0", status(screen));
    tap.putExtra("notification_user", 8);
    // Once the user extra is 8 while 7 is bound, the launch intent leaves the status empty.
    assertEquals("", status(Robolectric.buildActivity(MainActivity.class, tap).setup()));
  }

  @Test public void changedBroadcastsForTheBoundAccountOnly() throws Exception {
    session(7);
    // Account 8 is not the bound account 7, so no broadcast is sent.
    PhoneNotifications.changed(app, new JSONObject(), 8);
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    PhoneNotifications.changed(app, new JSONObject(), 7);
    Intent sent = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals("com.telbevik.app.DATA_CHANGED", sent.getAction());
    // The package is set, so the broadcast only reaches this app.
    assertEquals("com.telbevik.app", sent.getPackage());
  }

  /**
   * Signing in through the screen first gives the SessionStore a real server token.
   */
  ApiClient client() throws Exception { signIn(site, "ana", "pw1"); return new ApiClient(site, new SessionStore(app)); }

  @Test public void uploadsDocumentAndProductPhoto() throws Exception {
    ApiClient api = client();
    JSONObject doc = (JSONObject) api.upload("%PDF".getBytes(), "my bill (1).pdf", "application/pdf", new JSONObject().put("title", "Bill"));
    // ApiClient turns the space and the parentheses into underscores, since the server stores the
    // filename exactly as sent; the size 4 is the length of "%PDF".
    assertEquals("my_bill__1_.pdf", doc.getString("name"));
    assertEquals(4, doc.getInt("size"));
    assertEquals("Bill", doc.getJSONObject("fields").getString("title"));
    JSONObject photo = (JSONObject) api.uploadTo("/store/products/12/photo", new byte[] {1, 2}, "p.png", "image/png", new JSONObject());
    // The server takes the product id from the upload path.
    assertEquals(12, photo.getInt("product_id"));
  }

  @Test public void downloadsTheUploadedBytes() throws Exception {
    ApiClient api = client();
    // Zero, 255, CR and LF check that binary data survives the multipart upload and the download
    // unchanged.
    byte[] bytes = {0, 1, 2, (byte) 255, 13, 10};
    int id = ((JSONObject) api.upload(bytes, "a.pdf", "application/pdf", new JSONObject())).getInt("id");
    assertArrayEquals(bytes, api.download(id));
    assertArrayEquals(bytes, api.downloadPath("/mobile/documents/" + id));
  }

  @Test public void apiErrorsCarryStatusAndMessage() throws Exception {
    ApiClient api = client();
    // Both request and requestQuiet return a JSON array for the notification list.
    assertTrue(api.request("/notifications", null, true) instanceof JSONArray);
    assertTrue(api.requestQuiet("/notifications", null) instanceof JSONArray);
    ApiClient.ApiError e = assertThrows(ApiClient.ApiError.class, () -> api.request("/mobile/documents/999", null, true));
    assertEquals(404, e.status);
    // Both the status and the message of the server's 404 answer reach the ApiError.
    assertEquals("No such document.", e.getMessage());
    // A temporary route answers "{oops", which is not valid JSON: paths ending in "moved" get 301
    // with a Location header, paths ending in "broken" get 500, and all others get 200.
    stub.server.createContext("/wp-json/telbevik/v1/odd/", x -> {
      int code = x.getRequestURI().getPath().endsWith("moved") ? 301 : x.getRequestURI().getPath().endsWith("broken") ? 500 : 200;
      x.getResponseHeaders().set("Location", "https://elsewhere.example/");
      byte[] b = "{oops".getBytes();
      x.sendResponseHeaders(code, b.length); x.getResponseBody().write(b); x.close();
    });
    // The redirect is not followed; it surfaces as an ApiError that keeps the 301 status.
    e = assertThrows(ApiClient.ApiError.class, () -> api.request("/odd/moved", null, true));
    assertEquals(301, e.status);
    assertTrue(e.getMessage().startsWith("Your website redirects this request."));
    e = assertThrows(ApiClient.ApiError.class, () -> api.request("/odd/broken", null, true));
    // A 500 shows the generic retry text instead of the body.
    assertEquals("The request could not be completed. Check your connection and retry.", e.getMessage());
    // A 200 response whose body cannot be parsed gives the unreadable-response message.
    assertTrue(assertThrows(Exception.class, () -> api.request("/odd/page", null, true)).getMessage().startsWith("The website returned an unreadable response."));
    stub.server.removeContext("/wp-json/telbevik/v1/odd/");
  }

  @Test public void providerServesOnlyCameraAndDocumentFiles() throws Exception {
    ContentResolver resolver = app.getContentResolver();
    File documents = new File(app.getCacheDir(), "documents"), camera = new File(app.getCacheDir(), "camera");
    documents.mkdirs(); camera.mkdirs();
    Files.write(new File(documents, "bill.pdf").toPath(), "%PDF-1".getBytes());
    // The provider maps the documents and camera folders under the cache directory.
    Uri bill = Uri.parse("content://com.telbevik.app.files/documents/bill.pdf");
    try (InputStream in = resolver.openInputStream(bill)) { assertEquals("%PDF-1", new String(in.readAllBytes())); }
    // The second column of the query holds the size, here 6 bytes for "%PDF-1".
    try (Cursor c = resolver.query(bill, null, null, null, null)) { assertTrue(c.moveToFirst()); assertEquals(6, c.getLong(1)); }
    assertEquals("application/pdf", resolver.getType(bill));
    // Files in the camera folder can be written through the provider.
    try (OutputStream out = resolver.openOutputStream(Uri.parse("content://com.telbevik.app.files/camera/shot.jpg"))) { out.write(7); }
    assertArrayEquals(new byte[] {7}, Files.readAllBytes(new File(camera, "shot.jpg").toPath()));
    // Each of these is refused: an unknown folder, a non-PDF name, a subfolder, and an encoded
    // "../".
    for (String bad : Arrays.asList("other/bill.pdf", "documents/bill.txt", "documents/a/bill.pdf", "documents/..%2Fbill.pdf"))
      assertThrows(bad, Exception.class, () -> resolver.openInputStream(Uri.parse("content://com.telbevik.app.files/" + bad)).close());
    // Documents can be read but not written.
    assertThrows(Exception.class, () -> resolver.openOutputStream(bill).close());
    // A query for an unknown folder gives null rather than throwing.
    assertNull(resolver.query(Uri.parse("content://com.telbevik.app.files/other/bill.pdf"), null, null, null, null));
  }

  @Test public void syncKeepsBaselinePerAccountAndNeverShowsAnIdTwice() throws Exception {
    session(7);
    sync("", 7);
    sync(alert(1, 7, 0), 7);
    notifications.cancelAll();
    // Alert 1 was already shown once, so showing it again posts nothing, even after the first
    // notification was cancelled.
    PhoneNotifications.show(app, new JSONObject(alert(1, 7, 0)), 7);
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    sync(alert(2, 7, 0), 7);
    assertNotNull(shadowOf(notifications).getNotification(2));
    // Binding to account 8 removes the notifications that were shown for account 7.
    session(8);
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    // The first sync for account 8 only sets the baseline. In the second, 9 is already known and
    // 10 belongs to user 7, so nothing is shown.
    sync(alert(9, 8, 0), 8);
    sync(alert(9, 8, 0) + "," + alert(10, 7, 0), 8);
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
  }

  @Test public void apiClientChecksAddressPathDestinationAndSize() throws Exception {
    SessionStore store = new SessionStore(app);
    // The rejected addresses are, in order: plain HTTP, credentials in the address, a query, a
    // fragment, and an empty host.
    for (String bad : Arrays.asList("http://x", "https://u:p@x.example", "https://x.example?a=1", "https://x.example#f", "https:///path"))
      assertEquals(bad, "Enter a valid HTTPS website address.", assertThrows(Exception.class, () -> new ApiClient(bad, store)).getMessage());
    // Surrounding spaces and trailing slashes are stripped.
    assertEquals("https://x.example/shop", new ApiClient(" https://x.example/shop// ", store).site());
    ApiClient api = client();
    // A path must start with a slash and must not contain "..", a backslash or a fragment.
    for (String bad : Arrays.asList("notifications", "/../notifications", "/a\\b", "/a#b"))
      assertEquals(bad, "Invalid app request.", assertThrows(Exception.class, () -> api.request(bad, null, true)).getMessage());
    // The product id in an upload path must be all digits.
    assertEquals("Invalid upload destination.", assertThrows(Exception.class, () -> api.uploadTo("/store/products/1a/photo", new byte[1], "a.png", "image/png", new JSONObject())).getMessage());
    // Both an empty file and one byte over MAX_FILE are refused.
    for (byte[] bad : Arrays.asList(new byte[0], new byte[ApiClient.MAX_FILE + 1]))
      assertTrue(assertThrows(Exception.class, () -> api.upload(bad, "a.pdf", "application/pdf", new JSONObject())).getMessage().startsWith("Select a JPG"));
    byte[] largest = new byte[ApiClient.MAX_FILE];
    // A file of exactly MAX_FILE bytes is accepted; its last byte is set to 9, so a download cut
    // short would not compare equal.
    largest[ApiClient.MAX_FILE - 1] = 9;
    assertArrayEquals(largest, api.download(((JSONObject) api.upload(largest, "a.pdf", "application/pdf", new JSONObject())).getInt("id")));
  }
}
