/*
 * Robolectric tests that drive XListView, Sidebar over ContactListAdapter, and MemberInfo through
 * real views and synthetic touches. recordList builds a measured, laid-out XListView whose
 * listener appends R for each refresh and L for each load-more to the calls buffer, so each test
 * checks the exact callback sequence as a string. row fetches header and footer views through the
 * list's HeaderViewListAdapter, and hint reads their first TextView. pull and touch dispatch
 * finger gestures at a fixed x of 10.
 */
package com.calretor.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.attendance.adapter.ContactListAdapter;
import com.calretor.attendance.bean.MemberInfo;
import com.calretor.attendance.widget.Sidebar;
import com.calretor.attendance.xlistview.XListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list widgets and the member bean that the record, feedback and contact jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for every test method, so this record of listener calls starts
     * empty in each test.
     */
    private final StringBuilder calls = new StringBuilder();

    @Test
    public void recordListRefreshesOnceFromHeaderTapOrLongPullUntilStopped() {
        XListView list = recordList();
        // Row 0 is the header: the first record is at position 1 and the header is no item.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("r1", list.getItemAtPosition(1));
        // Position 0 reports not enabled, so the header cannot be picked as a list item.
        assertFalse(list.getAdapter().isEnabled(0));

        // HeaderViewListAdapter hands back the header view the list itself holds, so clicks and
        // hint reads here act on the live header.
        View header = row(list, 0);
        header.performClick();
        // The second tap comes while the first refresh runs and must not call onRefresh again,
        // which leaves a single R.
        header.performClick();
        assertEquals("R", calls.toString());
        assertEquals("正在刷新...", hint(header));
        // A 300 px downward pull during the running refresh adds no call either.
        pull(list, 100, 400);
        assertEquals("R", calls.toString());
        list.stopRefresh(true);
        assertEquals("下拉刷新", hint(header));

        // A 50 px pull is too short to refresh; the 300 px pull on the next step is enough and
        // gives the second R.
        pull(list, 100, 150);
        assertEquals("R", calls.toString());
        pull(list, 100, 400);
        assertEquals("RR", calls.toString());
        list.stopRefresh();
        // With pull refresh off, neither a header tap nor a long pull calls onRefresh.
        list.setPullRefreshEnable(false);
        header.performClick();
        pull(list, 100, 400);
        assertEquals("RR", calls.toString());
    }

    @Test
    public void recordListLoadsMoreOnceWhenEnabledAndShowsAFailedLoad() {
        XListView list = recordList();
        // The last position is read as the footer, since getCount counts the header and footer
        // rows along with the three records.
        View footer = row(list, list.getCount() - 1);
        // Before setPullLoadEnable(true), a footer tap calls nothing.
        footer.performClick();
        assertEquals("", calls.toString());

        list.setPullLoadEnable(true);
        assertEquals("点击加载更多", hint(footer));
        footer.performClick();
        footer.performClick();
        // Two taps and a 300 px upward pull during one load still give only one L.
        pull(list, 400, 100);
        assertEquals("L", calls.toString());
        assertEquals("正在加载...", hint(footer));
        list.stopLoadMore(false);
        assertEquals("加载失败，点击重试", hint(footer));

        // After a failed load, the same upward pull loads again and gives the second L.
        pull(list, 400, 100);
        assertEquals("LL", calls.toString());
        list.stopRefresh(true);
        list.stopLoadMore();
        assertEquals("点击加载更多", hint(footer));
    }

    @Test
    public void sidebarLetterMovesContactListToThatLettersFirstRow() {
        // Headers as ContactsActivity gives them, in the order DFApplication sorts them.
        List<MemberInfo> fetched = new ArrayList<MemberInfo>(Arrays.asList(member(1, "丁一", "D"),
                member(2, "白雪", "B"), member(3, "安娜", "A"), member(4, "艾米", "A"), member(5, "Bob", "B")));
        // Reading the list back from DFApplication gives the order it keeps, A A B B D by header,
        // with Bob at index 3 as the last assertion checks.
        DFApplication.getInstance().setMemberList(fetched);
        List<MemberInfo> members = DFApplication.getInstance().getMemberList();
        final List<Integer> selections = new ArrayList<Integer>();
        // setSelection is overridden to record each requested position instead of scrolling, so
        // the test sees exactly which rows the Sidebar asked for.
        ListView list = new ListView(context) {
            @Override
            public void setSelection(int position) {
                selections.add(position);
            }
        };
        // A footer makes ListView wrap the contact adapter in a HeaderViewListAdapter; with no
        // header views the positions still match the contact rows.
        list.addFooterView(new TextView(context));
        list.setAdapter(new ContactListAdapter(context, members, false));
        Sidebar sidebar = new Sidebar(context, null);
        sidebar.setListView(list);
        // A 280 px tall bar gives each of the 28 letters 10 px.
        sidebar.layout(0, 0, 30, 280);

        // 28 letters of 10 px: 搜 A B C D ... Z #; rows A A B B D give sections 搜 A B D at 0 1 2 4.
        touch(sidebar, MotionEvent.ACTION_DOWN, 25);
        // After the press at y 25 (letter 2, B, row 2), y 45 is letter 4, D, at row 4. y 35 is C,
        // which has no rows, and y 2000 lies past the bar, so neither adds a selection.
        touch(sidebar, MotionEvent.ACTION_MOVE, 45);
        touch(sidebar, MotionEvent.ACTION_MOVE, 35);
        touch(sidebar, MotionEvent.ACTION_MOVE, 2000);
        // Going back to the top letter 搜 selects row 0; the lift at the same y adds no second 0.
        touch(sidebar, MotionEvent.ACTION_MOVE, 5);
        touch(sidebar, MotionEvent.ACTION_UP, 5);
        assertEquals("[2, 4, 0]", selections.toString());
        assertEquals("Bob", members.get(3).getText());
    }

    @Test
    public void chosenMembersAreOneByIdAndSurviveAParcel() {
        // ContactsActivity unticks by removing a new MemberInfo with the same id, then returns the
        // choice as a Parcelable list.
        ArrayList<MemberInfo> chosen = new ArrayList<MemberInfo>();
        chosen.add(member(7, "安娜", "A"));
        chosen.add(member(8, null, "B"));
        // The entry with id 7 is removed even though the name differs, so equals compares ids
        // only.
        chosen.remove(new MemberInfo(7, "someone else"));
        chosen.add(member(9, "Bob", null));
        // The expected entries have null names while the list holds null and Bob; this passes only
        // because names take no part in equality.
        assertEquals(Arrays.asList(new MemberInfo(8, null), new MemberInfo(9, null)), chosen);
        assertFalse(new MemberInfo(8, "x").equals(new MemberInfo(9, "x")));

        Bundle extras = new Bundle();
        // The chosen list travels inside a Bundle written to a Parcel, the way it leaves the
        // screen.
        extras.putParcelableArrayList("selectList", chosen);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(extras);
        // Reading must start from position 0, where writeBundle began; MemberInfo's class loader
        // lets readBundle rebuild the entries.
        parcel.setDataPosition(0);
        ArrayList<MemberInfo> back = parcel.readBundle(MemberInfo.class.getClassLoader())
                .getParcelableArrayList("selectList");
        parcel.recycle();
        // Compared by toString, because equals would pass on ids alone.
        assertEquals(chosen.toString(), back.toString());
        // A null name comes back as null, not as an empty string.
        assertNull(back.get(0).getText());
    }

    /**
     * The 480×800 measure and layout give the list a size and its rows before any touch is
     * dispatched.
     */
    private XListView recordList() {
        XListView list = new XListView(context, null);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                Arrays.asList("r1", "r2", "r3")));
        list.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                calls.append('R');
            }

            @Override
            public void onLoadMore() {
                calls.append('L');
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static View row(ListView list, int position) {
        // The cast holds only when the list has header or footer views, because ListView wraps its
        // adapter only then.
        return ((HeaderViewListAdapter) list.getAdapter()).getView(position, null, list);
    }

    private static String hint(View row) {
        // Expects the row's first child to be a TextView; any other row shape throws
        // ClassCastException.
        return ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString();
    }

    /** A finger down at fromY, moved to toY and lifted. */
    private static void pull(View view, float fromY, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toY);
        touch(view, MotionEvent.ACTION_UP, toY);
    }

    private static void touch(View view, int action, float y) {
        // Down time and event time are the same instant, x is 10 and meta state 0. The event is
        // recycled to MotionEvent's pool after dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static MemberInfo member(int id, String name, String header) {
        MemberInfo member = new MemberInfo(id, name);
        member.setHeader(header);
        return member;
    }
}
