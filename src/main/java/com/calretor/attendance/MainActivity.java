/*
 * Hosts four tab fragments in one container and switches among them by hiding and showing instead
 * of replacing, so each keeps its state. onCreate reuses fragments restored by tag or adds new
 * ones. showTab swaps visibility and recolours the tab labels. onNewIntent lets other screens
 * bring this activity back with a refresh request for one tab. The sign fragment is kept in its
 * own field so its location work can be released in onDestroy.
 */
package com.calretor.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.calretor.attendance.leave.LeaveFragment;
import com.calretor.attendance.leave.OvertimeFragment;
import com.calretor.attendance.leave.SignFragment;
import com.calretor.attendance.leave.StatFragment;

/**
 * 主界面：签到、请假、加班、统计四个标签
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    // 标签序号，与详情页传入的 "item" 对应
    private static final int TAB_SIGN = 0;
    private static final int TAB_LEAVE = 1;
    private static final int TAB_OVERTIME = 2;
    private static final int TAB_STAT = 3;
    /**
     * Indexed in step with the TAB_ constants and the fragments and tabs arrays; findFragmentByTag
     * uses these tags to recover the fragments after recreation.
     */
    private static final String[] TAGS = {"sign", "leave", "overtime", "stat"};

    private SignFragment signFragment;
    private Fragment[] fragments = new Fragment[4];
    private TextView[] tabs = new TextView[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabs[TAB_SIGN] = (TextView) findViewById(R.id.tv_tab_sign);
        tabs[TAB_LEAVE] = (TextView) findViewById(R.id.tv_tab_leave);
        tabs[TAB_OVERTIME] = (TextView) findViewById(R.id.tv_tab_overtime);
        tabs[TAB_STAT] = (TextView) findViewById(R.id.tv_tab_stat);
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // 界面重建时，FragmentManager 已恢复了原来的 Fragment，不再重复添加
        for (int i = 0; i < TAGS.length; i++) {
            fragments[i] = fm.findFragmentByTag(TAGS[i]);
        }
        // Checking the sign fragment is enough: the four are only ever added together in one
        // transaction, so either all were restored or none.
        if (fragments[TAB_SIGN] == null) {
            fragments[TAB_SIGN] = new SignFragment();
            fragments[TAB_LEAVE] = new LeaveFragment();
            fragments[TAB_OVERTIME] = new OvertimeFragment();
            fragments[TAB_STAT] = new StatFragment();
            for (int i = 0; i < fragments.length; i++) {
                ft.add(R.id.fl_content, fragments[i], TAGS[i]);
            }
        }
        signFragment = (SignFragment) fragments[TAB_SIGN];
        // Visibility is reset even for restored fragments, so after recreation the sign tab is
        // shown whichever tab was open before.
        for (int i = 0; i < fragments.length; i++) {
            if (i == TAB_SIGN) {
                ft.show(fragments[i]);
            } else {
                ft.hide(fragments[i]);
            }
        }
        ft.commit();
        selectTab(TAB_SIGN);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_tab_sign:
                showTab(TAB_SIGN, false);
                break;
            case R.id.tv_tab_leave:
                showTab(TAB_LEAVE, false);
                break;
            case R.id.tv_tab_overtime:
                showTab(TAB_OVERTIME, false);
                break;
            case R.id.tv_tab_stat:
                showTab(TAB_STAT, false);
                break;
            default:
                break;
        }
    }

    /**
     * 显示第 index 个标签。Fragment 在 onHiddenChanged(false) 时加载数据，
     * reload 为 true 时先隐藏再显示，当前已显示的标签也会重新加载。
     */
    private void showTab(int index, boolean reload) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            // Example: showTab(2, false) hides 0, 1 and 3 and shows 2. showTab(2, true) also hides
            // 2 before showing it in the same transaction, so tab 2 goes through
            // hidden-then-shown.
            if (i != index || reload) {
                ft.hide(fragments[i]);
            }
        }
        ft.show(fragments[index]);
        ft.commit();
        selectTab(index);
    }

    private void selectTab(int index) {
        for (int i = 0; i < tabs.length; i++) {
            // The chosen tab gets blue_03a and every other tab black_5, so exactly one label shows
            // as selected.
            tabs[i].setTextColor(getResources().getColor(i == index ? R.color.blue_03a : R.color.black_5));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in line with this latest intent rather than the one that first
        // launched the activity.
        setIntent(intent);
        // 请假、加班详情页操作成功后回到这里，刷新对应标签
        if (intent.getBooleanExtra("refresh", false)) {
            int item = intent.getIntExtra("item", TAB_SIGN);
            // An out-of-range item, for example 7, falls back to the sign tab instead of indexing
            // past the end of fragments.
            if (item < 0 || item >= fragments.length) {
                item = TAB_SIGN;
            }
            showTab(item, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (signFragment != null) {
            signFragment.releaseLocation();
        }
    }
}
