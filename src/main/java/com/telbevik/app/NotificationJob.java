/*
 * Runs the periodic notification poll on a single background thread. onStartJob snapshots the
 * bound account and token, then returns true because the work finishes asynchronously. The worker
 * either clears stale alert state or fetches notifications and hands them to
 * PhoneNotifications.sync. onStopJob sets stopped, which keeps the worker from syncing or calling
 * jobFinished; it then interrupts the worker and asks for a reschedule.
 */
package com.telbevik.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public final class NotificationJob extends JobService {
  private ExecutorService worker; private volatile boolean stopped;

  @Override public boolean onStartJob(JobParameters params) {
    // Taken before the request so a 401 can be matched against the account and token that made it.
    final int uid = PhoneNotifications.uid(this);
    final String token = new SessionStore(this).token();
    stopped = false; worker = Executors.newSingleThreadExecutor();
    worker.execute(() -> {
      // Only a failed poll asks the scheduler for a retry.
      boolean reschedule = true;
      try {
        try {
          int currentUid = PhoneNotifications.uid(this);
          SessionStore store = new SessionStore(this);
          // A bound account with an invalid session loses its alerts and push state.
          if (currentUid > 0 && !store.valid()) { PhoneNotifications.clear(this); PushManager.clear(this); }
          if (currentUid > 0 && store.valid() && PhoneNotifications.prefs(this).getBoolean("alerts", true)) {
            Object body = new ApiClient(PhoneNotifications.prefs(this).getString("site", "https://delivery-site.example"), store).request("/notifications", null, true);
            if (!stopped && body instanceof JSONArray) PhoneNotifications.sync(this, (JSONArray) body, currentUid);
          }
          reschedule = false;
        }
        catch (ApiClient.ApiError e) {
          // State is cleared only if the account and token are unchanged, so a login made during
          // the request survives.
          if (e.status == 401) { if (PhoneNotifications.uid(this) == uid && new SessionStore(this).token().equals(token)) { PhoneNotifications.clear(this); PushManager.clear(this); } reschedule = false; }
        }
        catch (Exception ignored) {}
      }
      catch (Throwable e) { reschedule = false; throw e; }
      finally { if (!stopped) jobFinished(params, reschedule); if (worker != null) worker.shutdown(); }
    });
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) { stopped = true; if (worker != null) worker.shutdownNow(); return true; }
}
