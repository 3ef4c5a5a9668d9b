// Stand-in for Huawei AGConnect auth, a sign-in service that is not served here: accounts by phone number,
// in memory. A verify code is written to the log in place of a text message; resetting the password with
// it makes the account when the phone has none (the app has no sign-up screen).
package com.huawei.agconnect.auth;

import android.os.SystemClock;
import android.util.Log;

import com.huawei.hmf.tasks.Task;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AGConnectAuth {

    private static final String TAG = "AGConnectAuth";
    private static final AGConnectAuth INSTANCE = new AGConnectAuth();

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, AGConnectUser> users = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> sendTimes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private AGConnectUser currentUser;

    public static AGConnectAuth getInstance() {
        return INSTANCE;
    }

    public AGConnectUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /**
     * Each call here decides at once and returns an already finished Task, whereas the real
     * service answers later, after a network round trip.
     */
    public Task<VerifyCodeResult> requestVerifyCode(String countryCode, String phone, VerifyCodeSettings settings) {
        if (!phone.matches("1\\d{10}")) {
            return failed(203817224);
        }
        Long last = sendTimes.get(phone);
        long now = SystemClock.elapsedRealtime();
        if (last != null && now - last < settings.sendInterval * 1000L) {
            return failed(203818048);
        }
        sendTimes.put(phone, now);
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(phone, code);
        Log.i(TAG, "verify code for +" + countryCode + " " + phone + ": " + code);
        return new Task<>(new VerifyCodeResult(), null);
    }

    public Task<Void> resetPassword(String countryCode, String phone, String newPassword, String verifyCode) {
        if (!verifyCode.equals(codes.get(phone))) {
            return failed(203818032);
        }
        if (newPassword.equals(passwords.get(phone))) {
            return failed(203818067);
        }
        codes.remove(phone);
        passwords.put(phone, newPassword);
        users.putIfAbsent(phone, new AGConnectUser(String.valueOf(users.size() + 1), phone));
        return new Task<>(null, null);
    }

    public Task<AGConnectUser> signIn(String countryCode, String phone, String password) {
        if (!password.equals(passwords.get(phone))) {
            return failed(203817000);
        }
        currentUser = users.get(phone);
        return new Task<>(currentUser, null);
    }

    private static <T> Task<T> failed(int code) {
        return new Task<>(null, new AGCAuthException(code));
    }
}
