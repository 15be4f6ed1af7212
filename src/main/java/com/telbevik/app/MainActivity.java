/*
 * Lets a user sign in to a website and shows the details of an alert the user opens. The sign-in
 * button reads the address, name and password, then runs the login request on a single background
 * thread. On success it saves the token, the normalized site and the user id, hands that id to
 * PhoneNotifications.bind, and posts the outcome back to the UI thread. The alerts checkbox and
 * the last site are stored in PhoneNotifications preferences. Launch and new intents both go
 * through open, which only reacts to alerts for the currently bound user.
 */
package com.telbevik.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * With one thread, repeated sign-in taps run one after another in the order they were made;
   * onDestroy shuts it down.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.main);
    ((EditText) findViewById(R.id.site)).setText(PhoneNotifications.prefs(this).getString("site", ""));
    CheckBox alerts = findViewById(R.id.alerts);
    // Alerts count as on when the preference has never been written.
    alerts.setChecked(PhoneNotifications.prefs(this).getBoolean("alerts", true));
    alerts.setOnCheckedChangeListener((box, on) -> {
      PhoneNotifications.prefs(this).edit().putBoolean("alerts", on).apply();
      // Switching alerts off only stores false; switching on rebinds, but only when a user id
      // above zero is already stored.
      if (on && PhoneNotifications.uid(this) > 0) PhoneNotifications.bind(this, PhoneNotifications.uid(this));
    });
    findViewById(R.id.sign_in).setOnClickListener(v -> signIn());
    // Handles a launch that came from tapping a notification.
    open(getIntent());
  }

  /**
   * Replacing the stored intent makes later getIntent calls return this one rather than the launch
   * intent.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); open(intent); }

  @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }

  private String text(int id) { return ((EditText) findViewById(id)).getText().toString(); }
  private void status(String text) { ((TextView) findViewById(R.id.status)).setText(text); }

  private void signIn() {
    // The fields are read here on the UI thread, because the background task must not touch views.
    String site = text(R.id.site), username = text(R.id.username), password = text(R.id.password);
    status("Signing in...");
    worker.execute(() -> {
      String result; boolean signedIn = false;
      try {
        SessionStore store = new SessionStore(this);
        ApiClient api = new ApiClient(site, store);
        JSONObject login = (JSONObject) api.request("/mobile/login", new JSONObject().put("username", username).put("password", password), false);
        store.save(login.getString("token"), login.getLong("expires"));
        PhoneNotifications.prefs(this).edit().putString("site", api.site()).apply();
        PhoneNotifications.bind(this, login.getInt("user_id"));
        result = "Signed in as " + username + "."; signedIn = true;
      } catch (Exception e) { result = e.getMessage(); }
      // These are copied into effectively final locals for the lambda. Notification permission is
      // requested only after a successful sign-in, and only on SDK 33 or later.
      String shown = result; boolean ask = signedIn && Build.VERSION.SDK_INT >= 33;
      runOnUiThread(() -> {
        status(shown);
        if (ask) requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 1);
      });
    });
  }

  private void open(Intent intent) {
    int user = intent.getIntExtra("notification_user", 0);
    // A missing extra reads as 0 and is ignored. An alert for any user other than the bound one
    // (for example 8 while 7 is bound) leaves the status unchanged.
    if (user <= 0 || user != PhoneNotifications.uid(this)) return;
    status("Alert " + intent.getStringExtra("notification_kind") + ": delivery " + intent.getIntExtra("delivery_id", 0)
        + ", order " + intent.getIntExtra("order_id", 0) + ", conversation " + intent.getIntExtra("conversation_id", 0)
        + ", support user " + intent.getIntExtra("support_user", 0));
  }
}
