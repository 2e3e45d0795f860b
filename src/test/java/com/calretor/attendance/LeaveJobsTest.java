/*
 * Drives leave requests end to end against the stub server: the leave form on the main tab and on
 * the create screen, its checks, sharing, the records list with cancel, delete and edit, the
 * detail and its approval history, approval and rejection by another member, and the contacts
 * picker. Dialogs, pickers and rows are tapped through the view tree by their visible text, and
 * results are checked both on screen and in the server's leave list. The helpers below wrap steps
 * a user repeats: picking a date and time, submitting a request, opening records or a row, and
 * handing contacts back as an activity result. Every helper idles the looper after a tap, as
 * happens between two taps of a user.
 */
package com.calretor.attendance;

import static com.calretor.attendance.AppDriver.nextForResult;
import static com.calretor.attendance.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calretor.attendance.bean.MemberInfo;
import com.calretor.attendance.widget.Sidebar;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;
import stubserver.Workflow;

public class LeaveJobsTest extends AppCase {

    @Test
    public void requestLeaveFromTheLeaveTab() {
        MainActivity main = login("lina", "123456");
        View form = leaveTab(main);
        // The form is ready once the workflow's first step name shows; the default auditors and
        // notifiers are listed by then.
        AppDriver.waitFor(() -> texts(form).contains("部门审批"));
        assertTrue(texts(form).containsAll(List.of("张经理", "王强")));

        form.findViewById(R.id.tv_LeaveType).performClick();
        // Choosing this type loads a remaining balance that the form displays.
        tap(dialog(), "年休假");
        AppDriver.waitFor(() -> texts(form).contains("可用年休10.0天"));
        form.findViewById(R.id.tv_ApplyDate).performClick();
        DatePickerDialog apply = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 11 is December.
        apply.getDatePicker().updateDate(2026, 11, 16);
        apply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickDateTime(form, R.id.tv_StartDate, 17, 9);
        pickDateTime(form, R.id.tv_EndDate, 18, 18);
        ((EditText) form.findViewById(R.id.et_Length)).setText("2");
        ((EditText) form.findViewById(R.id.et_description)).setText("回老家");
        // Tapping a listed name on the form toggles that member; the server later holds only
        // member 1 as auditor.
        tap(form, "王强");
        form.findViewById(R.id.tv_Members).performClick();
        // Member 3 is picked in contacts and handed back as the notifier.
        handBack(main, openContacts(main), "王强");
        AppDriver.waitFor(() -> texts(form).contains("王强"));
        assertTrue(texts(form).containsAll(List.of("2026-12-16", "2026年12月17日 09:00", "2026年12月18日 18:00")));

        form.findViewById(R.id.btn_ok).performClick();
        AppDriver.waitFor(() -> texts(dialog()).contains("请假申请成功，等待审批中..."));
        Workflow.Request q = server.leaves.get(0);
        // Checks the stored type, the days taken from the typed length, the one auditor left after
        // the tap, the notifier from contacts and the pending state.
        assertEquals(3, q.leaveType);
        assertEquals(2.0, q.days, 0);
        assertEquals(List.of(1), q.auditors);
        assertEquals(List.of(3), q.notifiers);
        assertEquals("待审批", q.stateText);
    }

    @Test
    public void requestLeaveOnCreateLeaveActivityShowsServerMsgThenOpensRecords() {
        login("lina", "123456");
        // Launched directly after login, so the create screen runs with the member's session.
        CreateLeaveActivity create = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(),
                CreateLeaveActivity.class));
        View form = create.getWindow().getDecorView();
        AppDriver.waitFor(() -> texts(form).contains("部门审批"));
        form.findViewById(R.id.tv_LeaveType).performClick();
        tap(dialog(), "调休");
        // No overtime is available, which later makes the server refuse a time-off request.
        AppDriver.waitFor(() -> texts(form).contains("无可用加班"));
        form.findViewById(R.id.tv_Unit).performClick();
        // The second unit row is stored as unit 1; the records row then shows the length in hours.
        dialog().findViewById(R.id.linear_1).performClick();
        ((EditText) form.findViewById(R.id.et_Length)).setText(".");
        form.findViewById(R.id.btn_ok).performClick();
        assertEquals("请假时长必须大于0", ShadowToast.getTextOfLatestToast());
        // A 09:00 to 13:00 leave on the 17th with length 4.
        fill(form, 17, 13, "4", "看病");
        // The two name taps and the custom-members pick leave member 3 as the only auditor the
        // server stores.
        tap(form, "张经理");
        tap(form, "王强");
        form.findViewById(R.id.tv_CustomMembers).performClick();
        handBack(create, openContacts(create), "王强");
        AppDriver.waitFor(() -> texts(form).contains("王强"));

        form.findViewById(R.id.btn_ok).performClick();
        // The server refuses the time-off request and the form stays open; only after switching to
        // sick leave does a submit move on to the records screen.
        AppDriver.waitFor(() -> "可用加班不足，剩余0天".equals(ShadowToast.getTextOfLatestToast()));
        form.findViewById(R.id.tv_LeaveType).performClick();
        tap(dialog(), "病假");
        form.findViewById(R.id.btn_ok).performClick();
        LeaveRecordsActivity records = AppDriver.next(create);
        AppDriver.waitFor(() -> texts(records.findViewById(R.id.lv_records)).contains("李娜 病假 4.0小时"));
        Workflow.Request q = server.leaves.get(0);
        // Sick leave is stored as type 0, with unit 1 from the earlier choice.
        assertEquals(0, q.leaveType);
        assertEquals(1, q.unit);
        assertEquals(List.of(3), q.auditors);

        // With the server stopped, another submit must still close the saving dialog.
        server.stop();
        form.findViewById(R.id.btn_ok).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        AppDriver.waitFor(() -> !saving.isShowing());
    }

    @Test
    public void leaveFormChecksShowTheirToasts() {
        View form = leaveTab(login("lina", "123456"));
        AppDriver.waitFor(() -> texts(form).contains("部门审批"));
        // The checks fire in this order: missing length, length not above 0, end not after start,
        // missing remark.
        form.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入请假时长", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_Length)).setText(".");
        form.findViewById(R.id.btn_ok).performClick();
        assertEquals("请假时长必须大于0", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_Length)).setText("1");
        pickDateTime(form, R.id.tv_StartDate, 17, 9);
        // An end equal to the start is refused like an earlier one.
        pickDateTime(form, R.id.tv_EndDate, 17, 9);
        form.findViewById(R.id.btn_ok).performClick();
        assertEquals("请假结束时间必须大于开始时间！", ShadowToast.getTextOfLatestToast());
        pickDateTime(form, R.id.tv_EndDate, 17, 18);
        form.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入申请备注", ShadowToast.getTextOfLatestToast());
        // Settles so that any request sent by mistake would have reached the server before the
        // empty list is checked.
        AppDriver.settle();
        assertTrue(server.leaves.isEmpty());

        ((EditText) form.findViewById(R.id.et_description)).setText("回老家");
        server.stop();
        form.findViewById(R.id.btn_ok).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        AppDriver.waitFor(() -> !saving.isShowing());
        // A failed request closes the saving dialog and then shows the failure toast.
        assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareLeaveFromTheTabThroughWeChat() {
        request(leaveTab(login("lina", "123456")), 17, "1", "回老家");
        tap(dialog(), "分享到朋友圈");
        // Sharing logs under the WXAPI tag; the latest entry says nothing was sent because there
        // is no WeChat, and it holds the text and a link whose path is URL-encoded, so each slash
        // appears as %2F.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WXAPI");
        String shared = logs.get(logs.size() - 1).msg;
        int id = server.leaves.get(0).id;
        assertTrue(shared, shared.contains("not sent (no WeChat)"));
        assertTrue(shared, shared.contains("李娜申请了1天事假开始时间：2026年12月17日 09:00，结束时间：2026年12月17日 18:00"));
        assertTrue(shared, shared.contains("leave%2Fview%2F" + id + "&"));
    }

    @Test
    public void leaveRecordsCancelDeleteAndEditFromRowAndDetail() {
        MainActivity main = login("lina", "123456");
        request(leaveTab(main), 17, "1", "回老家");
        tap(dialog(), "关闭");
        request(leaveTab(main), 18, "0.5", "看病");
        tap(dialog(), "关闭");
        // Two requests, so openRecords waits for 4 list items, header and footer included.
        LeaveRecordsActivity records = openRecords(main, 2);
        ListView list = (ListView) records.findViewById(R.id.lv_records);
        // Child 0 is the header; rows are newest first, so child 2 is the first request, still
        // pending with edit and cancel.
        assertEquals(List.of("李娜 事假 1.0天", "待审批", "开始时间：2026-12-17 09:00", "结束时间：2026-12-17 18:00",
                "修改", "取消"), texts(list.getChildAt(2)));
        tap(list.getChildAt(2), "取消");
        tap(dialog(), "确定");
        AppDriver.waitFor(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast()));
        // Once cancelled, the row's actions turn into delete.
        assertTrue(texts(list.getChildAt(2)).containsAll(List.of("已取消", "删除")));
        tap(list.getChildAt(2), "删除");
        tap(dialog(), "确定");
        AppDriver.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting the cancelled row removes it from the server, leaving the half-day request.
        assertEquals(1, server.leaves.size());

        assertEquals("李娜 事假 0.5天", texts(list.getChildAt(1)).get(0));
        // openRow taps the first data row, now the half-day request.
        assertTrue(texts(openRow(records, "看病")).contains("0.5天"));
        tap(list.getChildAt(1), "修改");
        CreateLeaveActivity edit = AppDriver.next(records);
        View form = edit.getWindow().getDecorView();
        AppDriver.waitFor(() -> texts(form).contains("部门审批"));
        // The edit screen is filled from the stored request.
        assertTrue(texts(form).containsAll(List.of("修改请假", "事假", "2026年12月18日 09:00", "0.5", "看病")));
        ((EditText) form.findViewById(R.id.et_Length)).setText("2");
        form.findViewById(R.id.btn_ok).performClick();
        LeaveRecordsActivity edited = AppDriver.next(edit);
        AppDriver.waitFor(() -> texts(edited.findViewById(R.id.lv_records)).contains("李娜 事假 2.0天"));

        // The edited request is still pending, so its detail offers cancel.
        LeaveDetailActivity detail = openRow(edited, "取消");
        detail.findViewById(R.id.tv_modify).performClick();
        CreateLeaveActivity retype = AppDriver.next(detail);
        View retypeForm = retype.getWindow().getDecorView();
        AppDriver.waitFor(() -> texts(retypeForm).contains("部门审批"));
        retypeForm.findViewById(R.id.tv_LeaveType).performClick();
        tap(dialog(), "病假");
        retypeForm.findViewById(R.id.tv_LeaveType).performClick();
        // Cancelling the second type dialog must keep the sick-leave choice, which the stored type
        // 0 then confirms.
        ShadowDialog.getLatestDialog().cancel();
        retypeForm.findViewById(R.id.btn_ok).performClick();
        AppDriver.next(retype);
        assertEquals(0, server.leaves.get(0).leaveType);
        detail.findViewById(R.id.tv_cancle).performClick();
        tap(dialog(), "确定");
        AppDriver.waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        // After the successful cancel the detail starts the main screen, which is delivered to the
        // existing one.
        backToMain(detail, main);
        assertEquals("已取消", server.leaves.get(0).stateText);
        detail = openRow(openRecords(main, 1), "删除");
        detail.findViewById(R.id.tv_delete).performClick();
        tap(dialog(), "确定");
        AppDriver.waitFor(() -> server.leaves.isEmpty());
    }

    @Test
    public void leaveDetailShowsFieldsAndApprovalHistory() {
        MainActivity main = login("lina", "123456");
        request(leaveTab(main), 17, "1", "回老家");
        tap(dialog(), "关闭");
        // The detail is opened once its history shows the first step.
        LeaveDetailActivity detail = openRow(openRecords(main, 1), "到部门审批");
        // Asserts every visible text in order, including the history row stamped with the server's
        // fixed clock.
        assertEquals(List.of("请假单", "申请人", "李娜", "请假类型", "事假", "申请日期", "2026-12-15", "请假时长", "1.0天",
                "开始时间", "2026年12月17日 09:00", "结束时间", "2026年12月17日 18:00", "事由", "回老家", "状态", "待审批",
                "取消", "修改", "审批记录", "李娜", "2026-12-15 08:55", "开始", "到部门审批"), texts(detail));
    }

    @Test
    public void approveAsTheNextAuditorPassThenEndAndRequesterSeesPassed() {
        request(leaveTab(login("lina", "123456")), 17, "1", "回老家");
        MainActivity manager = switchUser("manager");
        LeaveRecordsActivity records = openRecords(manager, 1);
        ListView list = (ListView) records.findViewById(R.id.lv_records);
        // The adapter is kept so the wait below ends only after the my-audit tab sets a new
        // adapter with one row plus header and footer.
        Object all = list.getAdapter();
        records.findViewById(R.id.tv_myaudit).performClick();
        AppDriver.waitFor(() -> list.getAdapter() != all && list.getCount() == 3);
        LeaveDetailActivity detail = openRow(records, "审批");

        detail.findViewById(R.id.tv_auditing).performClick();
        AuditActivity audit = AppDriver.next(detail);
        AppDriver.waitFor(() -> texts(audit).contains("经理审批"));
        // Choosing member 3's name on the audit screen is part of the approval; the server
        // afterwards holds member 1 as the next auditor.
        tap(audit.getWindow().getDecorView(), "王强");
        ((EditText) audit.findViewById(R.id.et_description)).setText("同意");
        audit.findViewById(R.id.btn_ok).performClick();
        AppDriver.waitFor(() -> "审批成功".equals(ShadowToast.getTextOfLatestToast()));
        LeaveDetailActivity passed = AppDriver.next(audit);
        AppDriver.waitFor(() -> texts(passed).containsAll(List.of("审批中", "张经理", "到经理审批")));
        assertEquals(List.of(1), server.leaves.get(0).auditors);
        assertEquals("同意", server.leaves.get(0).lastAuditMessage);

        passed.findViewById(R.id.tv_auditing).performClick();
        AuditActivity end = AppDriver.next(passed);
        AppDriver.waitFor(() -> AppDriver.texts(end).contains("抄送人"));
        // At the last step the audit screen offers notifiers but no next step, so confirming ends
        // the workflow.
        assertFalse(AppDriver.texts(end).contains("下一环节"));
        end.findViewById(R.id.btn_ok).performClick();
        LeaveDetailActivity ended = AppDriver.next(end);
        AppDriver.waitFor(() -> texts(ended).contains("已通过"));

        // Switching back to the requester shows the passed state in the records list.
        LeaveRecordsActivity mine = openRecords(switchUser("lina"), 1);
        assertTrue(texts(mine.findViewById(R.id.lv_records)).contains("已通过"));
    }

    @Test
    public void rejectBackToTheStartAndRequesterSeesRejected() {
        request(leaveTab(login("lina", "123456")), 17, "1", "回老家");
        MainActivity manager = switchUser("manager");
        LeaveDetailActivity detail = openRow(openRecords(manager, 1), "驳回");
        detail.findViewById(R.id.tv_reject).performClick();
        RejectActivity reject = AppDriver.next(detail);
        // The reject screen lists the start step as the target.
        AppDriver.waitFor(() -> texts(reject).contains("开始"));
        ((EditText) reject.findViewById(R.id.et_description)).setText("请补充说明");
        reject.findViewById(R.id.btn_ok).performClick();
        AppDriver.waitFor(() -> "驳回成功".equals(ShadowToast.getTextOfLatestToast()));
        LeaveDetailActivity rejected = AppDriver.next(reject);
        // The rejected detail must show the state, the step it came from and a history row back to
        // the start.
        AppDriver.waitFor(() -> texts(rejected).containsAll(List.of("已驳回", "部门审批", "到开始")));

        LeaveRecordsActivity mine = openRecords(switchUser("lina"), 1);
        assertTrue(texts(mine.findViewById(R.id.lv_records)).containsAll(List.of("已驳回", "修改", "取消")));
    }

    @Test
    public void contactsShowLettersSideIndexPullToRefreshAndHandBackSeveral() {
        String[] names = {"艾伟", "白雪", "陈静", "丁磊", "范冰", "高峰", "韩梅", "胡军", "金鑫", "孔明", "刘洋", "马丽",
                "牛犇", "欧阳", "潘越", "钱进", "孙悦", "唐宁", "吴昊", "许晴", "杨帆", "周涛"};
        // Twenty-two members with ids from 10 join team 1 on the server before login, so the
        // contacts list is long enough to need the letter index.
        for (int i = 0; i < names.length; i++) {
            addMember(10 + i, names[i]);
        }
        MainActivity main = login("lina", "123456");
        View form = leaveTab(main);
        AppDriver.waitFor(() -> texts(form).contains("部门审批"));
        form.findViewById(R.id.tv_Members).performClick();
        ContactsActivity contacts = openContacts(main);
        ListView list = (ListView) contacts.findViewById(R.id.list);
        // The count includes the letter headers and the seeded contacts as the list shows them.
        assertEquals(26, list.getCount());
        assertEquals(List.of("选择提醒的人", "确定", "A", "艾伟", "B", "白雪"), texts(contacts).subList(0, 6));

        Sidebar sidebar = (Sidebar) contacts.findViewById(R.id.sidebar);
        // Touches the sidebar at the centre of slot 13 of 28 equal slots, counting from 0; the
        // list must then jump so the M section's first contact is on top.
        touch(sidebar, 5, 13.5f * sidebar.getHeight() / 28, 5, 13.5f * sidebar.getHeight() / 28);
        assertEquals("马丽", ((MemberInfo) list.getItemAtPosition(list.getFirstVisiblePosition())).getText());
        assertEquals(List.of("M", "马丽"), texts(list.getChildAt(0)));

        // A member added after loading shows only after a pull to refresh; the list is scrolled to
        // the top first so the layout takes the pull.
        addMember(40, "艾米");
        list.setSelection(0);
        idle();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) contacts.findViewById(R.id.swipe_layout);
        // A 600-pixel drag down over the refresh layout must start refreshing.
        touch(swipe, 100, 50, 100, 650);
        assertTrue(swipe.isRefreshing());
        // The refresh runs only when the spinner's animation ends, which is forced here.
        endSpinnerAnimation(swipe, list);
        AppDriver.waitFor(() -> list.getCount() == 27);
        assertFalse(swipe.isRefreshing());
        assertEquals(List.of("A", "艾伟", "艾米"), texts(contacts).subList(2, 5));

        list.requestFocus(); // with keys down past the end and Enter: the last contact, not the total
        // Pressing down once per item is enough to pass the last row whatever the start position.
        for (int i = 0; i < list.getCount(); i++) {
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        }
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        handBack(main, contacts, "王强", "张经理");
        // The notifier grid then lists the last contact first, before the two names ticked in
        // handBack.
        AppDriver.waitFor(() -> texts(form.findViewById(R.id.gv_notifiers)).equals(List.of("周涛", "王强", "张经理")));
    }

    // ---- helpers

    private static View leaveTab(MainActivity main) {
        main.findViewById(R.id.tv_tab_leave).performClick();
        // The fragment is looked up by its tag after the tab click; its root view is the form.
        return main.getSupportFragmentManager().findFragmentByTag("leave").getView();
    }

    /** Fills the form with a leave of length days on December day and submits it; waits for the success dialog. */
    private static void request(View form, int day, String length, String remark) {
        AppDriver.waitFor(() -> texts(form).contains("部门审批"));
        fill(form, day, 18, length, remark);
        form.findViewById(R.id.btn_ok).performClick();
        AppDriver.waitFor(() -> texts(dialog()).contains("请假申请成功，等待审批中..."));
    }

    /**
     * The start is always 09:00 on the day; endHour sets the end on the same day.
     */
    private static void fill(View form, int day, int endHour, String length, String remark) {
        pickDateTime(form, R.id.tv_StartDate, day, 9);
        pickDateTime(form, R.id.tv_EndDate, day, endHour);
        ((EditText) form.findViewById(R.id.et_Length)).setText(length);
        ((EditText) form.findViewById(R.id.et_description)).setText(remark);
    }

    /** Sets a start or end (December 2026) through util/DateTimePickerDialog, as the user does. */
    private static void pickDateTime(View form, int field, int day, int hour) {
        form.findViewById(field).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's date and time pickers are found in its view tree; month 11 is December.
        find(dialog.getWindow().getDecorView(), DatePicker.class, null).updateDate(2026, 11, day);
        TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class, null);
        time.setHour(hour);
        time.setMinute(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the form show the picked time before the next step.
        idle();
    }

    private static LeaveRecordsActivity openRecords(MainActivity main, int rows) {
        leaveTab(main).findViewById(R.id.tv_records).performClick();
        // Records is started for a result; the wait counts rows plus header and footer, so 2
        // requests give 4 items.
        LeaveRecordsActivity records = nextForResult(main);
        ListView list = (ListView) records.findViewById(R.id.lv_records);
        AppDriver.waitFor(() -> list.getCount() == rows + 2);
        return records;
    }

    /** Taps the first row of the records and waits until its detail shows shown. */
    private static LeaveDetailActivity openRow(LeaveRecordsActivity records, String shown) {
        ListView list = (ListView) records.findViewById(R.id.lv_records);
        // Position 1 is the first data row because position 0 is the list header.
        list.performItemClick(list.getChildAt(1), 1, 0);
        LeaveDetailActivity detail = AppDriver.next(records);
        AppDriver.waitFor(() -> texts(detail).contains(shown));
        return detail;
    }

    /** The detail's "操作成功" reopens the singleTask main screen on the leave tab. */
    private static void backToMain(Activity from, MainActivity main) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The intent is delivered to the existing main screen through onNewIntent instead of
        // launching a second one; the leave fragment must then be showing.
        new Instrumentation().callActivityOnNewIntent(main, intent);
        idle();
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("leave").isHidden());
    }

    /** The ContactsActivity that from started for a result, once its list has loaded. */
    private static ContactsActivity openContacts(Activity from) {
        ContactsActivity contacts = nextForResult(from);
        ListView list = (ListView) contacts.findViewById(R.id.list);
        // More than one item means the contacts have loaded beyond a lone header or footer.
        AppDriver.waitFor(() -> list.getCount() > 1);
        idle();
        return contacts;
    }

    /** Ticks the names in contacts, confirms, and hands the result back to from. */
    private static void handBack(Activity from, ContactsActivity contacts, String... names) {
        ListView list = (ListView) contacts.findViewById(R.id.list);
        for (String name : names) {
            // Every item but the last is cast to MemberInfo and matched by its text.
            for (int i = 0; i < list.getCount() - 1; i++) {
                if (name.equals(((MemberInfo) list.getItemAtPosition(i)).getText())) {
                    // The matching row is scrolled into view first so it is among the children;
                    // its child index is the position minus the first visible one, e.g. position 7
                    // with 5 first visible is child 2.
                    list.setSelection(i);
                    idle();
                    list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, 0);
                }
            }
        }
        contacts.findViewById(R.id.tv_right).performClick();
        // The result code and intent contacts set are passed into from's onActivityResult through
        // receiveResult.
        shadowOf(from).receiveResult(contacts.getIntent(), shadowOf(contacts).getResultCode(),
                shadowOf(contacts).getResultIntent());
        idle();
    }

    /** A finger from (x1, y1) to (x2, y2) in ten steps. */
    private static void touch(View view, float x1, float y1, float x2, float y2) {
        // All events share one down time and are spaced 10 ms apart; from y 50 to 650, each of the
        // ten moves adds 60 pixels, and the up comes at t+110.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }

    /**
     * The pull ends when the spinner's move-to-place animation ends: Android calls the spinner view's
     * onAnimationEnd while drawing, which Robolectric's view animations never do, so it is called here.
     */
    private static void endSpinnerAnimation(SwipeRefreshLayout swipe, ListView list) {
        // The spinner is whichever of the first two children is not the list.
        View spinner = swipe.getChildAt(0) == list ? swipe.getChildAt(1) : swipe.getChildAt(0);
        try {
            // View.onAnimationEnd is protected, so it is reached by reflection.
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(spinner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void addMember(int id, String name) {
        // The member is added straight to the server in team 1 with login name m followed by its
        // id; the app sees it only on its next load.
        Accounts.Member m = new Accounts.Member();
        m.id = id;
        m.teamId = 1;
        m.loginName = "m" + id;
        m.name = name;
        server.members.add(m);
    }

    /** Lets the main looper run a moment, as between two taps of a user. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View dialog() {
        // The decor view of the latest dialog of any kind.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void tap(View root, String text) {
        find(root, TextView.class, text).performClick();
        idle();
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        for (T v : all(root, type)) {
            // A null text takes the first view of the type; with a text, the view is cast to
            // TextView, so text matching only suits TextView types.
            if (text == null || text.equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        // The failure lists the texts under root, to show what was on screen.
        throw new AssertionError("no " + type.getSimpleName() + " " + text + " in " + texts(root));
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Views not shown, including children of hidden parents, are skipped so a tap never hits a
        // hidden view.
        if (!root.isShown()) {
            return out;
        }
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }
}
