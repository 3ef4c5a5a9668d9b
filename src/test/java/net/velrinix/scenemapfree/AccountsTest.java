/*
 * Drives the sign-in, forgot-password and me-tab screens directly under Robolectric, each test
 * starting signed out, and checks the toasts, button backgrounds and started screens they produce
 * for bad and good input.
 */
package net.velrinix.scenemapfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.huawei.agconnect.auth.AGConnectAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTestCase {

    /**
     * Gives the drawable resource the button's background was made from, which the tests use to
     * tell the grey, inactive look from the active one.
     */
    static int background(Button button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    /**
     * Setting text directly fires any listeners on the field, as typing would.
     */
    static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void resetPasswordWithTheSentCode() {
        ForgetPwdActivity activity = Robolectric.setupActivity(ForgetPwdActivity.class);
        Button send = activity.findViewById(R.id.btn_send);
        Button reset = activity.findViewById(R.id.btn_forget_pwd);

        // A number starting with 2 fails the 1-plus-10-digits rule, so send stays grey and
        // clicking only toasts.
        type(activity, R.id.et_phoneNumber, "23800000030");
        assertEquals(R.drawable.grey_button, background(send));
        activity.onSendClick(send);
        idle();
        assertEquals("手机号码错误.", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.et_phoneNumber, "13800000030");
        assertEquals(R.drawable.shape_button, background(send));
        // After a valid send the button shows a countdown, 59 s once the looper has idled, and the
        // code appears in the log.
        activity.onSendClick(send);
        idle();
        assertEquals("59 s", send.getText().toString());
        String code = loggedCode();
        // A second send while the countdown runs is refused.
        activity.onSendClick(send);
        idle();
        assertEquals("发送太频繁了.", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.et_verify_code, "1234");
        // With a code but no password, the reset is refused before any code check.
        activity.onForgetPwdClick(reset);
        assertEquals("请输入正确的验证码和密码.", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_password, "abc123");
        assertEquals(R.drawable.shape_button, background(reset));
        // A well-formed but wrong code reaches the check and is rejected.
        activity.onForgetPwdClick(reset);
        idle();
        assertEquals("验证码错误.", ShadowToast.getTextOfLatestToast());

        // The code read from the log succeeds and closes the screen.
        type(activity, R.id.et_verify_code, code);
        activity.onForgetPwdClick(reset);
        idle();
        assertEquals("修改成功.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInWithPhoneAndPassword() {
        // signIn sets the password to abc123 for this number; signing out again leaves
        // LoginActivity to do the real sign-in.
        signIn("13800000031");
        AGConnectAuth.getInstance().signOut();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("登录", ((TextView) activity.findViewById(R.id.navigation_title)).getText().toString());

        type(activity, R.id.et_phoneNumber, "13800000031");
        type(activity, R.id.et_password, "abc");
        // onLoginClick ignores its view, so null is passed.
        activity.onLoginClick(null);
        assertEquals("请输入正确的手机号和密码.", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_password, "abc124");
        activity.onLoginClick(null);
        idle();
        assertEquals("手机号或密码错误.", ShadowToast.getTextOfLatestToast());
        assertNull(AGConnectAuth.getInstance().getCurrentUser());

        type(activity, R.id.et_password, "abc123");
        activity.onLoginClick(null);
        idle();
        assertEquals("13800000031", AGConnectAuth.getInstance().getCurrentUser().getPhone());
        assertTrue(activity.isFinishing());

        // The finishing activity's views still respond; the forgot-password text opens
        // ForgetPwdActivity.
        activity.findViewById(R.id.tv_forget_pwd).performClick();
        assertStarted(activity, ForgetPwdActivity.class);
    }

    @Test
    public void meTabSignsInAndOut() {
        ActivityController<MasterActivity> app = Robolectric.buildActivity(MasterActivity.class).setup();
        ((BottomNavigationView) app.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_me);
        // Idling lets the tab switch's fragment transaction finish before the views are looked up.
        idle();
        TextView user = app.get().findViewById(R.id.tv_user);
        Button button = app.get().findViewById(R.id.btn_login);
        assertEquals("未登录", user.getText().toString());
        button.performClick();
        assertStarted(app.get(), LoginActivity.class);

        signIn("13800000032");
        // A sign-in made outside the fragment only shows after a pause and resume runs showUser.
        app.pause().resume();
        assertEquals("当前用户：13800000032", user.getText().toString());
        // The second click signs out and refreshes at once, without a resume.
        button.performClick();
        assertNull(AGConnectAuth.getInstance().getCurrentUser());
        assertEquals("未登录", user.getText().toString());
    }
}
