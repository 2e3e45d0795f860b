/*
 * Robolectric tests of the util classes, each tying concrete inputs to expected outputs. The date
 * test works through a real DateTimePickerDialog: show it on a TextView, find its pickers with the
 * recursive find, press OK and idle the main looper, then read the text back. The screen test uses
 * AppManager's static activityStack, which clearScreens empties after every test so screens never
 * carry over. at builds whole-minute local times from 1-based months. SelfRemoving drops itself
 * from AppManager while finishing.
 */
package com.calretor.attendance.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The util rules the jobs rest on: form dates, sign distance, phone, password, pinyin, screens, images. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @After
    public void clearScreens() {
        // activityStack is static, so without this each test would see the screens left by earlier
        // ones.
        AppManager.activityStack.clear();
    }

    @Test
    public void formDatesFromPickerAndDateUtilAgreeAndCompareInTimeOrder() {
        // The forms refuse start.compareTo(end) >= 0, so the text must sort as time does across
        // hour, day, month and year boundaries, and the same minute must compare equal.
        long[] times = {at(2026, 9, 30, 23, 59), at(2026, 10, 1, 0, 0), at(2026, 10, 1, 9, 5),
                at(2026, 10, 1, 10, 0), at(2026, 12, 31, 23, 59), at(2027, 1, 1, 0, 0)};
        // Each neighbouring pair crosses a minute, hour, day, month or year boundary, and the
        // earlier time must sort first.
        for (int i = 1; i < times.length; i++) {
            String earlier = DateUtil.formatDateMinute(times[i - 1]);
            assertTrue(earlier, earlier.compareTo(DateUtil.formatDateMinute(times[i])) < 0);
        }
        // Zero-padded fields keep text order equal to time order: "09:05" sorts before "10:00",
        // while an unpadded "9:05" would sort after it.
        assertEquals("2026年10月01日 09:05", DateUtil.formatDateMinute(times[2]));
        // 30 s later is still the same minute, so the texts compare equal and the form would
        // refuse the pair.
        assertEquals(0, DateUtil.formatDateMinute(times[2]).compareTo(
                DateUtil.formatDateMinute(times[2] + 30000)));
        // A time of 0 gives the placeholder rather than a clock time.
        assertEquals("--:--", DateUtil.formatTime(0));
        // 3 May 2016 fell on a Tuesday, 星期二.
        assertEquals("2016-05-03 星期二", DateUtil.formatDateWithWeekday(at(2016, 5, 3, 8, 0)));

        // The picker, seeded with a form's text, gives that text back unchanged, and a changed
        // picker gives DateUtil's text of the chosen minute.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView target = new TextView(activity);
        // This pattern gives the same text as formatDateMinute, as the 09:05 example shows, so the
        // seed is in the form's own format.
        String seed = DateUtil.formatDate(times[0], "yyyy年MM月dd日 HH:mm");
        AlertDialog dialog = new DateTimePickerDialog(activity, seed).show(target);
        // Pressing OK with untouched pickers must write the seed back exactly.
        ok(dialog);
        assertEquals(seed, target.getText().toString());

        dialog = new DateTimePickerDialog(activity, seed).show(target);
        // DatePicker months count from 0, so 0 is January: 2 January 2027, matching at(2027, 1, 2,
        // ...).
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2027, 0, 2);
        TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
        time.setHour(18);
        time.setMinute(7);
        ok(dialog);
        assertEquals(DateUtil.formatDateMinute(at(2027, 1, 2, 18, 7)), target.getText().toString());

        // A seed in another format starts the pickers at the current minute.
        String before = DateUtil.formatDateMinute(System.currentTimeMillis());
        // The dash format is not the seed pattern, so the pickers fall back to the current minute.
        ok(new DateTimePickerDialog(activity, "2026-12-15 08:55").show(target));
        String now = target.getText().toString();
        assertTrue(now, before.compareTo(now) <= 0
                && now.compareTo(DateUtil.formatDateMinute(System.currentTimeMillis())) <= 0);
    }

    @Test
    public void signDistanceIsMetresBetweenLatLngPoints() {
        // The seed's place and points 100 m north and 0.001 degree east (95 m at this latitude):
        // latitude comes first, and a degree of longitude shrinks with it.
        double lat = 31.2304, lng = 121.4737;
        // Exact equality means the result is whole metres.
        assertEquals(0, DistanceUtil.calculateDistance(lat, lng, lat, lng));
        // 111194.93 m is one degree of latitude on a sphere of radius 6371 km (6371000 × π / 180),
        // so this point lies 100 m north.
        assertEquals(100, DistanceUtil.calculateDistance(lat, lng, lat + 100 / 111194.93, lng));
        // 0.001° east is 111194.93 × 0.001 × cos 31.2304° ≈ 111.19 × 0.855 ≈ 95.1 m. The expected
        // 95 shows that longitude shrinks with latitude and that the arguments are read latitude
        // first.
        assertEquals(95, DistanceUtil.calculateDistance(lat, lng, lat, lng + 0.001));
    }

    @Test
    public void mobileNumbersAreElevenDigitsStartingThirteenToNineteen() {
        assertTrue(PhoneUtil.isMobileNumber("13812345678"));
        assertTrue(PhoneUtil.isMobileNumber("19912345678"));
        // Rejected: null, empty, second digit 2, ten and twelve digits, a space, a letter and a
        // +86 prefix.
        for (String bad : new String[]{null, "", "12812345678", "1381234567", "138123456789",
                "138 1234567", "1381234567a", "+8613812345"}) {
            assertFalse(bad, PhoneUtil.isMobileNumber(bad));
        }
    }

    @Test
    public void passwordsAreTheLowercaseHexMd5OfTheUtf8Bytes() {
        // md5("123456") keeps its 0x0a and 0x0f bytes as two digits.
        assertEquals("e14fcd72fc01736928c70c08a0328de5", PasswordUtil.encrypt("123456"));
        // Chinese characters are hashed through their UTF-8 bytes.
        assertEquals("8b4a54e6a846092402ed8958e89b735d", PasswordUtil.encrypt("密码Ab1"));
        // Null input gives null rather than throwing.
        assertNull(PasswordUtil.encrypt(null));
    }

    @Test
    public void pinyinGivesEachCharactersReadingAndOtherCharactersThemselves() {
        List<String> pinyin = new ArrayList<String>();
        // Each input character gives one entry. Characters with a reading give it in lower case,
        // with ü written as v (吕 as lv), and other characters stay as they are, case kept.
        for (PinyinUtil.Entry entry : PinyinUtil.getInstance().toPinyinEntries("张吕Bob3@")) {
            pinyin.add(entry.pinyin);
        }
        assertEquals("[zhang, lv, B, o, b, 3, @]", pinyin.toString());
        // Empty and null input both give an empty list, never null.
        assertTrue(PinyinUtil.getInstance().toPinyinEntries("").isEmpty());
        assertTrue(PinyinUtil.getInstance().toPinyinEntries(null).isEmpty());
    }

    @Test
    public void screensAreFoundByExactClassAndAllFinishWhileTheyRemoveThemselves() {
        // Cleared up front as well, so the first addActivity starts from nothing.
        AppManager.activityStack.clear();
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        Activity other = Robolectric.buildActivity(SelfRemoving.class).setup().get();
        AppManager manager = AppManager.getInstance();
        manager.addActivity(other);
        manager.addActivity(main);
        // Adding main a second time leaves one entry, so the stack holds 2.
        manager.addActivity(main);
        assertEquals(2, AppManager.activityStack.size());
        // The current screen is the last one added.
        assertSame(main, manager.currentActivity());
        // SelfRemoving is an Activity too and comes first; only the exact class counts.
        assertSame(main, AppManager.getActivity(Activity.class));
        assertSame(other, AppManager.getActivity(SelfRemoving.class));
        // When no screen has that exact class, the lookup gives null.
        assertNull(AppManager.getActivity(android.app.ListActivity.class));

        // SelfRemoving removes itself from the stack while finishAllActivity walks it, and the
        // test expects both screens to finish without an error. main is a plain Activity that
        // never removes itself, so the empty stack afterwards must come from finishAllActivity.
        manager.finishAllActivity();
        assertTrue(main.isFinishing() && other.isFinishing());
        assertTrue(AppManager.activityStack.isEmpty());
        // With nothing on the stack, currentActivity gives null.
        assertNull(manager.currentActivity());
    }

    /** Native graphics: Robolectric's legacy mode turns any bytes into a bitmap, as Android does not. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captchaImagesDecodeFromBase64AndAnythingElseGivesNull() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×2 PNG, encoded with the JVM's java.util.Base64 so the input does not depend on
        // android.util.Base64.
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String code = java.util.Base64.getEncoder().encodeToString(png.toByteArray());
        // The same image must decode both bare and behind a data URI prefix.
        for (String data : new String[]{code, "data:image/png;base64," + code}) {
            Bitmap captcha = BitmapUtil.base64ToBitmap(data);
            assertEquals(4, captcha.getWidth());
            assertEquals(2, captcha.getHeight());
        }
        // Invalid Base64 gives null, and so does valid Base64 of text that is no image.
        for (String bad : new String[]{null, "", "#not base64#",
                Base64.encodeToString("hello".getBytes("UTF-8"), Base64.DEFAULT)}) {
            assertNull(bad, BitmapUtil.base64ToBitmap(bad));
        }

    }

    /** Leaves AppManager when it finishes, as BaseActivity does when it is destroyed. */
    public static class SelfRemoving extends Activity {
        @Override
        public void finish() {
            super.finish();
            // Removes itself right after finishing, while finishAllActivity is still iterating the
            // stack.
            AppManager.getInstance().removeActivity(this);
        }
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        // clear zeroes seconds and milliseconds, so every time is a whole minute in the default
        // time zone; the 1-based month is shifted for Calendar.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static void ok(AlertDialog dialog) {
        // idleMainLooper runs whatever the click posted to the main looper before the caller reads
        // the target.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first in child order and returns the first view of the type, or null when
        // there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
