/*
 * Drives the account screens end to end against the stub server: login, team registration,
 * password reset and change, logout, the update check, the about and invite screens, the SMS-code
 * countdown and the splash retry. Each test starts from the fresh server and placed device that
 * AppCase sets up, then taps real views. AppDriver.next waits for whichever activity the current
 * one started and launches it, so a test reads as a chain of screens. Private helpers fill fields,
 * read the captcha and SMS codes the server generated, and capture the toast a click brings.
 * Server state (teams, members, devices) is read back directly to check what the app changed.
 */
package com.calretor.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretor.attendance.bean.MemberInfo;
import com.calretor.attendance.leave.SignFragment;
import com.calretor.attendance.util.PasswordUtil;
import com.calretor.attendance.util.TokenUtil;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AccountJobsTest extends AppCase {

    @Test
    public void newDeviceGoesToLoginAndLoggedInDeviceGoesToMain() {
        // On a fresh device no session exists yet, so the splash must hand over to the login
        // screen.
        Activity first = startApp();
        assertEquals(LoginActivity.class, first.getClass());

        // submitLogin returns the same login screen, so next can wait on it for the main screen it
        // starts.
        MainActivity main = AppDriver.next(submitLogin((LoginActivity) first, "manager", "123456"));
        // The member name arrives through an HTTP answer after login, so settle waits until no
        // request is in flight before the texts are read.
        AppDriver.settle();
        assertTrue(AppDriver.texts(main).toString(), AppDriver.texts(main).contains("张经理"));

        // A second start with no logout must skip login, which shows that the session from the
        // first login was kept.
        Activity again = startApp();
        assertEquals(MainActivity.class, again.getClass());
    }

    @Test
    public void registerTeamThenLoginWithTheNewAccount() {
        LoginActivity login = startApp();
        login.findViewById(R.id.tv_register).performClick();
        RegisterActivity register = AppDriver.next(login);
        // requestSmsCode solves the captcha and returns once the server has recorded a code for
        // this number.
        requestSmsCode(register, "13912345678");

        // The code is read from the server, not guessed, so the test does not depend on how codes
        // are generated.
        fill(register, R.id.et_VerifyCode, server.lastSmsCode("13912345678"));
        fill(register, R.id.et_TeamName, "新团队");
        fill(register, R.id.et_Account, "newboss");
        fill(register, R.id.et_Pwd, "abc12345");
        fill(register, R.id.et_ConfirmPwd, "abc12345");
        register.findViewById(R.id.btn_ok).performClick();
        // A successful registration opens a new login screen; the server's team list is then
        // checked for the new team name.
        LoginActivity again = AppDriver.next(register);
        assertTrue(server.teams.stream().anyMatch(t -> "新团队".equals(t.name)));

        MainActivity main = AppDriver.next(submitLogin(again, "newboss", "abc12345"));
        assertEquals("newboss", signTabName(main));
    }

    @Test
    public void registerRefusesAnInvalidNumberAndAWrongSmsCode() {
        LoginActivity login = startApp();
        login.findViewById(R.id.tv_register).performClick();
        RegisterActivity register = AppDriver.next(login);
        // The captcha image must have loaded before the form is used; a seven-digit number is then
        // refused before any SMS request is sent.
        AppDriver.waitFor(() -> hasBitmap(register.findViewById(R.id.iv_CheckCode)));
        fill(register, R.id.et_CheckCode, "abcd");
        fill(register, R.id.et_Mobile, "1234567");
        assertEquals("您输入的不是有效的手机号", toastOf(register.findViewById(R.id.btn_getCode)));

        requestSmsCode(register, "13912345679");
        // Picks a code that surely differs from the one sent: if the sent code equals the first
        // candidate, the second candidate is used.
        String wrong = "000000".equals(server.lastSmsCode("13912345679")) ? "111111" : "000000";
        fill(register, R.id.et_VerifyCode, wrong);
        fill(register, R.id.et_TeamName, "新团队");
        fill(register, R.id.et_Account, "newboss");
        fill(register, R.id.et_Pwd, "abc12345");
        fill(register, R.id.et_ConfirmPwd, "abc12345");
        assertEquals("短信验证码错误", toastOf(register.findViewById(R.id.btn_ok)));
        // A refused registration must start no screen.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void loginWithWrongPasswordShowsMsgAndRightOneShowsMemberName() {
        LoginActivity login = startApp();
        ((EditText) login.findViewById(R.id.et_Account)).setText("lina");
        ((EditText) login.findViewById(R.id.et_Pwd)).setText("654321");
        // The login screen stays open after the refusal, so the same activity is reused for the
        // correct attempt below.
        assertEquals("账号或密码错误", toastOf(login.findViewById(R.id.btn_ok)));
        assertNull(shadowOf(login).getNextStartedActivity());

        MainActivity main = AppDriver.next(submitLogin(login, "lina", "123456"));
        assertEquals("李娜", signTabName(main));
    }

    @Test
    public void forgottenPasswordIsResetBySmsCode() {
        LoginActivity login = startApp();
        login.findViewById(R.id.tv_forget).performClick();
        ForgetPwdActivity forget = AppDriver.next(login);
        // The reset form has its own captcha and SMS button, handled by the same helper as
        // registration.
        requestSmsCode(forget, "13800000002");

        fill(forget, R.id.et_VerifyCode, server.lastSmsCode("13800000002"));
        fill(forget, R.id.et_Pwd, "newpass1");
        fill(forget, R.id.et_ConfirmPwd, "newpass1");
        forget.findViewById(R.id.btn_ok).performClick();
        LoginActivity again = AppDriver.next(forget);
        // The success toast must be the latest one by the time the login screen has started.
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());

        MainActivity main = AppDriver.next(submitLogin(again, "lina", "newpass1"));
        assertEquals("李娜", signTabName(main));
    }

    @Test
    public void changePasswordInSettingsChecksCurrentAndReturnsToLogin() {
        MainActivity main = login("lina", "123456");
        SettingActivity settings = openSettings(main);
        settings.findViewById(R.id.tv_pwd).performClick();
        ResetPwdActivity reset = AppDriver.next(settings);

        fill(reset, R.id.et_currentPwd, "000000");
        fill(reset, R.id.et_Pwd, "newpass1");
        fill(reset, R.id.et_ConfirmPwd, "newpass1");
        // A wrong current password is refused with a toast; the form keeps the new and confirm
        // fields, so only the current one is refilled below.
        assertEquals("当前密码错误", toastOf(reset.findViewById(R.id.btn_ok)));

        fill(reset, R.id.et_currentPwd, "123456");
        reset.findViewById(R.id.btn_ok).performClick();
        // A successful change opens login, and both the main and settings screens are checked to
        // be finishing.
        assertEquals(LoginActivity.class, AppDriver.next(reset).getClass());
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertTrue(settings.isFinishing());
        // The server's stored password must equal PasswordUtil.encrypt of the new one, which
        // checks the form the value is kept in.
        assertEquals(PasswordUtil.encrypt("newpass1"), member("lina").password);
    }

    @Test
    public void logoutUnregistersDeviceClearsContactsAndNextStartGoesToLogin() {
        MainActivity main = login("lina", "123456");
        // The device token is read before logout so that afterwards the test can check the server
        // dropped it while the device kept it.
        String device = TokenUtil.getDeviceToken(main);
        // Two contacts are saved locally so the test can show that logout empties the MemberInfo
        // table.
        DataSupport.saveAll(Arrays.asList(new MemberInfo(1, "张经理"), new MemberInfo(3, "王强")));
        SettingActivity settings = openSettings(main);
        settings.findViewById(R.id.btn_out).performClick();
        // The logout dialog is confirmed through its custom ok view, not a standard dialog button.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_ok).performClick();

        LoginActivity login = AppDriver.next(settings);
        assertFalse(devices().containsKey(device));
        assertTrue(DataSupport.findAll(MemberInfo.class).isEmpty());
        // Logout keeps the device token; only its registration on the server is gone.
        assertEquals(device, TokenUtil.getDeviceToken(login));
        assertTrue(main.isFinishing());

        assertEquals(LoginActivity.class, startApp().getClass());
    }

    @Test
    public void checkForUpdateOffersANewerVersionElseSaysLatestOrFailed() {
        SettingActivity settings = openSettings(login("manager", "123456"));
        View version = settings.findViewById(R.id.linear_version);
        // The server's version starts at 1.0, so the first check reports the installed version as
        // the latest.
        assertEquals("当前已是最新版本（v1.0）", toastOf(version));

        // Raising the version code to 2 makes the app see a newer build; the name and notes are
        // expected as the dialog's title and message.
        server.latestVersion.put("VersionCode", 2);
        server.latestVersion.put("VersionName", "1.1");
        server.latestVersion.put("Notes", "请假时长可填半天");
        // The current latest dialog is kept so the wait below ends only once a new dialog appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        version.performClick();
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本（v1.1）", shadowOf(offer).getTitle());
        assertEquals("请假时长可填半天", shadowOf(offer).getMessage());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so the activity start from the button's handler is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download goes through a VIEW intent whose data is the server's download address.
        assertEquals(server.latestVersion.getString("DownloadUrl"), download.getDataString());

        // With the server stopped, the same click gives the failure toast instead of either
        // result.
        server.stop();
        assertEquals("检查更新失败", toastOf(version));
    }

    @Test
    public void settingsOpensAboutAndShowsInviteImage() {
        SettingActivity settings = openSettings(login("manager", "123456"));
        settings.findViewById(R.id.tv_aboutus).performClick();
        Activity about = AppDriver.next(settings);
        assertEquals(AboutActivity.class, about.getClass());
        assertTrue(AppDriver.texts(about).contains("关于我们"));

        settings.findViewById(R.id.tv_invite).performClick();
        InviteActivity invite = AppDriver.next(settings);
        ImageView code = (ImageView) invite.findViewById(R.id.iv_code);
        // The invite image is matched by identity against a bitmap in the image loader's memory
        // cache whose key contains the team's invite code, tying the shown image to that code.
        String inviteCode = server.teams.get(0).inviteCode;
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        AppDriver.waitFor(() -> cache.keys().stream().anyMatch(k -> k.contains(inviteCode)
                && cache.get(k) == ((BitmapDrawable) code.getDrawable()).getBitmap()));
    }

    @Test
    public void smsCodeButtonCountsAFullMinuteAgainOnEachRequest() {
        LoginActivity login = startApp();
        login.findViewById(R.id.tv_forget).performClick();
        // The same countdown check runs on the forgotten-password form and on the registration
        // form, both opened from one login screen.
        checkSmsCodeButton(AppDriver.next(login), "13800000002");
        login.findViewById(R.id.tv_register).performClick();
        checkSmsCodeButton(AppDriver.next(login), "13912345678");
    }

    /**
     * Requests a code, zeroes the form's countdown so the button is enabled again, requests a
     * second time and checks that the count restarted near a full minute.
     */
    private void checkSmsCodeButton(Activity form, String mobile) {
        TextView button = (TextView) form.findViewById(R.id.btn_getCode);
        requestSmsCode(form, mobile);
        ReflectionHelpers.setField(form, "countdown", 0); // the minute is up
        AppDriver.waitFor(button::isEnabled);
        button.performClick();
        // Real time passes here while settle runs the looper; the label must still read at least
        // 57 seconds left, which holds only if the second request restarted from a full minute (60
        // - 2.5 = 57.5) and did not go on from zero.
        AppDriver.sleep(2500);
        AppDriver.settle();
        assertFalse(button.isEnabled());
        String left = button.getText().toString();
        // The label is the remaining seconds followed by a fixed suffix; removing the suffix
        // leaves the number to parse.
        assertTrue(left, left.endsWith("秒后重新获取") && Integer.parseInt(left.replace("秒后重新获取", "")) >= 57);
    }

    @Test
    public void logoutWithTheServerDownSaysItFailedAndKeepsTheSession() {
        // With the server down, the logout confirm must show the failure toast, close the dialog,
        // start no screen and keep the member logged in.
        SettingActivity settings = openSettings(login("lina", "123456"));
        server.stop();
        settings.findViewById(R.id.btn_out).performClick();
        assertEquals("退出失败", toastOf(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_ok)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertTrue(TokenUtil.isLoggedIn(settings));
    }

    @Test
    public void splashSaysWhenTheServerIsDownAndAsksAgainUntilItAnswers() {
        server.stop();
        int shown = ShadowToast.shownToastCount();
        // The splash is built directly because startApp would wait for a next screen that cannot
        // come while the server is down.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppDriver.waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("连接服务器失败，稍后重试", ShadowToast.getTextOfLatestToast());

        // A new server on a new port, with the property pointing at it, must be reached by the
        // same splash, which then moves on to login.
        server = AppDriver.startServer();
        assertEquals(LoginActivity.class, AppDriver.next(splash).getClass());
    }

    private void requestSmsCode(Activity form, String mobile) {
        // Once the captcha image has loaded, the form's vid field holds the id the server issued;
        // the server's answer for that id is typed in.
        AppDriver.waitFor(() -> hasBitmap(form.findViewById(R.id.iv_CheckCode)));
        String vid = ReflectionHelpers.getField(form, "vid");
        fill(form, R.id.et_CheckCode, server.captchaCode(vid));
        fill(form, R.id.et_Mobile, mobile);
        form.findViewById(R.id.btn_getCode).performClick();
        // Returns only once the server has recorded an SMS code for this number.
        AppDriver.waitFor(() -> server.lastSmsCode(mobile) != null);
    }

    /** Clicks and waits for the toast that the click brings. */
    private static String toastOf(View button) {
        // The toast count is taken before the click, so a toast left from an earlier step cannot
        // end the wait.
        int shown = ShadowToast.shownToastCount();
        button.performClick();
        AppDriver.waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static SettingActivity openSettings(MainActivity main) {
        // Settles first so the sign fragment exists and shows the name; tapping that name opens
        // settings.
        AppDriver.settle();
        SignFragment sign = (SignFragment) main.getSupportFragmentManager().findFragmentByTag("sign");
        sign.getView().findViewById(R.id.tv_name).performClick();
        return AppDriver.next(main);
    }

    private static String signTabName(MainActivity main) {
        SignFragment sign = (SignFragment) main.getSupportFragmentManager().findFragmentByTag("sign");
        return ((TextView) sign.getView().findViewById(R.id.tv_name)).getText().toString();
    }

    private static void fill(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * True only once the image view holds a BitmapDrawable with a bitmap, not any other or empty
     * drawable.
     */
    private static boolean hasBitmap(View view) {
        Drawable d = ((ImageView) view).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
    }

    private stubserver.Accounts.Member member(String loginName) {
        // Throws NoSuchElementException if no server member has that login name.
        return server.members.stream().filter(m -> loginName.equals(m.loginName)).findFirst().get();
    }

    private Map<String, String> devices() {
        // Reads the server's private accounts.devices map by reflection; the logout test looks up
        // device tokens among its keys.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(server, "accounts"), "devices");
    }
}
