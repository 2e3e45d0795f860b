/*
 * Robolectric tests for the sign tab: signing at the team's place or away from it, face photos,
 * red packets, choosing and managing places, sign-in records and the rest-day prompt. startSignTab
 * logs in and stores main and sign, and view, text, tap, relocate and signAndOpenRecords read
 * through those fields, so every test calls it (or sets main itself) before using them. tap spaces
 * taps apart in real time with lastTap, because the tab ignores taps that come too close together.
 * takePhoto stands in for the camera and registers MediaScanner, so the photo can be converted and
 * uploaded.
 */
package com.calretor.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.calretor.attendance.leave.SignFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Extras;
import stubserver.Signs;
import stubserver.Workflow;

public class SignJobsTest extends AppCase {
    /**
     * The name of the server's first place, the team's headquarters, which the location hints and
     * records refer to.
     */
    private static final String HQ = "总部办公室";

    private MainActivity main;
    private SignFragment sign;
    /**
     * Holds the real-clock time of the last tap; it starts at 0, so the first tap never waits.
     */
    private long lastTap;

    @Test
    public void signInAtTheTeamsPlaceStoresARecordAndOpensTheRecords() {
        // With no pool, signing leads straight to the records; redPacketTest leaves the pool set
        // and gets a red-packet dialog instead.
        server.teams.get(0).pool = null;
        startSignTab("lina", "已到达" + HQ + "，可以签到");
        assertEquals(HQ, text(R.id.tv_sgin_pos));
        assertEquals("星期二 正常班 09:00-18:00", text(R.id.tv_workday_times));

        SignRecordsActivity records = signAndOpenRecords();
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        Signs.SignIn record = server.signIns.get(0);
        assertEquals(2, record.memberId);
        assertEquals(1, record.positionId);
        assertTrue(record.inScope);
        assertEquals("上海市黄浦区人民大道200号", record.address);
        // The row shows only a start time, since this is the day's only sign-in.
        waitForTexts(records, "李娜", "2026-12-15 星期二", "上班：08:55 下班：--:--");
    }

    @Test
    public void farAwayTheTabShowsTheDistanceAndRefusesOrWarnsAsThePlaceAllows() {
        server.teams.get(0).pool = null;
        // The device is moved before login, so the first fix is already 2224.0 metres from the
        // place; the button stays disabled while the place does not allow signing outside its
        // range.
        AppDriver.placeDevice(31.2504, 121.4737, "上海市静安区北京西路1号");
        startSignTab("lina", "距离" + HQ + " 2224.0米，不在指定范围内");
        assertFalse(view(R.id.btn_sign).isEnabled());

        // The flag is changed on the server, so only a new location request (relocate) brings the
        // warning instead of the refusal.
        server.positions.get(0).allowedOutsideScope = true;
        relocate("距离" + HQ + " 2224.0米，签到将被置疑");
        assertTrue(view(R.id.btn_sign).isEnabled());
        signAndOpenRecords();
        Signs.SignIn record = server.signIns.get(0);
        assertEquals(2224, record.distance);
        assertFalse(record.inScope);
    }

    @Test
    public void whereAFacePhotoIsRequiredItIsTakenUploadedAndSignedWith() throws IOException {
        server.teams.get(0).pool = null;
        server.teams.get(0).signInNeedFace = true;
        startSignTab("lina", "可以签到");
        tap(R.id.btn_sign);
        // Without a photo, the tap gives a toast and no record is sent.
        assertEquals("请先拍照后签到", ShadowToast.getTextOfLatestToast());
        assertTrue(server.signIns.isEmpty());

        takePhoto();
        signAndOpenRecords();
        String facePic = server.signIns.get(0).facePic;
        // The upload is stored under the server's /files/ path as a .jpg, and the sign-in carries
        // that URL.
        assertTrue(facePic, facePic.startsWith(server.origin() + "/files/") && facePic.endsWith(".jpg"));
    }

    @Test
    public void afterAPhotoTheTabLocatesAgainWhenTheUserNextComesBack() throws IOException {
        server.teams.get(0).pool = null;
        startSignTab("lina", "已到达" + HQ + "，可以签到");
        takePhoto();
        // The first return comes within 3 s of the last fix and does not locate again; the device
        // is moved only after it.
        leaveAndReturn(); // back from the camera
        AppDriver.placeDevice(31.2504, 121.4737, "上海市静安区北京西路1号");
        // After more than 3 s the second return locates again and shows the new distance, which
        // proves the return after the photo left relocation on.
        AppDriver.sleep(3100);
        leaveAndReturn();
        AppDriver.waitFor(() -> text(R.id.tv_location).contains("2224.0米"));
    }

    @Test
    public void aSignInWithARedPacketOpensItAndShowsTheLuckOfAll() {
        Extras.RpLog older = new Extras.RpLog(); // a grab from another, older pool
        older.id = 90;
        older.settingId = 9;
        older.teamId = 1;
        older.memberId = 3;
        older.money = 5;
        // This grab is at index 0, so the grab from this sign-in lands at index 1, and the detail
        // must not show its 5.00 because it belongs to pool 9.
        server.rpLogs.add(older);
        startSignTab("lina", "可以签到");
        tap(R.id.btn_sign);
        Dialog packet = redPacketDialog();
        assertEquals("签到红包，恭喜发财！", ((TextView) packet.findViewById(R.id.tv_greeting)).getText().toString());
        packet.findViewById(R.id.btn_open_money).performClick();
        GrabActivity grab = AppDriver.next(main);
        assertEquals("1.88", ((TextView) grab.findViewById(R.id.tv_money_amount)).getText().toString());
        assertEquals(2, server.rpLogs.get(1).memberId);
        assertEquals(1.88, server.rpLogs.get(1).money, 1e-9);
        assertFalse(packet.isShowing());

        // the next day's first sign-in brings another packet; its link shows who got what
        server.clock = Clock.offset(server.clock, Duration.ofDays(1));
        tap(R.id.btn_sign);
        packet = redPacketDialog();
        packet.findViewById(R.id.tv_check_lucky).performClick();
        RpDetaiActivity detail = AppDriver.next(main);
        waitForTexts(detail, "李娜", "1.88元");
        assertFalse(AppDriver.texts(detail).contains("5.00元"));
    }

    @Test
    public void anotherPlaceIsChosenAndSignedAt() {
        server.teams.get(0).pool = null;
        Signs.Position branch = new Signs.Position();
        branch.id = 50;
        branch.teamId = 1;
        branch.name = "浦东分部";
        branch.lng = 121.5054;
        branch.lat = 31.2304;
        branch.errorScope = 200;
        branch.allowedOutsideScope = true;
        branch.isMobile = true;
        // Even though the branch is listed first, the tab chooses HQ because it is nearer.
        server.positions.add(0, branch); // listed first: the tab still picks the nearer HQ
        startSignTab("lina", "已到达" + HQ + "，可以签到");

        tap(R.id.tv_sgin_pos);
        SelectPositionActivity select = AppDriver.nextForResult(main);
        Intent asked = select.getIntent();
        ListView list = (ListView) select.findViewById(R.id.lv_positions);
        assertEquals(2, list.getCount());
        // Position 0 is the branch, because it was inserted at the front of the server's list.
        list.performItemClick(null, 0, 0);
        assertTrue(select.isFinishing());
        // Robolectric does not deliver the result by itself, so the chooser's result code and
        // intent are passed back to main by hand.
        shadowOf(main).receiveResult(asked, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("浦东分部", text(R.id.tv_sgin_pos));
        assertTrue(text(R.id.tv_location), text(R.id.tv_location).startsWith("距离浦东分部 3"));

        signAndOpenRecords();
        assertEquals(50, server.signIns.get(0).positionId);
        // The branch allows signing outside its range, so the sign-in is stored but marked out of
        // scope.
        assertFalse(server.signIns.get(0).inScope);
    }

    @Test
    public void theManagerAddsAPlaceHereAndEditsItAndTheSignTabOffersIt() {
        startSignTab("manager", "可以签到");
        // The manager can see the link to manage places.
        assertEquals(View.VISIBLE, view(R.id.tv_correct_pos).getVisibility());
        tap(R.id.tv_correct_pos);
        ActivityController<SignPostionsActivity> places =
                Robolectric.buildActivity(SignPostionsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ListView list = (ListView) places.get().findViewById(R.id.lv_correct_positions);
        // With one place on the server, the count of 3 includes the header and the footer.
        AppDriver.waitFor(() -> list.getCount() == 3);

        places.get().findViewById(R.id.iv_add).performClick();
        CorrectSignActivity add = AppDriver.next(places.get());
        ((EditText) add.findViewById(R.id.et_name)).setText("仓库");
        ((EditText) add.findViewById(R.id.et_distance)).setText("300");
        add.findViewById(R.id.ll_mobile_sign).performClick();
        add.findViewById(R.id.tv_get_positions).performClick();
        TextView location = (TextView) add.findViewById(R.id.tv_location);
        // The add screen fills the device's own coordinates only after the location is fetched,
        // and saving needs them.
        AppDriver.waitFor(() -> location.getText().toString().equals(AppDriver.LNG + " , " + AppDriver.LAT));
        add.findViewById(R.id.btn_ok).performClick();
        AppDriver.waitFor(add::isFinishing);
        assertEquals("校正成功", ShadowToast.getTextOfLatestToast());
        // The new place comes after HQ, at index 1.
        Signs.Position created = server.positions.get(1);
        assertEquals(300, created.errorScope);
        assertEquals(AppDriver.LAT, created.lat, 1e-9);

        // Pausing and resuming the list reloads it, which now shows two places and a count of 4.
        places.pause().resume();
        AppDriver.waitFor(() -> list.getCount() == 4);
        // Position 2, after the header and HQ, is the new place.
        list.performItemClick(null, 2, 0);
        CorrectSignActivity edit = AppDriver.next(places.get());
        AppDriver.settle(); // its getsingle answer fills the fields again
        assertEquals("修改考勤地点", ((TextView) edit.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("300", ((EditText) edit.findViewById(R.id.et_distance)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_name)).setText("一号仓库");
        edit.findViewById(R.id.btn_ok).performClick();
        AppDriver.waitFor(edit::isFinishing);
        // Only the name was changed; the saved coordinates stay as they were first fetched.
        assertEquals("一号仓库", created.name);
        assertEquals(AppDriver.LNG, created.lng, 1e-9);

        // relocate makes the tab load the places again, so the chooser now offers the new place
        // too.
        relocate("可以签到");
        tap(R.id.tv_sgin_pos);
        waitForTexts(AppDriver.nextForResult(main), HQ, "一号仓库");
    }

    @Test
    public void recordsPageOnAndADayShowsItsPunchesAndThePhotoFullScreen() throws IOException {
        server.teams.get(0).pool = null;
        for (int day = 1; day <= 20; day++) {
            Signs.SignIn old = new Signs.SignIn();
            old.id = 500 + day;
            old.memberId = 3;
            old.teamId = 1;
            // One old sign-in per day for member 3, from 1 to 20 days ago, each older than lina's
            // sign-in today.
            old.time = server.clock.millis() - day * 86400000L;
            old.positionId = 1;
            old.positionName = HQ;
            old.address = "上海市黄浦区人民大道200号";
            old.inScope = true;
            server.signIns.add(old);
        }
        startSignTab("lina", "可以签到");
        takePhoto();
        SignRecordsActivity records = signAndOpenRecords();
        ListView list = (ListView) records.findViewById(R.id.lv_records);
        // The first page holds 20 of the 21 records; the 2 added to the count are the header and
        // the footer.
        AppDriver.waitFor(() -> list.getCount() == 2 + 20);
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick(); // the footer: load more
        AppDriver.waitFor(() -> list.getCount() == 2 + 21);
        // A second tap on the footer must not add or repeat rows once everything is loaded.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick(); // past the end: nothing more
        AppDriver.settle();
        assertEquals(2 + 21, list.getCount());

        // Position 1 is the newest row, lina's sign-in with its photo.
        list.performItemClick(null, 1, 0);
        SignDetailActivity detail = AppDriver.next(records);
        ListView punches = (ListView) detail.findViewById(R.id.lv_punch);
        waitForTexts(detail, "李娜", "手机", "定位地点：上海市黄浦区人民大道200号", "考勤地点：" + HQ);

        punches.getAdapter().getView(0, null, punches).findViewById(R.id.iv_photo).performClick();
        ShowImageActivity photo = AppDriver.next(detail);
        // lina's sign-in was added after the 20 old ones, so it is at index 20.
        assertEquals(server.signIns.get(20).facePic, photo.getIntent().getStringExtra("url"));
    }

    @Test
    public void recordsRowsShowTheirOwnLeaveAndARowTappedWhileATabLoadsOpensThatDay() {
        server.teams.get(0).pool = null;
        for (int day = 1; day <= 12; day++) {
            Signs.SignIn old = new Signs.SignIn();
            old.id = 500 + day;
            old.memberId = 2;
            old.teamId = 1;
            old.time = server.clock.millis() - day * 86400000L;
            old.positionId = 1;
            old.positionName = HQ;
            // The sign-in one day ago is the only one with checkType 0, and its detail must show
            // the web sign-in and its IP.
            old.checkType = day == 1 ? 0 : 1; // a web sign-in yesterday
            old.ip = "10.8.0.15";
            server.signIns.add(old);
        }
        Workflow.Request leave = new Workflow.Request(); // the oldest four days, at the list's end
        leave.kind = Workflow.LEAVE;
        leave.id = leave.workflowId = 900;
        leave.teamId = 1;
        leave.memberId = 2;
        // The leave runs from an hour before the sign-in 12 days ago to 9 days ago, so it covers
        // the four oldest rows.
        leave.dateStart = server.clock.millis() - 12 * 86400000L - 3600000L;
        leave.dateEnd = server.clock.millis() - 9 * 86400000L;
        leave.leaveType = 1;
        leave.state = Workflow.APPROVED;
        server.leaves.add(leave);
        startSignTab("lina", "可以签到");
        tap(R.id.tv_records);
        SignRecordsActivity records = AppDriver.next(main);
        ListView list = (ListView) records.findViewById(R.id.lv_records);
        AppDriver.waitFor(() -> list.getCount() == 2 + 12);
        // Scrolling 30 × 100 px down and then back up makes the list reuse row views that had
        // shown leave for the top rows.
        for (int step : new int[]{100, -100}) { // to the end and back: the top rows reuse the ones with leave
            for (int i = 0; i < 30; i++) {
                list.scrollListBy(step);
            }
        }
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Subtracting 1 skips the header; the bounds check also skips the footer, so each
            // visible row is compared with a view built fresh for the same position.
            int row = list.getFirstVisiblePosition() + i - 1;
            if (row >= 0 && row < rows.getCount()) {
                assertEquals(AppDriver.texts(rows.getView(row, null, list)), AppDriver.texts(list.getChildAt(i)));
            }
        }

        records.findViewById(R.id.tv_my).performClick();
        // The row is tapped before the tab's answer has replaced the rows, and the detail must
        // still be for the row that was shown, the web sign-in.
        list.performItemClick(null, 1, 0); // before the tab's answer
        SignDetailActivity detail = AppDriver.next(records);
        waitForTexts(detail, "李娜", "网页签到", "IP地址：10.8.0.15");
    }

    @Test
    public void theManagersPlacesPageOnToTheLastOne() {
        // With HQ these make 41 places, which come in pages of 20, 20 and 1.
        for (int i = 1; i <= 40; i++) {
            Signs.Position place = new Signs.Position();
            place.id = 100 + i;
            place.teamId = 1;
            place.name = "网点" + i;
            server.positions.add(place);
        }
        startSignTab("manager", "可以签到");
        tap(R.id.tv_correct_pos);
        ListView list = (ListView) AppDriver.next(main).findViewById(R.id.lv_correct_positions);
        AppDriver.waitFor(() -> AppDriver.rows(list).size() == 20);
        for (int page = 2; page <= 3; page++) {
            list.getAdapter().getView(list.getCount() - 1, null, list).performClick(); // the footer: load more
            AppDriver.settle();
        }
        // The set check rules out a place being repeated across pages.
        assertEquals(41, AppDriver.rows(list).size());
        assertEquals(41, new HashSet<>(AppDriver.rows(list)).size());
    }

    @Test
    public void onARestDayTheTabOffersAnOvertimeRequest() {
        // Four days after Tuesday is Saturday, a rest day, so the tab shows its dialog right after
        // login instead of locating.
        server.clock = Clock.offset(server.clock, Duration.ofDays(4));
        main = login("lina", "123456");
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("今天（星期六）不是工作日，需要签到请先提交加班申请",
                ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals(CreateOvertimeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewPlaceNeedsANameAWayToSignAndALocation() {
        startSignTab("manager", "可以签到");
        tap(R.id.tv_correct_pos);
        SignPostionsActivity places = AppDriver.next(main);
        places.findViewById(R.id.iv_add).performClick();
        CorrectSignActivity add = AppDriver.next(places);
        add.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入位置名称", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_name)).setText("仓库");
        add.findViewById(R.id.btn_ok).performClick();
        assertEquals("请勾选考勤方式", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.ll_mobile_sign).performClick();
        add.findViewById(R.id.btn_ok).performClick();
        // The missing location is checked last, and no place is created, so the server still has
        // only HQ.
        AppDriver.waitFor(() -> "请先获取考勤地点的位置".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        assertEquals(1, server.positions.size());
    }

    // ---- the sign tab as a user drives it

    private void startSignTab(String login, String locationHint) {
        main = login(login, "123456");
        sign = (SignFragment) main.getSupportFragmentManager().findFragmentByTag("sign");
        // Waiting for the hint makes sure the first fix and the places have loaded before the test
        // taps anything.
        AppDriver.waitFor(() -> text(R.id.tv_location).contains(locationHint));
    }

    private View view(int id) {
        return sign.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The tab takes a second tap only 2 s after the last one (real time). */
    private void tap(int id) {
        // Sleeps for whatever is left of 2100 ms since the last tap; a tap 500 ms after the
        // previous one waits 1600 ms.
        AppDriver.sleep(Math.max(0, lastTap + 2100 - System.currentTimeMillis()));
        lastTap = System.currentTimeMillis();
        view(id).performClick();
    }

    /** Taps the location, which locates anew (3 s after the last fix), and waits for the hint. */
    private void relocate(String locationHint) {
        // Waiting out the 3 s window makes sure the tap on the location starts a new fix.
        AppDriver.sleep(3100);
        boolean[] shown = new boolean[1];
        ((TextView) view(R.id.tv_location)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence t, int start, int before, int count) {
            }

            // The flag is set only once the text changes, so a hint that was already shown, such
            // as "可以签到", does not pass the wait before the new fix arrives.
            public void afterTextChanged(Editable t) {
                shown[0] = true;
            }
        });
        tap(R.id.tv_location);
        AppDriver.waitFor(() -> shown[0] && text(R.id.tv_location).contains(locationHint));
    }

    /** The user leaves the app and comes back to it. */
    private void leaveAndReturn() {
        // The calls follow Android's lifecycle order on main itself, so the tab's own pause and
        // resume code runs.
        Instrumentation device = new Instrumentation();
        device.callActivityOnPause(main);
        device.callActivityOnStop(main);
        device.callActivityOnRestart(main);
        device.callActivityOnStart(main);
        device.callActivityOnResume(main);
        AppDriver.settle();
    }

    private SignRecordsActivity signAndOpenRecords() {
        tap(R.id.btn_sign);
        return AppDriver.next(main);
    }

    private static void waitForTexts(Activity activity, String... parts) {
        try {
            AppDriver.waitFor(() -> AppDriver.texts(activity).containsAll(Arrays.asList(parts)));
        } catch (AssertionError e) {
            // The error is thrown again with every text on the screen, so a failed wait shows what
            // was shown instead.
            throw new AssertionError(AppDriver.texts(activity).toString(), e);
        }
    }

    private Dialog redPacketDialog() {
        // The wait requires a dialog that is showing and has the greeting view, so an earlier or
        // closed dialog is not mistaken for the packet.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_greeting) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the photo; the camera writes a small JPEG to the file the app asked for and hands back RESULT_OK. */
    private void takePhoto() throws IOException {
        // The provider must be in place before the tap, because the camera's file output goes
        // through the MediaStore authority.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        tap(R.id.iv_capture);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app chooses the output file, and the fake camera writes a 64 × 48 JPEG at quality 90
        // to that path before returning RESULT_OK.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream file = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /**
     * The device's media scanner: Android converts a camera intent's file: output (apps targeting
     * below R) with MediaStore.scanFile; this one indexes the file under its own path.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Returns the file: Uri of the path it receives as arg under EXTRA_STREAM; the other
            // methods do nothing and return null, 0 or true.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
