// Stand-in for the WeChat SDK (not served by any registry): createWXAPI gives an API that answers
// as on a phone without WeChat: registerApp is true only when com.tencent.mm is installed;
// sendReq shares nothing, logs (android.util.Log) what would have been shared and returns false.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.platformtools.MMApplicationContext;

public final class WXAPIFactory {
    private static final String TAG = "WXAPI";

    private WXAPIFactory() {
    }

    /**
     * checkSignature is ignored here; in the WeChat SDK it decides whether WeChat's app signature
     * is checked.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        MMApplicationContext.setContext(context);
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.i(TAG, "registerApp(" + id + "): WeChat is not installed");
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req instanceof SendMessageToWX.Req) {
                    SendMessageToWX.Req r = (SendMessageToWX.Req) req;
                    WXMediaMessage m = r.message;
                    String url = m != null && m.mediaObject instanceof WXWebpageObject
                            ? ((WXWebpageObject) m.mediaObject).webpageUrl : null;
                    Log.i(TAG, "sendReq not sent (no WeChat): scene=" + r.scene
                            + " title=" + (m == null ? null : m.title)
                            + " description=" + (m == null ? null : m.description)
                            + " url=" + url);
                } else {
                    Log.i(TAG, "sendReq not sent (no WeChat): " + req);
                }
                return false;
            }
        };
    }
}
