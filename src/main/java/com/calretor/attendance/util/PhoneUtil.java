/*
 * Validates mobile numbers: 13812345678 passes, while 12812345678 or a 12-digit number fails.
 */
package com.calretor.attendance.util;

/**
 * Mainland China mobile numbers: 11 digits starting 13-19.
 */
public class PhoneUtil {

    public static boolean isMobileNumber(String s) {
        return s != null && s.matches("^1[3-9]\\d{9}$");
    }
}
