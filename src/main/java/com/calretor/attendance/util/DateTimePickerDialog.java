/*
 * Lets the user pick a date and a time together and writes the result into a TextView. The
 * constructor seeds one Calendar from the current text. show builds the two spinner pickers from
 * that Calendar inside a scrolling dialog. Each picker change copies both pickers back into the
 * Calendar and retitles the dialog with the formatted value. The positive button writes that same
 * string to the target, and cancelling leaves the target untouched.
 */
package com.calretor.attendance.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A dialog with a date picker and a time picker. The chosen value is written into a TextView as
 * "yyyy年MM月dd日 HH:mm", the same as DateUtil.formatDateMinute.
 */
public class DateTimePickerDialog {
    private Activity activity;
    /**
     * The single holder of the value: seeded by the constructor, read by show to preset the
     * pickers, then overwritten from the pickers on every getDateTime call.
     */
    private Calendar calendar = Calendar.getInstance();
    private DatePicker datePicker;
    private TimePicker timePicker;
    private AlertDialog dialog;

    /**
     * initDateTime in "yyyy年MM月dd日 HH:mm" presets the pickers; if it does not parse, they start at
     * the current time.
     */
    public DateTimePickerDialog(Activity activity, String initDateTime) {
        this.activity = activity;
        if (initDateTime != null) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(DateUtil.PATTERN_DATE_MINUTE, Locale.CHINA);
                // Trimmed so surrounding spaces do not break parsing; the pattern stops at
                // minutes, so a parsed value has zero seconds. A null initDateTime skips this and
                // keeps the current time.
                calendar.setTime(format.parse(initDateTime.trim()));
            } catch (ParseException e) {
                calendar = Calendar.getInstance();
            }
        }
    }

    /**
     * Shows the dialog; its positive button writes the chosen date and time into target.
     */
    public AlertDialog show(final TextView target) {
        // The Holo theme gives both pickers their compact spinner form.
        ContextThemeWrapper themed = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);
        LinearLayout layout = new LinearLayout(themed);
        layout.setOrientation(LinearLayout.VERTICAL);

        datePicker = new DatePicker(themed);
        datePicker.setCalendarViewShown(false);
        // Calendar.MONTH is zero-based, as DatePicker.init expects, so no adjustment is needed.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        updateTitle();
                    }
                });
        layout.addView(datePicker, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        timePicker = new TimePicker(themed);
        timePicker.setIs24HourView(true);
        // The change listener is attached after these presets, so setting them does not call
        // updateTitle; updateTitle would also do nothing while dialog is still null.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                updateTitle();
            }
        });
        layout.addView(timePicker, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The scroll view lets both pickers stay reachable on short screens, where the stacked
        // layout may be taller than the dialog.
        ScrollView scrollView = new ScrollView(themed);
        scrollView.addView(layout);

        // getDateTime runs here after both pickers exist, so the first title already shows their
        // preset value.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(getDateTime())
                .setView(scrollView)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        target.setText(getDateTime());
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * The pickers' value, "yyyy年MM月dd日 HH:mm".
     */
    private String getDateTime() {
        if (datePicker != null && timePicker != null) {
            // clearFocus commits a number still being typed into a spinner's text field, so a
            // hand-edited value is read instead of lost.
            datePicker.clearFocus();
            timePicker.clearFocus();
            // Seconds here and milliseconds on the next line are zeroed, so the stored time
            // matches the minute-level text exactly.
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                    timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        // Before show has built the pickers they are null, and the seeded calendar is formatted
        // unchanged.
        return DateUtil.formatDateMinute(calendar.getTimeInMillis());
    }

    private void updateTitle() {
        if (dialog != null) {
            dialog.setTitle(getDateTime());
        }
    }
}
