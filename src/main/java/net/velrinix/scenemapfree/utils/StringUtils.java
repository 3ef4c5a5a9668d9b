/*
 * Checks login input with whole-string regex matches: 13800000031 passes, 23800000030 does not;
 * null input throws.
 */
package net.velrinix.scenemapfree.utils;

public class StringUtils {

    // 手机号码：1开头的11位数字
    public static boolean isMobileNumber(String phoneNumber) {
        return phoneNumber.matches("1\\d{10}");
    }

    // 密码：6-16位字母或数字
    public static boolean validePassword(String password) {
        return password.matches("[A-Za-z0-9]{6,16}");
    }
}
