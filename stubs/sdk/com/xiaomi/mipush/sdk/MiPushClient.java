// Stand-in for the Xiaomi push SDK (not served by any registry): registerPush and unregisterPush
// keep the registration state in SharedPreferences "mipush" (keys "registered", "appId").
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private static final String PREFS = "mipush";

    private MiPushClient() {
    }

    /**
     * appKey is ignored and nothing reaches Xiaomi's push service; only local state changes.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("registered", true)
                .putString("appId", appId)
                .commit();
    }

    public static void unregisterPush(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("registered", false)
                .remove("appId")
                .commit();
    }
}
