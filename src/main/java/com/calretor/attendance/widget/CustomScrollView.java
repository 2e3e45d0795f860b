/*
 * A ScrollView with no behaviour of its own. It has only the two-argument constructor, so it can
 * be inflated from layout XML but not built in code from a Context alone.
 */
package com.calretor.attendance.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling container of the leave and overtime forms.
 */
public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
