/*
 * Removes the saved push token and its registration time from PhoneNotifications preferences.
 */
package com.telbevik.app;

import android.content.Context;

final class PushManager {
  static void clear(Context context) { PhoneNotifications.prefs(context).edit().remove("push_token").remove("push_registered_at").apply(); }
}
