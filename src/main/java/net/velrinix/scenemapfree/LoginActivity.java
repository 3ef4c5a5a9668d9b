/*
 * Signs a user in with a phone number and password: onLoginClick checks both formats locally, and
 * only input that passes reaches AGConnectAuth, whose success or failure listener shows a toast;
 * success also closes the screen.
 */
package net.velrinix.scenemapfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

import net.velrinix.scenemapfree.utils.StringUtils;

public class LoginActivity extends AppCompatActivity {

    private EditText etPhoneNumber;

    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        TextView titleTextView = findViewById(R.id.navigation_title);
        titleTextView.setText("登录");

        etPhoneNumber = findViewById(R.id.et_phoneNumber);
        etPassword = findViewById(R.id.et_password);
    }

    /**
     * 返回按钮点击
     * @param view
     */
    public void onBackClick(View view) {
        finish();
    }

    /**
     * 登录按钮点击
     * @param view
     */
    public void onLoginClick(View view) {
        // Both fields are trimmed first, so spaces around the input are removed before the format
        // checks.
        String phoneNumber = etPhoneNumber.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // Example: 13800000031 with abc fails, since abc has only 3 of the 6 to 16 letters or
        // digits required, and nothing is sent.
        if (!StringUtils.isMobileNumber(phoneNumber) || !StringUtils.validePassword(password)) {
            Toast.makeText(this, "请输入正确的手机号和密码.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Sign-in goes to AGConnectAuth with "86", the checked number and the password; its
        // outcome comes back only through the two listeners below.
        AGConnectAuth.getInstance().signIn("86", phoneNumber, password)
                .addOnSuccessListener(new OnSuccessListener<AGConnectUser>() {
                    @Override
                    public void onSuccess(AGConnectUser user) {
                        Toast.makeText(LoginActivity.this, "登录成功.", Toast.LENGTH_SHORT).show();
                        // Finishing returns to the screen that started this one; MeFragment's
                        // onResume then shows the new user.
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Every failure shows this one message, whatever the exception.
                        Toast.makeText(LoginActivity.this, "手机号或密码错误.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 忘记密码点击
     * @param view
     */
    public void onForgetPwdClick(View view) {
        startActivity(new Intent(this, ForgetPwdActivity.class));
    }
}
