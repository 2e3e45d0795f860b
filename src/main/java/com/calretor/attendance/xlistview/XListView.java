/*
 * Extends ListView with a refresh header and a load-more footer driven by its own touch tracking.
 * onTouchEvent turns finger movement into header or footer pull distances, and release past
 * pullThreshold calls startRefresh or startLoadMore. The owner must then call the matching stop
 * method to clear the refreshing or loading flag. Only updateFooter and setHeaderPull set the hint
 * texts from the current flags and pulls.
 */
package com.calretor.attendance.xlistview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with pull-to-refresh and load-more. One header row, always at position 0, shows the
 * refresh state: pulling it down past a threshold (or tapping it) calls onRefresh. A footer row,
 * shown while load-more is enabled, calls onLoadMore when tapped or when the list is pulled up at
 * its end. The owner ends either state with the stop methods; those taking ok also record whether
 * the load succeeded, which the footer shows.
 */
public class XListView extends ListView {
    /**
     * Finger travel is divided by this, so 90 px of movement pulls the header or footer 50 px.
     */
    private static final float PULL_RATIO = 1.8f;
    private static final String HINT_PULL = "下拉刷新";
    private static final String HINT_RELEASE = "松开刷新";
    private static final String HINT_REFRESHING = "正在刷新...";
    private static final String HINT_LOAD_MORE = "点击加载更多";
    private static final String HINT_RELEASE_LOAD = "松开加载更多";
    private static final String HINT_LOADING = "正在加载...";
    private static final String HINT_LOAD_FAILED = "加载失败，点击重试";

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener listener;
    private LinearLayout headerView;
    private TextView headerHint;
    private LinearLayout footerView;
    private TextView footerHint;
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled = false;
    private boolean refreshing;
    private boolean loading;
    /**
     * Shared by refresh and load-more. Either stop method taking ok sets it, and the footer shows
     * the retry hint while it is false.
     */
    private boolean loadSucceeded = true;
    /**
     * Holds 60 dp in pixels, e.g. 120 px at density 2. A pull must exceed it, not just reach it.
     */
    private int pullThreshold;
    private int hintPadding;
    /**
     * -1 means no gesture is being tracked; onTouchEvent sets it back to -1 on UP and CANCEL.
     */
    private float lastY = -1;
    private float headerPull;
    private float footerPull;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        pullThreshold = (int) (60 * density);
        // Both sizes are set before createHint runs, because it reads hintPadding.
        hintPadding = (int) (12 * density);

        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerView.setGravity(Gravity.BOTTOM);
        headerHint = createHint(context, HINT_PULL);
        headerView.addView(headerHint);
        headerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startRefresh();
            }
        });
        // Not selectable, so item clicks never report position 0.
        addHeaderView(headerView, null, false);

        footerView = new LinearLayout(context);
        footerView.setOrientation(LinearLayout.VERTICAL);
        footerHint = createHint(context, HINT_LOAD_MORE);
        footerView.addView(footerHint);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Both rows are added in the constructor, before any setAdapter call, which older ListView
        // versions require.
        addFooterView(footerView, null, false);
        updateFooter();
    }

    private TextView createHint(Context context, String text) {
        TextView hint = new TextView(context);
        hint.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, hintPadding, 0, hintPadding);
        hint.setTextColor(Color.parseColor("#666666"));
        hint.setText(text);
        return hint;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        // Only the hint is hidden. The header row stays at position 0, so adapter positions still
        // shift by one.
        headerHint.setVisibility(enable ? View.VISIBLE : View.GONE);
        headerView.setClickable(enable);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        updateFooter();
    }

    /**
     * Ends the refresh; ok tells whether the load succeeded.
     */
    public void stopRefresh(boolean ok) {
        loadSucceeded = ok;
        stopRefresh();
    }

    /**
     * Leaves loadSucceeded unchanged. updateFooter runs so that a failure recorded by
     * stopRefresh(false) shows in the footer hint.
     */
    public void stopRefresh() {
        refreshing = false;
        setHeaderPull(0);
        headerHint.setText(HINT_PULL);
        updateFooter();
    }

    /**
     * Ends the load-more; ok tells whether the load succeeded.
     */
    public void stopLoadMore(boolean ok) {
        loadSucceeded = ok;
        stopLoadMore();
    }

    public void stopLoadMore() {
        loading = false;
        // Clears any pull so the footer hint falls back to the load or retry text.
        footerPull = 0;
        updateFooter();
    }

    private void startRefresh() {
        if (!pullRefreshEnabled || refreshing) {
            return;
        }
        // The flag is set even with no listener, and only stopRefresh clears it.
        refreshing = true;
        headerHint.setText(HINT_REFRESHING);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!pullLoadEnabled || loading) {
            return;
        }
        // loading is set before the callback, so a listener that calls stopLoadMore at once leaves
        // the footer idle again.
        loading = true;
        updateFooter();
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void updateFooter() {
        footerHint.setVisibility(pullLoadEnabled ? View.VISIBLE : View.GONE);
        footerView.setClickable(pullLoadEnabled);
        if (loading) {
            footerHint.setText(HINT_LOADING);
        } else if (footerPull > pullThreshold) {
            footerHint.setText(HINT_RELEASE_LOAD);
        } else {
            footerHint.setText(loadSucceeded ? HINT_LOAD_MORE : HINT_LOAD_FAILED);
        }
    }

    /**
     * Shows the header pulled down by distance pixels (as top padding).
     */
    private void setHeaderPull(float distance) {
        // Negative distances clamp to 0, so pushing up never shrinks the header below its normal
        // height.
        headerPull = Math.max(0, distance);
        headerView.setPadding(0, (int) headerPull, 0, 0);
        if (!refreshing) {
            headerHint.setText(headerPull > pullThreshold ? HINT_RELEASE : HINT_PULL);
        }
    }

    /**
     * Position 0 is always the header row. An empty list of children also counts as being at the
     * top.
     */
    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private boolean isAtBottom() {
        // getCount includes the header and footer rows, so this is true only when the footer row
        // is visible and fully shown.
        return getLastVisiblePosition() == getCount() - 1
                && (getChildCount() == 0
                || getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY < 0) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // deltaY is positive when the finger moves down. The header pull continues while
                // headerPull is above 0 even if the finger moves back up. With density 2, 252 px
                // down gives 140 px, which is past the 120 px threshold.
                if (pullRefreshEnabled && !refreshing && isAtTop() && (headerPull > 0 || deltaY > 0)) {
                    setHeaderPull(headerPull + deltaY / PULL_RATIO);
                } else if (pullLoadEnabled && !loading && isAtBottom() && (footerPull > 0 || deltaY < 0)) {
                    footerPull = Math.max(0, footerPull - deltaY / PULL_RATIO);
                    updateFooter();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real UP can start a load; a CANCEL just resets the pulls.
                boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP;
                lastY = -1;
                boolean refresh = released && headerPull > pullThreshold;
                boolean loadMore = released && footerPull > pullThreshold;
                // Pulls are reset before the start methods run, so the header returns to its
                // normal height while refreshing.
                setHeaderPull(0);
                footerPull = 0;
                updateFooter();
                if (refresh) {
                    startRefresh();
                } else if (loadMore) {
                    startLoadMore();
                }
                break;
        }
        // The event always reaches ListView as well, so normal scrolling continues during a pull.
        return super.onTouchEvent(ev);
    }
}
