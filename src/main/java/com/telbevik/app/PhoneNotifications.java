/*
 * Manages per-account system notifications backed by the private "app" preferences. The keys are
 * alert_user (bound account, 0 when none), alert_marker (highest notification id seen), alert_seen
 * (ids already shown) and the alerts switch. bind ties the state to an account and schedules
 * NotificationJob. sync compares each polled list with the marker and calls show or dismiss, and
 * clear cancels the job, all alerts and the state. The mutating methods are synchronized on the
 * class.
 */
package com.telbevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Preference-gated operating-system notifications. */
public final class PhoneNotifications {
  static final String CHANNEL = "delivery_alerts";
  /**
   * The same id is used to schedule and to cancel the poll job, so a new schedule replaces the old
   * one.
   */
  static final int JOB = 8114;

  static SharedPreferences prefs(Context context) { return context.getSharedPreferences("app", Context.MODE_PRIVATE); }
  static int uid(Context context) { return prefs(context).getInt("alert_user", 0); }

  static void channel(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Creating a channel that already exists does not duplicate it, so this is called before each
    // post.
    manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Jobs, offers and delivery updates", NotificationManager.IMPORTANCE_HIGH));
  }
  /**
   * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip that
   * check.
   */
  static boolean allowed(Context context) {
    return prefs(context).getBoolean("alerts", true) && uid(context) > 0 && new SessionStore(context).valid()
        && (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED)
        && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }

  /** Bind local polling to the authenticated account; old messages are never displayed on switch. */
  static synchronized void bind(Context context, int userId) {
    // On an account switch, the old alerts are cleared and the marker is reset to -1. The next
    // sync therefore only sets a baseline and shows nothing from the new account's backlog.
    if (uid(context) != userId) {
      clear(context);
      prefs(context).edit().putInt("alert_user", userId).putLong("alert_marker", -1L).remove("push_token").remove("push_registered_at").apply();
    }
    channel(context);
    if (prefs(context).getBoolean("alerts", true)) {
      // Polls every 15 minutes (900,000 ms) on any network, and the schedule persists across
      // reboots.
      JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, NotificationJob.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000L).setPersisted(true).build();
      context.getSystemService(JobScheduler.class).schedule(job);
    }
  }

  static synchronized void clear(Context context) {
    context.getSystemService(JobScheduler.class).cancel(JOB);
    context.getSystemService(NotificationManager.class).cancelAll();
    prefs(context).edit().remove("alert_user").remove("alert_marker").remove("alert_seen").apply();
  }

  /** New unread server notifications for this account become operating-system alerts. */
  static synchronized void sync(Context context, JSONArray notifications, int userId) {
    // A list fetched for an account that is no longer bound, or with an invalid session, is
    // dropped.
    if (uid(context) != userId || !new SessionStore(context).valid()) return;
    // -1 means no baseline yet, so nothing is shown on that sync; after it the baseline is at least 0.
    long oldMarker = prefs(context).getLong("alert_marker", -1), newMarker = Math.max(oldMarker, 0);
    for (int i = 0; i < notifications.length(); i++) {
      JSONObject item = notifications.optJSONObject(i);
      // An item with no user_id counts as this user's item.
      if (item == null || item.optInt("user_id", userId) != userId) continue;
      // Example: with a marker of 10, unread id 12 is shown, read id 11 is dismissed, unread id 9
      // is ignored, and the marker becomes 12. On the first sync the marker is -1, nothing is
      // shown, and the marker becomes the highest id.
      long id = item.optLong("id"); newMarker = Math.max(newMarker, id);
      if (item.optInt("is_read") != 0) dismiss(context, (int) id);
      else if (oldMarker >= 0 && id > oldMarker) show(context, item, userId);
    }
    prefs(context).edit().putLong("alert_marker", newMarker).apply();
  }

  static synchronized void show(Context context, JSONObject item, int userId) {
    // An item with push_allowed false is synced but never posted.
    if (uid(context) != userId || !allowed(context) || !item.optBoolean("push_allowed", true)) return;
    int id = item.optInt("id");
    if (id <= 0) return;
    // The stored set is copied because the set returned by getStringSet must not be modified.
    Set<String> seen = new HashSet<>(prefs(context).getStringSet("alert_seen", Collections.emptySet()));
    if (!seen.add(String.valueOf(id))) return;
    while (seen.size() > 200) seen.remove(Collections.min(seen, Comparator.comparingLong(Long::parseLong)));
    prefs(context).edit().putStringSet("alert_seen", seen).apply();
    channel(context);
    Intent open = destinationIntent(context, item, userId);
    // Using the notification id as the request code gives each alert its own PendingIntent.
    // FLAG_UPDATE_CURRENT refreshes its extras if the same id comes again.
    PendingIntent pending = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The lock-screen version shows only generic text, not the title or message.
    Notification publicVersion = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle("Telbevik")
        .setContentText("You have a delivery update")
        .build();
    Notification notification = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.notification_icon).setColor(0xFF1260DF).setContentTitle(item.optString("title", "Telbevik update"))
        .setContentText(item.optString("message")).setStyle(new Notification.BigTextStyle().bigText(item.optString("message")))
        .setContentIntent(pending).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(publicVersion).setAutoCancel(true).build();
    // Posting under the server id lets dismiss cancel it and makes a repeat id replace the alert
    // rather than stack.
    context.getSystemService(NotificationManager.class).notify(id, notification);
  }

  static Intent destinationIntent(Context context, JSONObject item, int userId) {
    // Routing fields come from the nested "destination" object if present, otherwise from the item
    // itself. Missing values become 0 or "".
    JSONObject d = item.optJSONObject("destination"); if (d == null) d = item;
    return new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra("notification_user", userId)
        .putExtra("notification_id", item.optInt("id")).putExtra("delivery_id", item.optInt("delivery_id"))
        .putExtra("notification_kind", d.optString("kind")).putExtra("conversation_id", d.optInt("conversation_id"))
        .putExtra("support_user", d.optInt("support_user")).putExtra("order_id", d.optInt("order_id"));
  }
  static void changed(Context context, JSONObject item, int userId) {
    // The broadcast is limited to this app's own package and is sent only while the same account
    // is bound and its session is valid.
    if (uid(context) == userId && new SessionStore(context).valid())
      context.sendBroadcast(new Intent(context.getPackageName() + ".DATA_CHANGED").setPackage(context.getPackageName()));
  }
  static void dismiss(Context context, int id) { context.getSystemService(NotificationManager.class).cancel(id); }
}
