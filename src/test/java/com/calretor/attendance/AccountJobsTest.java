package com.calretor.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class AccountJobsTest extends AppCase {

    @Test
    public void newDeviceGoesToLoginAndLoggedInDeviceGoesToMain() {
        Activity first = startApp();
        assertEquals(LoginActivity.class, first.getClass());

        MainActivity main = AppDriver.next(submitLogin((LoginActivity) first, "manager", "123456"));
        AppDriver.settle();
        assertTrue(AppDriver.texts(main).toString(), AppDriver.texts(main).contains("张经理"));

        Activity again = startApp();
        assertEquals(MainActivity.class, again.getClass());
    }
}
