/*
 * Sets up app-wide services once per start and caches the team member list. onCreate stores the
 * singleton first. Only in the main process does it then install the crash handler, configure the
 * shared image loader and start push registration, adding the MiPush client on devices whose
 * manufacturer contains "xiaomi". Screens read members through getMemberList, which loads every
 * stored MemberInfo row through LitePal on first use. On every call it sorts the cached list in
 * place by header initial, and setMemberList replaces that cache.
 */
package com.calretor.attendance;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.calretor.attendance.bean.MemberInfo;
import com.calretor.attendance.util.CrashHandler;
import com.calretor.attendance.util.LogUtil;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.litepal.LitePalApplication;
import org.litepal.crud.DataSupport;

public class DFApplication extends LitePalApplication {
    /**
     * Assigned in onCreate, so getInstance returns null until the application object has been
     * created.
     */
    private static DFApplication instance;
    /**
     * Null means not loaded yet, so the next getMemberList reads from the database. A list passed
     * to setMemberList is sorted in place by later reads.
     */
    private List<MemberInfo> memberList;

    public static synchronized DFApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Android creates an Application object in every process of the app, so one-time setup is
        // limited to the process named after the package.
        if (isMainProcess()) {
            CrashHandler.getInstance();
            initImageLoader(this);
            PushManager.getInstance().initialize(this.getApplicationContext());

            initXiaomiPush();
        }
    }

    private void initXiaomiPush() {
        // The manufacturer is lower-cased before matching, so "Xiaomi" and "XIAOMI" both register
        // MiPush.
        if (Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {//小米手机
            LogUtil.log("AppLog", "DFApplication 采用小米推送");
            MiPushClient.registerPush(getApplicationContext(), "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        }
    }

    /**
     * Returns true only when a running process entry has both this pid and a name equal to the
     * package name. A secondary process with a different name returns false.
     */
    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run before ImageLoader.getInstance() displays anything. The weak memory cache lets the
     * garbage collector reclaim bitmaps, and LIFO loads the newest requests first. The disk cache
     * holds 50 * 1024 * 1024 = 52,428,800 bytes, and images cached in memory are limited to
     * 480x800.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.memoryCache(new WeakMemoryCache());
        config.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.memoryCacheExtraOptions(480, 800);
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Uses one default icon for loading, empty-URI and failure states. RGB_565 stores 2 bytes per
     * pixel instead of the 4 of ARGB_8888, and IN_SAMPLE_INT downsamples by whole-number factors.
     */
    public static DisplayImageOptions defaultDisplayOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_icon)
                .showImageForEmptyUri(R.drawable.default_icon)
                .showImageOnFail(R.drawable.default_icon)
                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    public void setMemberList(List<MemberInfo> memberList) {
        this.memberList = memberList;
    }

    public List<MemberInfo> getMemberList() {
        if (memberList == null) {
            memberList = new ArrayList<MemberInfo>();
            memberList.addAll(DataSupport.findAll(MemberInfo.class));

        }
        // Lists of 0 or 1 items need no sorting. Larger lists are re-sorted on every call, so a
        // list set from outside is ordered before it is returned.
        if (memberList != null && memberList.size() > 1) {
            Collections.sort(memberList, new MemberHeaderComparator());//按首字母重新排序
        }
        return memberList;
    }

    /**
     * 成员首字母排序器
     */
    public class MemberHeaderComparator implements Comparator<MemberInfo> {

        @Override
        public int compare(MemberInfo lhs, MemberInfo rhs) {
            return compareHeaders(lhs, rhs);
        }

        /**
         * 按首字母比较，首字母为空的排在前面
         */
        public int compareHeaders(MemberInfo lhs, MemberInfo rhs) {
            // Example: headers "b", "" and "Amy" sort to "", "Amy", "b", because only the
            // upper-cased first character is compared. "Amy" and "alex" compare equal, and
            // Collections.sort is stable, so such entries keep their existing relative order.
            String lhsHeader = lhs.getHeader();
            String rhsHeader = rhs.getHeader();
            if (isBlank(lhsHeader) && isBlank(rhsHeader)) {
                return 0;
            } else if (isBlank(lhsHeader)) {
                return -1;
            } else if (isBlank(rhsHeader)) {
                return 1;
            } else {
                String l = "";
                String r = "";
                try {
                    l = lhs.getHeader().toUpperCase().substring(0, 1);//第一个字母
                    r = rhs.getHeader().toUpperCase().substring(0, 1);

                } catch (Exception e) {

                }

                return l.compareTo(r);
            }

        }

        /**
         * Whitespace-only headers such as "  " count as blank and sort first.
         */
        private boolean isBlank(String text) {
            return "".equals(text.trim());
        }
    }
}
