/*
 * Robolectric tests for the statistics tab and for the lists reached from the tabs and from
 * settings: red-packet logs, feedback topics, and leave and overtime records. Each test first
 * fills the inherited server's lists through the helpers at the bottom (request, signIn, grab,
 * topic), then logs in and drives the screens. The list helpers share one layout rule: the
 * adapter's first item is a header that refreshes and its last is a footer that loads the next
 * page. Each page holds 20 rows, so 41 records arrive as 20, 20 and 1.
 */
package com.calretor.attendance;

import static com.calretor.attendance.AppDriver.openRow;
import static com.calretor.attendance.AppDriver.rows;
import static com.calretor.attendance.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;
import stubserver.Extras;
import stubserver.Signs;
import stubserver.Workflow;

public class RecordsJobsTest extends AppCase {

    @Test
    public void statisticsTabShowsTheMembersYearComputedFromSignInsLeaveAndOvertime() {
        for (Accounts.Member m : server.members) {
            // Setting every member's join time to the 10th makes the 10th the first day that can
            // count as absent.
            m.created = at(10, 0, 0); // all joined on Thursday the 10th
        }
        // Member 2 is the member who logs in as lina, so these records show up in her statistics.
        request(Workflow.LEAVE, 0, at(11, 9, 0), at(11, 18, 0), 1, Workflow.APPROVED); // Friday: sick leave
        request(Workflow.OVERTIME, 0, at(12, 9, 0), at(12, 18, 0), 1, Workflow.APPROVED); // Saturday: overtime
        request(Workflow.LEAVE, 3, at(21, 9, 0), at(22, 18, 0), 2, Workflow.SUBMITTED); // annual leave pending
        signIn(at(12, 9, 10));
        signIn(at(12, 18, 0)); // late on the overtime day
        signIn(at(14, 8, 50));
        signIn(at(14, 18, 5)); // Monday: normal; Thursday the 10th: absent

        MainActivity main = login("lina", "123456");
        main.findViewById(R.id.tv_tab_stat).performClick();
        View stat = main.getSupportFragmentManager().findFragmentByTag("stat").getView();
        AppDriver.settle();
        // The year has to be chosen explicitly, so the figures come from the records' year and not
        // from the year the device reports.
        chooseYear(stat, "2026"); // the records' year; the device's own year may be later
        // The overtime figure is awaited first because the other figures come in the same answer,
        // so once it appears the remaining assertions can be checked without further waiting.
        AppDriver.waitFor(() -> text(stat, R.id.tv_OverTimeDays).equals("1.0天"));
        assertEquals("共10.0 天,已休0.0天,剩余8.0天", text(stat, R.id.tv_AnnunalLeaveDays));
        assertEquals("1次，在公司排名第1位", text(stat, R.id.tv_NormalDays));
        assertEquals("1次", text(stat, R.id.tv_ComeLateDays));
        assertEquals("1次", text(stat, R.id.tv_Total));
        assertEquals("1.0天", text(stat, R.id.tv_LeaveDays));
        assertEquals("1次，在公司排名第3", text(stat, R.id.tv_AbsenteeismDays));

        // Switching to 2025, a year with no records, must clear every figure and show the chosen
        // year in tv_currentyear.
        chooseYear(stat, "2025");
        AppDriver.waitFor(() -> text(stat, R.id.tv_OverTimeDays).equals("0.0天"));
        assertEquals("2025", text(stat, R.id.tv_currentyear));
        assertEquals("0次，在公司排名第1位", text(stat, R.id.tv_NormalDays));

        // Leaving the tab and coming back must keep 2025 and not return to the default year.
        main.findViewById(R.id.tv_tab_sign).performClick(); // away and back: the chosen year is shown again
        main.findViewById(R.id.tv_tab_stat).performClick();
        AppDriver.settle();
        assertEquals("2025", text(stat, R.id.tv_currentyear));
        assertEquals("0.0天", text(stat, R.id.tv_OverTimeDays));
    }

    /** Picks a year in the statistics tab's year dialog, unless it is shown already. */
    private static void chooseYear(View stat, String year) {
        // Returning early avoids opening the dialog, which would stay open if nothing in it were
        // tapped.
        if (year.equals(text(stat, R.id.tv_currentyear))) {
            return;
        }
        stat.findViewById(R.id.tv_currentyear).performClick();
        View years = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // getTouchables yields the year buttons inside the radio group, and only the one whose
        // label equals year is clicked; if no label matches, nothing is clicked and the dialog
        // stays open.
        for (View b : years.findViewById(R.id.rg).getTouchables()) {
            if (year.equals(((TextView) b).getText().toString())) {
                b.performClick();
            }
        }
    }

    @Test
    public void redPacketLogsFromSettingsAndARowsDetailWithEveryonesGrabs() {
        grab(2, 0.66, at(11, 8, 50));
        grab(3, 2.18, at(14, 8, 40));
        grab(2, 1.88, at(14, 8, 50));
        // grab returns the stored log, so changing settingId afterwards moves this grab into pool
        // 2, which leaves it out of both the list and the detail.
        grab(1, 0.88, at(14, 8, 55)).settingId = 2; // another pool

        SettingActivity settings = settings(login("lina", "123456"));
        settings.findViewById(R.id.tv_rp_log).performClick();
        RpLogsActivity logs = AppDriver.next(settings);
        ListView list = (ListView) logs.findViewById(R.id.lv_records);
        // The list holds only member 2's two pool-1 grabs, newest first; member 3's grab and the
        // pool-2 grab do not appear.
        AppDriver.waitFor(() -> rows(list).size() == 2);
        assertEquals(Arrays.asList("李娜 | 2026-12-14 08:50:00 | 1.88元", "李娜 | 2026-12-11 08:50:00 | 0.66元"),
                rows(list));

        refresh(list); // a row tapped before the refreshed list arrives opens the row shown
        // Position 1 is the first row after the header, the 1.88 grab, and its detail lists all
        // three pool-1 grabs, newest first.
        RpDetaiActivity detail = openRow(logs, list, 1);
        ListView grabs = (ListView) detail.findViewById(R.id.lv_rp);
        AppDriver.waitFor(() -> rows(grabs).size() == 3);
        assertEquals("1.88元", text(detail.getWindow().getDecorView(), R.id.tv_money_amount));
        assertEquals(Arrays.asList("李娜 | 2026-12-14 08:50:00 | 1.88元", "王强 | 2026-12-14 08:40:00 | 2.18元",
                "李娜 | 2026-12-11 08:50:00 | 0.66元"), rows(grabs));
    }

    @Test
    public void feedbackFromSettingsListsTopicsShowsOneAndAddsANewOneThatThenShowsFirst() {
        // The 20 filler topics plus the two after them make 22, so the first page is full and the
        // two newest are shown at the top.
        for (int i = 1; i <= 20; i++) {
            topic(3, "反馈" + i, "内容" + i);
        }
        topic(3, "打卡定位不准", "<p>在<b>大厅</b>经常定位失败</p>");
        topic(1, "请增加补签功能", "忘记签到时可以补签");

        SettingActivity settings = settings(login("lina", "123456"));
        settings.findViewById(R.id.tv_feedback).performClick();
        ActivityController<FeedbackActivity> feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        ListView list = (ListView) feedback.get().findViewById(R.id.lv_records);
        AppDriver.waitFor(() -> rows(list).size() == 20);
        assertEquals(Arrays.asList("请增加补签功能 | 张经理 | 浏览(0) | 回复(0)", "打卡定位不准 | 王强 | 浏览(0) | 回复(0)"),
                rows(list).subList(0, 2));

        refresh(list); // a row tapped before the refreshed list arrives opens the row shown
        // Position 2 is the second topic row, the one with HTML content, which the detail passes
        // to the WebView unchanged.
        FeedbackDetailActivity detail = openRow(feedback.get(), list, 2);
        assertEquals("打卡定位不准", text(detail.getWindow().getDecorView(), R.id.tv_feed_title));
        WebView web = (WebView) detail.findViewById(R.id.webView);
        assertEquals("<p>在<b>大厅</b>经常定位失败</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        feedback.get().findViewById(R.id.iv_add).performClick();
        AddFeedbackActivity add = AppDriver.next(feedback.get());
        // Stopping the list matches what happens when the add screen covers it, so the later
        // restart can trigger a reload.
        feedback.pause().stop();
        // The empty title is rejected first, then the empty content, each with its own toast and
        // without finishing the screen.
        add.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_title)).setText("审批提醒");
        add.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_content)).setText("有待审批时希望推送提醒");
        add.findViewById(R.id.btn_ok).performClick();
        AppDriver.waitFor(add::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        feedback.restart().resume(); // back on the list, which loads again
        AppDriver.waitFor(() -> !rows(list).get(0).startsWith("请增加补签功能"));
        assertEquals("审批提醒 | 李娜 | 浏览(0) | 回复(0)", rows(list).get(0));
        // The new topic takes the first place, but the first page still holds 20 rows.
        assertEquals(20, rows(list).size());
    }

    @Test
    public void loadMoreAsksForTheNextPageEachTimeUntilAllTopicsAreListed() {
        for (int i = 1; i <= 45; i++) {
            // 1 + i % 3 spreads the authors over members 2, 3 and 1 in turn.
            topic(1 + i % 3, "反馈" + i, "内容" + i);
        }
        SettingActivity settings = settings(login("lina", "123456"));
        settings.findViewById(R.id.tv_feedback).performClick();
        FeedbackActivity feedback = AppDriver.next(settings);
        ListView list = (ListView) feedback.findViewById(R.id.lv_records);
        AppDriver.waitFor(() -> rows(list).size() == 20);
        loadMore(list);
        // The second page brings the count from 20 to 40 and the third page brings it to 45.
        AppDriver.waitFor(() -> rows(list).size() >= 40);
        loadMore(list);
        AppDriver.waitFor(() -> rows(list).size() > 40);
        assertEquals(45, rows(list).size());
        // The set has the same size as the list only if no topic appears on two pages.
        assertEquals(45, new HashSet<>(rows(list)).size());
        assertTrue(rows(list).get(0), rows(list).get(0).startsWith("反馈45 | "));
        assertTrue(rows(list).get(44), rows(list).get(44).startsWith("反馈1 | "));
    }

    @Test
    public void leaveOvertimeAndRedPacketListsPageOnAndShowTheirFirstPageWhenShownAgain() {
        for (int i = 0; i < 41; i++) {
            // Adding i minutes to each start time gives 41 different times, and 1 + i / 100 gives
            // 41 different amounts, from 1.00 to 1.40.
            request(Workflow.LEAVE, 1, at(1, 9, i), at(1, 18, 0), 1, Workflow.SUBMITTED);
            request(Workflow.OVERTIME, 0, at(5, 9, i), at(5, 18, 0), 1, Workflow.SUBMITTED);
            grab(2, 1 + i / 100.0, at(3, 8, i));
        }
        MainActivity main = login("lina", "123456");
        main.findViewById(R.id.tv_tab_leave).performClick();
        main.getSupportFragmentManager().findFragmentByTag("leave").getView().findViewById(R.id.tv_records).performClick();
        pagesOnAndShownAgain(Robolectric.buildActivity(LeaveRecordsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup());
        main.findViewById(R.id.tv_tab_overtime).performClick();
        main.getSupportFragmentManager().findFragmentByTag("overtime").getView().findViewById(R.id.tv_records).performClick();
        pagesOnAndShownAgain(Robolectric.buildActivity(OvertimeRecordsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup());

        SettingActivity settings = settings(main);
        settings.findViewById(R.id.tv_rp_log).performClick();
        // The red-packet log is only paged here, not shown a second time.
        pagesOn((ListView) AppDriver.next(settings).findViewById(R.id.lv_records));
    }

    /** The 41 rows come in three pages; shown again (back from a detail), the list starts over at page one. */
    private static void pagesOnAndShownAgain(ActivityController<?> screen) {
        ListView list = (ListView) screen.get().findViewById(R.id.lv_records);
        String first = pagesOn(list);
        // The full lifecycle stands for a return from another screen and must drop the loaded
        // pages, so the list is back to 20 rows.
        screen.pause().stop().restart().resume();
        AppDriver.waitFor(() -> rows(list).size() == 20);
        assertEquals(first, rows(list).get(0));
    }

    private static String pagesOn(ListView list) {
        // The first row is returned so the caller can check that it is the same after the list
        // starts over.
        AppDriver.waitFor(() -> rows(list).size() == 20);
        String first = rows(list).get(0);
        loadMore(list);
        AppDriver.waitFor(() -> rows(list).size() >= 40);
        loadMore(list);
        AppDriver.waitFor(() -> rows(list).size() > 40);
        // Settling after the third page lets any unexpected extra load arrive, so the exact 41 is
        // tested and not just more than 40.
        AppDriver.settle();
        assertEquals(41, rows(list).size());
        return first;
    }

    // ---- the server's records, as earlier requests would have left them

    /** Epoch ms of 2026-12-{day} hh:mm in the server's zone. */
    private long at(int day, int hour, int minute) {
        // Using the server clock's zone keeps each record on the intended day as the server counts
        // days.
        return LocalDateTime.of(2026, 12, day, hour, minute).atZone(server.clock.getZone()).toInstant().toEpochMilli();
    }

    private void request(int kind, int leaveType, long start, long end, double days, int state) {
        Workflow.Request q = new Workflow.Request();
        q.kind = kind;
        // Ids start at 900 and count across both lists, so leaves and overtimes never share an id:
        // the first request gets 900 and the next one 901.
        q.id = 900 + server.leaves.size() + server.overtimes.size();
        q.workflowId = q.id;
        q.teamId = 1;
        q.memberId = 2;
        q.reqDate = start;
        q.dateStart = start;
        q.dateEnd = end;
        q.days = days;
        q.leaveType = leaveType;
        q.state = state;
        (kind == Workflow.LEAVE ? server.leaves : server.overtimes).add(q);
    }

    private void signIn(long time) {
        Signs.SignIn x = new Signs.SignIn();
        // Sign-in ids start at 800, red-packet log ids at 700 and topic ids at 600, so the record
        // kinds never share an id.
        x.id = 800 + server.signIns.size();
        x.memberId = 2;
        x.teamId = 1;
        x.time = time;
        x.positionId = 1;
        x.positionName = "总部办公室";
        x.inScope = true;
        server.signIns.add(x);
    }

    private Extras.RpLog grab(int memberId, double money, long time) {
        Extras.RpLog log = new Extras.RpLog();
        log.id = 700 + server.rpLogs.size();
        log.settingId = 1;
        log.teamId = 1;
        log.memberId = memberId;
        log.money = money;
        log.time = time;
        // The same object is added and returned, so changes the caller makes afterwards reach the
        // server's list.
        server.rpLogs.add(log);
        return log;
    }

    private void topic(int memberId, String title, String content) {
        Extras.Topic t = new Extras.Topic();
        t.id = 600 + server.topics.size();
        t.teamId = 1;
        t.memberId = memberId;
        // All topics share the same time.
        t.time = at(14, 10, 0);
        t.title = title;
        t.content = content;
        server.topics.add(t);
    }

    // ---- screens

    /** Settings, from the name on the sign tab. */
    private static SettingActivity settings(MainActivity main) {
        // AppDriver.next takes the activity that the tap on the name started.
        main.getSupportFragmentManager().findFragmentByTag("sign").getView().findViewById(R.id.tv_name).performClick();
        return AppDriver.next(main);
    }

    /** Taps the list's header, which refreshes it. */
    private static void refresh(ListView list) {
        // Position 0 of the adapter is the header.
        list.getAdapter().getView(0, null, list).performClick();
    }

    /** Taps the list's load-more footer. */
    private static void loadMore(ListView list) {
        // getCount() - 1 is the footer, since the adapter's count includes the header and the
        // footer.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
    }
}
