/*
 * Lets a user reset their account password with an SMS code. Three text watchers check the phone
 * number, the code and the new password as they are typed. They keep shared flags that switch the
 * send and submit buttons between grey and active backgrounds. Tapping send asks AGConnectAuth for
 * a code, and on success starts a one-second Handler countdown that keeps the send button locked.
 * Tapping submit calls resetPassword only when all three flags are true, and finishes the activity
 * on success. Failures of either request become toasts chosen by the exception's code.
 */
package net.velrinix.scenemapfree;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.huawei.agconnect.auth.AGCAuthException;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.VerifyCodeResult;
import com.huawei.agconnect.auth.VerifyCodeSettings;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskExecutors;

import java.util.Locale;

import net.velrinix.scenemapfree.utils.StringUtils;

public class ForgetPwdActivity extends AppCompatActivity {

    private EditText etPhoneNumber;

    private EditText etVerifyCode;

    private EditText etPassword;

    private Button btnSend;

    private Button btnForgetPwd;

    /**
     * The three valide* flags are written only by the text watchers and read by the watchers and
     * onForgetPwdClick. The submit button gets its active background only when all three are true.
     */
    private boolean validePhoneNumber = false;

    private boolean valideVerifyCode = false;

    private boolean validePassword = false;

    /**
     * Seconds left in the resend countdown. It is put back to 60 when it runs out, so the next
     * successful send counts down from the start again.
     */
    private int sendTime = 60;

    private static final int COUNT_TIME = 0;

    /**
     * Each message decrements sendTime, shows it and posts itself again one second later, so the
     * single message sent from onSendClick drives the whole countdown. From 60 it shows "59 s"
     * down to "0 s". The message after that finds sendTime at 0, restores the label and background
     * and makes the button clickable again, about 60 seconds after the first message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (sendTime <= 0) {
                sendTime = 60;
                btnSend.setText("发送");
                btnSend.setClickable(true);
                btnSend.setBackgroundResource(R.drawable.shape_button);
                return;
            }
            sendTime--;
            btnSend.setText(sendTime + " s");
            sendEmptyMessageDelayed(COUNT_TIME, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        TextView titleTextView = findViewById(R.id.navigation_title);
        titleTextView.setText("忘记密码");

        btnSend = findViewById(R.id.btn_send);
        btnForgetPwd = findViewById(R.id.btn_forget_pwd);

        // 输入手机号
        etPhoneNumber = findViewById(R.id.et_phoneNumber);
        // Only backgrounds change here. The send button's clickability is controlled by the
        // countdown alone. An invalid number greys out both buttons at once, because submit needs
        // a valid number too.
        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //验证手机号码
                if (StringUtils.isMobileNumber(s.toString().trim())) {
                    validePhoneNumber = true;
                    btnSend.setBackgroundResource(R.drawable.shape_button);
                    if (validePassword && valideVerifyCode) {
                        btnForgetPwd.setBackgroundResource(R.drawable.shape_button);
                    }
                } else {
                    validePhoneNumber = false;
                    btnSend.setBackgroundResource(R.drawable.grey_button);
                    btnForgetPwd.setBackgroundResource(R.drawable.grey_button);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        //输入验证码
        etVerifyCode = findViewById(R.id.et_verify_code);
        etVerifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String verifyCode = s.toString().trim();
                // Only the length of the trimmed code is checked, not its characters: "12345"
                // passes while "123" and "1234567" fail.
                if (verifyCode.length() < 4 || verifyCode.length() > 6) {
                    valideVerifyCode = false;
                    // Any failing field greys the submit button immediately, but reactivating it
                    // needs the other two flags, so its colour always matches the check in
                    // onForgetPwdClick.
                    btnForgetPwd.setBackgroundResource(R.drawable.grey_button);
                } else {
                    valideVerifyCode = true;
                    if (validePhoneNumber && validePassword) {
                        btnForgetPwd.setBackgroundResource(R.drawable.shape_button);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etPassword = findViewById(R.id.et_password);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //验证密码
                if (StringUtils.validePassword(s.toString().trim())) {
                    validePassword = true;
                    if (validePhoneNumber && valideVerifyCode) {
                        btnForgetPwd.setBackgroundResource(R.drawable.shape_button);
                    }
                } else {
                    validePassword = false;
                    btnForgetPwd.setBackgroundResource(R.drawable.grey_button);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止倒计时
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 返回按钮点击
     * @param view
     */
    public void onBackClick(View view) {
        finish();
    }

    /**
     * 发送按钮点击
     * @param view
     */
    public void onSendClick(View view) {
        // 发送手机验证码
        String phoneNumber = etPhoneNumber.getText().toString().trim();

        // The request uses action 1002, a sendInterval of 30 and the China locale for the message
        // text.
        VerifyCodeSettings settings = new VerifyCodeSettings.Builder()
                .action(1002)
                .sendInterval(30)
                .locale(Locale.CHINA)
                .build();

        // The trimmed field text is sent with the fixed prefix "86" whether or not
        // validePhoneNumber is set. A rejected number comes back through the failure listener.
        Task<VerifyCodeResult> task = AGConnectAuth.getInstance().requestVerifyCode("86", phoneNumber, settings);
        // Both listeners run on the UI thread, so they can change views directly. The button is
        // locked and the countdown started only after the code request has succeeded.
        task.addOnSuccessListener(TaskExecutors.uiThread(), new OnSuccessListener<VerifyCodeResult>() {
            @Override
            public void onSuccess(VerifyCodeResult verifyCodeResult) {
                handler.sendEmptyMessage(COUNT_TIME);
                btnSend.setClickable(false);
                btnSend.setBackgroundResource(R.drawable.grey_button);
            }
        }).addOnFailureListener(TaskExecutors.uiThread(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                // A failure that is not an AGCAuthException makes the cast throw, and the catch
                // then shows the same generic message with the original exception text. Known
                // codes get their own messages, and any other code falls through to the generic
                // one.
                try {
                    AGCAuthException exception = (AGCAuthException) e;
                    if (exception.getCode() == 203817224
                            || exception.getCode() == 203818032) {
                        Toast.makeText(ForgetPwdActivity.this, "手机号码错误.", Toast.LENGTH_SHORT).show();
                    } else if (exception.getCode() == 203818048) {
                        Toast.makeText(ForgetPwdActivity.this, "发送太频繁了.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ForgetPwdActivity.this, "发送失败:" + e, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex){
                    Toast.makeText(ForgetPwdActivity.this, "发送失败:" + e, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 修改密码按钮点击事件
     * @param view
     */
    public void onForgetPwdClick(View view) {
        // The fields are read before the flag check, and trimmed the same way as in the watchers,
        // so the values sent match what was validated.
        final String phoneNumber = etPhoneNumber.getText().toString().trim();
        final String verifyCode = etVerifyCode.getText().toString().trim();
        final String password = etPassword.getText().toString().trim();

        // Each flag reflects the last edit to its field, so this check agrees with the submit
        // button's colour. Otherwise only a hint toast is shown and no request is made.
        if (validePhoneNumber && valideVerifyCode && validePassword) {

            // 重置密码
            AGConnectAuth.getInstance().resetPassword("86", phoneNumber, password, verifyCode)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {

                            Toast.makeText(ForgetPwdActivity.this, "修改成功.", Toast.LENGTH_SHORT).show();
                            // The activity is closed once the password has been reset, which
                            // returns the user to the previous screen.
                            finish();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // The same cast pattern as in onSendClick applies here. Failures that
                            // are not auth exceptions show the network-error message instead of
                            // the exception text.
                            try {
                                AGCAuthException exception = (AGCAuthException) e;
                                if (exception.getCode() == 203818032
                                        || exception.getCode() == 203818129) {
                                    Toast.makeText(ForgetPwdActivity.this, "验证码错误.", Toast.LENGTH_SHORT).show();
                                } else if (exception.getCode() == 203818067) {
                                    Toast.makeText(ForgetPwdActivity.this, "密码与之前相同,请输入新密码.", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ForgetPwdActivity.this, "修改失败:" + e, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex){
                                Toast.makeText(ForgetPwdActivity.this, "网络错误.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            Toast.makeText(this, "请输入正确的验证码和密码.", Toast.LENGTH_SHORT).show();
        }
    }

}
