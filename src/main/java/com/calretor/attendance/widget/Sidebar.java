/*
 * Draws 28 index labels stacked in equal cells. While the bar is touched, it maps the finger's
 * height to a label and scrolls the attached list to that label's section through the adapter's
 * SectionIndexer. Nothing happens until setListView has been called.
 */
package com.calretor.attendance.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The letter index beside the contact list. Touching a letter moves the list to that letter's
 * section, found through the list adapter's SectionIndexer (ContactListAdapter).
 */
public class Sidebar extends View {
    /**
     * Order matters: sectionAt maps cell i to SECTIONS[i]. The list moves only when the adapter's
     * getSections holds an equal String.
     */
    private static final String[] SECTIONS = {"搜", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private Paint paint;
    private ListView listView;

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        // Sets 12 sp, using scaledDensity so the labels follow the user's font size.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The list to move. Its adapter is looked up on each touch, so it may be set later.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellHeight = (float) getHeight() / SECTIONS.length;
        float x = getWidth() / 2f;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // top is negative and bottom positive, so this baseline centres each glyph box in its
        // cell. A 20 px cell with top −11 and bottom 3 gives (20 − 3 + 11) / 2 = 14.
        float baselineOffset = (cellHeight - metrics.bottom - metrics.top) / 2f;
        for (int i = 0; i < SECTIONS.length; i++) {
            canvas.drawText(SECTIONS[i], x, i * cellHeight + baselineOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A translucent grey background marks the bar as active until the finger lifts or
                // the gesture is cancelled.
                setBackgroundColor(Color.parseColor("#22000000"));
                selectSection(sectionAt(event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                selectSection(sectionAt(event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private String sectionAt(float y) {
        int height = getHeight();
        // The index is the cell the finger falls in. Height 560 and y 45 give 45 × 28 / 560 =
        // 2.25, which truncates to index 2, B. A zero height gives the first label.
        int index = height > 0 ? (int) (y * SECTIONS.length / height) : 0;
        // Clamping covers a finger dragged above or below the bar, which reports y outside
        // 0..height.
        if (index < 0) {
            index = 0;
        } else if (index >= SECTIONS.length) {
            index = SECTIONS.length - 1;
        }
        return SECTIONS[index];
    }

    /**
     * Moves the list to the first row of the adapter's section named letter; a letter with no
     * contacts leaves the list where it is.
     */
    private void selectSection(String letter) {
        if (listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        // A ListView with header or footer views wraps its adapter, so the indexer is looked for
        // in the wrapped one.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (!(adapter instanceof SectionIndexer)) {
            return;
        }
        SectionIndexer indexer = (SectionIndexer) adapter;
        // getSections builds the section positions that getPositionForSection reads.
        Object[] sections = indexer.getSections();
        if (sections == null) {
            return;
        }
        for (int i = 0; i < sections.length; i++) {
            if (letter.equals(sections[i])) {
                // getPositionForSection counts adapter rows only, so the list's header count is
                // added to get the ListView position.
                listView.setSelection(listView.getHeaderViewsCount() + indexer.getPositionForSection(i));
                return;
            }
        }
    }
}
