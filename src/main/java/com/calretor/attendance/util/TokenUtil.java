/*
 * Session lookups. The token and member name are read through PrefUtil from the same file, and
 * being logged in just means the token is non-empty.
 */
package com.calretor.attendance.util;

import android.content.Context;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;

/**
 * The login session stored in the "attendance" preferences ("token", "membername"), and the push
 * client id used as the device token.
 */
public class TokenUtil {

    /**
     * The stored access token, or "" before any login.
     */
    public static String getAccessToken(Context context) {
        return PrefUtil.getString(context, "token", "");
    }

    /**
     * The push client id; null until the push service has given one.
     */
    public static String getDeviceToken(Context context) {
        return PushManager.getInstance().getClientid(context);
    }

    public static boolean isLoggedIn(Context context) {
        // An empty token counts as logged out; any non-empty value counts as logged in.
        return !TextUtils.isEmpty(getAccessToken(context));
    }

    /**
     * The logged-in member's name, or "".
     */
    public static String getMemberName(Context context) {
        return PrefUtil.getString(context, "membername", "");
    }
}
