// Stand-in for the WeChat SDK (not served by any registry): the package name of the app that made
// the WeChat API (captured by WXAPIFactory.createWXAPI), or "" before that.
package com.tencent.mm.sdk.platformtools;

import android.content.Context;

public final class MMApplicationContext {
    private static String packageName = "";

    private MMApplicationContext() {
    }

    public static void setContext(Context context) {
        packageName = context != null ? context.getPackageName() : "";
    }

    public static String getPackageName() {
        return packageName;
    }
}
