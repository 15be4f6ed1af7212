/*
 * Written after a login and passed to ApiClient; valid() needs both a non-empty token and an
 * expiry that has not yet passed.
 */
package com.telbevik.app;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in session: its token and expiry (Unix seconds), in private preferences. */
public final class SessionStore {
  private final SharedPreferences prefs;

  public SessionStore(Context context) { prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE); }

  public String token() { return prefs.getString("token", ""); }
  /**
   * The expiry is in seconds, so it is scaled to milliseconds before the comparison; an expiry
   * that was never saved reads as 0 and is always past.
   */
  public boolean valid() { return !token().isEmpty() && prefs.getLong("expires", 0) * 1000 > System.currentTimeMillis(); }
  /**
   * apply() writes to disk later, but the in-memory values change at once, so token() and valid()
   * see the new session immediately.
   */
  public void save(String token, long expires) { prefs.edit().putString("token", token).putLong("expires", expires).apply(); }
}
