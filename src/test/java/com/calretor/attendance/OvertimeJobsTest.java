/*
 * Drives the app's overtime flows end to end under Robolectric against a stub workflow server.
 * Each test logs in, fills the overtime form (on the main screen's tab or on the create screen)
 * and picks auditors and copied members through the contacts screen. It then checks both the
 * requests the server stored and the dialogs, toasts and list rows the app shows. Screens are
 * followed with AppDriver.next, and asynchronous loads are polled with AppDriver.waitFor. The
 * helpers keep no state, but most act on Robolectric's latest dialog, so each must run right after
 * the click that opened that dialog.
 */
package com.calretor.attendance;

import static com.calretor.attendance.AppDriver.openRow;
import static com.calretor.attendance.AppDriver.rows;
import static com.calretor.attendance.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calretor.attendance.bean.MemberInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Workflow;

/**
 * Relies on login, switchUser and the server field inherited from AppCase; server.overtimes holds
 * the requests the stub received, in submission order.
 */
public class OvertimeJobsTest extends AppCase {

    @Test
    public void requestOvertimeFromTabWithAuditorsAndCopyToThenShareIt() {
        // Before any input, the tab must show its first step and that step's two default
        // candidates.
        MainActivity main = login("lina", "123456");
        View tab = overtimeTab(main);
        assertEquals("部门审批", text(tab, R.id.tv_sltChildNode));
        assertEquals(Arrays.asList("张经理", "王强"), gridTexts(tab, R.id.gv_CustomMembers));

        tab.findViewById(R.id.tv_Members).performClick();
        pickContacts(main, "王强");
        assertEquals(Arrays.asList("王强"), gridTexts(tab, R.id.gv_notifiers));

        fill(tab, "2", 18, 20, "上线发布");
        tab.findViewById(R.id.tv_Unit).performClick();
        // The unit dialog row linear_1 is expected to store unit 1 on the request, as asserted
        // below.
        ShadowDialog.getLatestDialog().findViewById(R.id.linear_1).performClick();
        tab.findViewById(R.id.btn_ok).performClick();

        // The submit is asynchronous, so this waits for a dialog that has a message view, which is
        // the success dialog.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_message) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("加班申请成功，等待审批中...", text(done.getWindow().getDecorView(), R.id.tv_message));
        Workflow.Request q = server.overtimes.get(0);
        assertEquals(1, q.unit);
        // The two default candidates are sent as ids 1 and 3, in grid order, and the one picked
        // copied member as id 3.
        assertEquals(Arrays.asList(1, 3), q.auditors);
        assertEquals(Arrays.asList(3), q.notifiers);

        // Dismissing the success dialog starts a share; its payload is the last WXAPI log message,
        // which must hold the summary and the URL-encoded detail path ending in this request's id.
        done.findViewById(R.id.tv_cancel).performClick();
        List<ShadowLog.LogItem> wx = ShadowLog.getLogsForTag("WXAPI");
        String shared = wx.get(wx.size() - 1).msg;
        assertTrue(shared, shared.contains("李娜申请了2小时的加班") && shared.contains("view%2F" + q.id + "&"));
    }

    @Test
    public void requestOvertimeFromCreateOvertimeOnADayOffWithAuditorsFromContacts() {
        server.clock = java.time.Clock.offset(server.clock, java.time.Duration.ofDays(4)); // Saturday
        MainActivity main = login("lina", "123456");
        // On a day off, login raises an offer dialog before the user does anything; accepting it
        // opens the create screen.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok) != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(text(offer.getWindow().getDecorView(), R.id.tv_message).contains("不是工作日"));
        offer.findViewById(R.id.tv_ok).performClick();
        CreateOvertimeActivity create = AppDriver.next(main);
        View form = create.getWindow().getDecorView();
        AppDriver.waitFor(() -> gridTexts(form, R.id.gv_CustomMembers).size() == 2);

        GridView auditors = (GridView) create.findViewById(R.id.gv_CustomMembers);
        // Each click on a candidate removes it, so two clicks at position 0 empty the two-item
        // grid before the contacts pick below refills it.
        auditors.performItemClick(auditors.getChildAt(0), 0, 0);
        auditors.performItemClick(auditors.getChildAt(0), 0, 0);
        ((EditText) form.findViewById(R.id.et_Length)).setText(".");
        // A lone "." counts as zero here; the create screen's toast for this case differs from the
        // tab's.
        create.findViewById(R.id.btn_ok).performClick();
        assertEquals("请假时长必须大于0", ShadowToast.getTextOfLatestToast());
        create.findViewById(R.id.tv_CustomMembers).performClick();
        pickContacts(create, "张经理");
        create.findViewById(R.id.tv_Members).performClick();
        pickContacts(create, "王强");
        // Only the contact chosen as auditor remains; the copied pick goes to the other grid.
        assertEquals(Arrays.asList("张经理"), gridTexts(form, R.id.gv_CustomMembers));
        fill(form, "1", 9, 18, "周末值班");
        create.findViewById(R.id.btn_ok).performClick();

        // A successful submit replaces the create screen with the records screen, whose first row
        // reads length "1" as 1.0 days.
        OvertimeRecordsActivity records = AppDriver.next(create);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        AppDriver.waitFor(() -> AppDriver.texts(records).contains("李娜  1.0天"));
        Workflow.Request q = server.overtimes.get(0);
        assertEquals(Arrays.asList(1), q.auditors);
        assertEquals(Arrays.asList(3), q.notifiers);

        // With the server stopped, a second submit must still close its saving dialog; only that
        // closing is checked.
        server.stop();
        create.findViewById(R.id.btn_ok).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        AppDriver.waitFor(() -> !saving.isShowing());
    }

    @Test
    public void overtimeFormChecksShowTheirToastsAndTheServersMsg() {
        // Each click reports only the first failing check, so fields are filled one at a time in
        // the order the form checks them.
        View tab = overtimeTab(login("lina", "123456"));
        Button ok = (Button) tab.findViewById(R.id.btn_ok);
        ok.performClick();
        assertEquals("请输入加班时长", ShadowToast.getTextOfLatestToast());
        ((EditText) tab.findViewById(R.id.et_Length)).setText("0");
        ok.performClick();
        assertEquals("加班时长必须大于0", ShadowToast.getTextOfLatestToast());
        ((EditText) tab.findViewById(R.id.et_Length)).setText(".");
        ok.performClick();
        assertEquals("加班时长必须大于0", ShadowToast.getTextOfLatestToast());
        ((EditText) tab.findViewById(R.id.et_Length)).setText("1");
        ok.performClick();
        assertEquals("请选择开始时间", ShadowToast.getTextOfLatestToast());
        pickTime((TextView) tab.findViewById(R.id.tv_StartDate), 20);
        ok.performClick();
        assertEquals("请选择结束时间", ShadowToast.getTextOfLatestToast());
        pickTime((TextView) tab.findViewById(R.id.tv_EndDate), 18);
        ok.performClick();
        // An end at 18 before a start at 20 is rejected; moving the end to 22 passes.
        assertEquals("加班结束时间必须大于开始时间！", ShadowToast.getTextOfLatestToast());
        pickTime((TextView) tab.findViewById(R.id.tv_EndDate), 22);
        ok.performClick();
        assertEquals("请输入申请备注", ShadowToast.getTextOfLatestToast());

        ((EditText) tab.findViewById(R.id.et_description)).setText("加班");
        GridView auditors = (GridView) tab.findViewById(R.id.gv_CustomMembers);
        // Two clicks at position 0 remove both default candidates, leaving no auditor.
        auditors.performItemClick(auditors.getChildAt(0), 0, 0);
        auditors.performItemClick(auditors.getChildAt(0), 0, 0);
        ok.performClick();
        // Polls for the toast, then confirms that nothing reached the server.
        AppDriver.waitFor(() -> "请选择审批人".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.overtimes.size());

        server.stop();
        ok.performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        AppDriver.waitFor(() -> !saving.isShowing());
        // Once the server is stopped, the failure surfaces only after the saving dialog closes.
        assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overtimeRecordsAndDetailWithHistoryThenEditCancelAndDelete() {
        OvertimeRecordsActivity records = requestOneAndOpenRecords();
        ListView list = (ListView) records.findViewById(R.id.lv_records);
        // Rows read "name  days天 | state | 开始时间：…"; a new request is pending.
        assertTrue(rows(list).get(0), rows(list).get(0).startsWith("李娜  1.0天 | 待审批 | 开始时间："));

        // Position 1 is the first data row, since position 0 is the list's header.
        OvertimeDetailActivity detail = openRow(records, list, 1);
        AppDriver.waitFor(() -> rows((ListView) detail.findViewById(R.id.lv_audits)).size() == 1);
        assertTrue(AppDriver.texts(detail).toString(), AppDriver.texts(detail).containsAll(
                Arrays.asList("李娜", "1.0天", "上线发布", "待审批", "开始", "到部门审批", "修改", "取消")));
        // Delete stays hidden while the request is pending; it appears only once the request is
        // cancelled.
        assertEquals(View.GONE, detail.findViewById(R.id.tv_delete).getVisibility());

        detail.findViewById(R.id.tv_modify).performClick();
        CreateOvertimeActivity edit = AppDriver.next(detail);
        assertEquals("修改加班", text(edit.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("1.0", text(edit.getWindow().getDecorView(), R.id.et_Length));
        AppDriver.waitFor(() -> gridTexts(edit.getWindow().getDecorView(), R.id.gv_CustomMembers).size() == 2);
        ((EditText) edit.findViewById(R.id.et_Length)).setText("1.5");
        edit.findViewById(R.id.btn_ok).performClick();
        AppDriver.next(edit);
        assertEquals(1.5, server.overtimes.get(0).days, 0);
        // Editing rewrites the days on the same stored request and adds a second history entry, so
        // the list grows from 1 to 2.
        assertEquals(2, server.overtimes.get(0).history.size());

        // The detail screen is still in hand after the edit screen closes, so its cancel button
        // can be used directly.
        detail.findViewById(R.id.tv_cancle).performClick();
        confirm("确定要取消该加班吗？");
        assertEquals(MainActivity.class, AppDriver.next(detail).getClass());
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Workflow.CANCELLED, server.overtimes.get(0).state);

        refresh(list);
        // The list shows stale text until the header refresh reloads it.
        AppDriver.waitFor(() -> rows(list).get(0).contains("已取消 | 开始时间"));
        OvertimeDetailActivity cancelled = openRow(records, list, 1);
        AppDriver.waitFor(() -> cancelled.findViewById(R.id.tv_delete).getVisibility() == View.VISIBLE);
        cancelled.findViewById(R.id.tv_delete).performClick();
        confirm("确定要删除该加班吗？");
        AppDriver.next(cancelled);
        assertEquals(0, server.overtimes.size());
    }

    @Test
    public void overtimeRowsModifyCancelAndDelete() {
        OvertimeRecordsActivity records = requestOneAndOpenRecords();
        ListView list = (ListView) records.findViewById(R.id.lv_records);

        // The row's own buttons act without opening the detail; modify opens the edit form
        // prefilled with 1.0.
        rowView(list).findViewById(R.id.tv_modify).performClick();
        CreateOvertimeActivity edit = AppDriver.next(records);
        assertEquals("1.0", text(edit.getWindow().getDecorView(), R.id.et_Length));

        rowView(list).findViewById(R.id.tv_cancle).performClick();
        confirm("确定要取消该加班吗？");
        AppDriver.waitFor(() -> "取消成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Workflow.CANCELLED, server.overtimes.get(0).state);
        // After cancelling, the row ends with its delete action.
        assertTrue(rows(list).get(0), rows(list).get(0).contains("已取消 | 开始时间")
                && rows(list).get(0).endsWith("| 删除"));

        rowView(list).findViewById(R.id.tv_delete).performClick();
        confirm("确定要删除该加班吗？");
        AppDriver.waitFor(() -> rows(list).isEmpty());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.overtimes.size());
    }

    @Test
    public void auditorApprovesAndRejectsFromDetailThenApprovedOvertimeCountsAsTimeOff() {
        View tab = overtimeTab(login("lina", "123456"));
        requestOnTab(tab, "1", "上线发布");
        requestOnTab(tab, "2", "周末值班");
        // first (1 day) was submitted before second (2 days).
        Workflow.Request first = server.overtimes.get(0), second = server.overtimes.get(1);

        MainActivity boss = switchUser("manager");
        // click returns the main activity, from which AppDriver.next takes the records screen the
        // tab started.
        OvertimeRecordsActivity records = AppDriver.next(click(overtimeTab(boss), R.id.tv_records));
        ListView list = (ListView) records.findViewById(R.id.lv_records);
        AppDriver.waitFor(() -> rows(list).size() == 2);
        records.findViewById(R.id.tv_myaudit).performClick();
        // Switching to the my-audit filter shows a loading dialog; both requests are still listed
        // once it closes.
        AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // its loading
        assertEquals(2, rows(list).size());
        // Rows list newest first, so position 2 is first and position 1 is second. first has two
        // auditors: one approval leaves it 审批中, and a second approval below makes it APPROVED.
        decide(records, list, 2, R.id.tv_auditing, "确定要审批该加班吗？");
        assertEquals("审批中", first.stateText);
        decide(records, list, 1, R.id.tv_reject, "确定要驳回该加班吗？");
        assertEquals("已驳回", second.stateText);
        decide(records, list, 2, R.id.tv_auditing, "确定要审批该加班吗？");
        assertEquals(Workflow.APPROVED, first.state);

        MainActivity lina = switchUser("lina");
        OvertimeRecordsActivity mine = AppDriver.next(click(overtimeTab(lina), R.id.tv_records));
        ListView myList = (ListView) mine.findViewById(R.id.lv_records);
        AppDriver.waitFor(() -> rows(myList).size() == 2);
        // In the requester's list the rejected 2-day request comes first and the approved 1-day
        // one second.
        assertTrue(rows(myList).toString(), rows(myList).get(0).startsWith("李娜  2.0天 | 已驳回")
                && rows(myList).get(1).startsWith("李娜  1.0天 | 已通过"));
        lina.findViewById(R.id.tv_tab_leave).performClick();
        View leave = lina.getSupportFragmentManager().findFragmentByTag("leave").getView();
        leave.findViewById(R.id.tv_LeaveType).performClick();
        View types = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Clicks the radio option labelled 调休; the leave tab must then offer the approved 1.0 day
        // as available time off.
        for (View b : types.findViewById(R.id.rg).getTouchables()) {
            if ("调休".equals(((TextView) b).getText().toString())) {
                b.performClick();
            }
        }
        AppDriver.waitFor(() -> text(leave, R.id.tv_available).equals("可用加班1.0天"));
    }

    // ---- helpers

    private View overtimeTab(MainActivity main) {
        main.findViewById(R.id.tv_tab_overtime).performClick();
        View tab = main.getSupportFragmentManager().findFragmentByTag("overtime").getView();
        // Waits until the default candidates load, so forms filled afterwards start with them.
        AppDriver.waitFor(() -> gridTexts(tab, R.id.gv_CustomMembers).size() > 0);
        return tab;
    }

    /** Fills and submits the tab's form to the step's candidates; closes the success dialog. */
    private static void requestOnTab(View tab, String days, String remark) {
        fill(tab, days, 18, 20, remark);
        tab.findViewById(R.id.btn_ok).performClick();
        // The success dialog is recognised by its tv_ok button; clicking it closes the dialog so
        // the next request can start.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
    }

    /** Lina requests a day's overtime on the tab, then opens her records, which show it. */
    private OvertimeRecordsActivity requestOneAndOpenRecords() {
        View tab = overtimeTab(login("lina", "123456"));
        requestOnTab(tab, "1", "上线发布");
        OvertimeRecordsActivity records = AppDriver.next(click(tab, R.id.tv_records));
        AppDriver.waitFor(() -> rows((ListView) records.findViewById(R.id.lv_records)).size() == 1);
        return records;
    }

    /**
     * Returns the activity hosting root, for AppDriver.next. root's context must itself be an
     * Activity, or the cast fails.
     */
    private static Activity click(View root, int id) {
        root.findViewById(id).performClick();
        return (Activity) root.getContext();
    }

    /** Opens a row's detail, takes an action there and confirms it; back on the main screen. */
    private static void decide(Activity records, ListView list, int position, int action, String question) {
        OvertimeDetailActivity detail = openRow(records, list, position);
        // The detail loads asynchronously, so the action button is awaited before clicking.
        AppDriver.waitFor(() -> detail.findViewById(action).getVisibility() == View.VISIBLE);
        detail.findViewById(action).performClick();
        confirm(question);
        // The confirmed action closes the detail and is followed by a success toast.
        AppDriver.next(detail);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
    }

    private static void confirm(String question) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checking the message first makes sure the confirm button belongs to the expected
        // question.
        assertEquals(question, text(dialog.getWindow().getDecorView(), R.id.tv_message));
        dialog.findViewById(R.id.tv_ok).performClick();
    }

    /** The first data row, as the list shows it now. */
    private static View rowView(ListView list) {
        // A null convertView forces a fresh row built from the adapter's current data; index 1
        // skips the header.
        return list.getAdapter().getView(1, null, list);
    }

    /** Pull to refresh: the list's header. */
    private static void refresh(ListView list) {
        // Clicking the header view at index 0 reloads the list.
        list.getAdapter().getView(0, null, list).performClick();
    }

    private static List<String> gridTexts(View root, int id) {
        GridView grid = (GridView) root.findViewById(id);
        List<String> out = new ArrayList<>();
        // Yields an empty list while the adapter is still null, so waitFor predicates can poll
        // before the grid loads.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            out.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        }
        return out;
    }

    /** Fills length, start and end (today, at the given hours) and the remark. */
    private static void fill(View form, String length, int startHour, int endHour, String remark) {
        ((EditText) form.findViewById(R.id.et_Length)).setText(length);
        // Start and end are picked on today's date, at whole hours.
        pickTime((TextView) form.findViewById(R.id.tv_StartDate), startHour);
        pickTime((TextView) form.findViewById(R.id.tv_EndDate), endHour);
        ((EditText) form.findViewById(R.id.et_description)).setText(remark);
    }

    private static void pickTime(TextView field, int hour) {
        field.performClick();
        // The field's click opens an alert dialog with a TimePicker somewhere in its view tree.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive button run, so the field shows the picked time
        // before the next step.
        AppDriver.settle();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first and pre-order: the view itself is checked before its children, the first
        // match is returned, and null comes back if none matches.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks these members in the contacts that host started for a result and hands them back. */
    private static void pickContacts(Activity host, String... names) {
        // A one-slot array lets the polling lambda hand the captured request back out.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // Polls because the host starts the contacts screen only after its click handling runs.
        AppDriver.waitFor(() -> (request[0] = shadowOf(host).getNextStartedActivityForResult()) != null);
        shadowOf(host).getNextStartedActivity(); // the same start, also kept as a plain one
        ContactsActivity contacts = AppDriver.launch(request[0].intent);
        ListView list = (ListView) contacts.findViewById(R.id.list);
        // Waits for more than one entry, so the list holds loaded members and not just a single
        // item.
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        for (String name : names) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                // Entries that are not MemberInfo are skipped; each name matching an entry's text
                // is clicked once.
                if (item instanceof MemberInfo && name.equals(((MemberInfo) item).getText())) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                }
            }
        }
        // The top-right button finishes the contacts screen with the picked members as its result.
        contacts.findViewById(R.id.tv_right).performClick();
        // Robolectric does not pass the result back by itself, so the contacts screen's code and
        // intent are fed to the host by hand.
        shadowOf(host).receiveResult(request[0].intent, shadowOf(contacts).getResultCode(),
                shadowOf(contacts).getResultIntent());
        AppDriver.settle();
    }
}
