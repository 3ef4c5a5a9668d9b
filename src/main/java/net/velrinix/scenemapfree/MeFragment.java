/*
 * Shows who is signed in on the me tab and makes one button log in or out: showUser reads
 * AGConnectAuth's current user each time, and runs on every resume and right after a sign-out.
 */
package net.velrinix.scenemapfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;

public class MeFragment extends Fragment {

    private TextView tvUser;

    private Button btnLogin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_me, container, false);
        tvUser = root.findViewById(R.id.tv_user);
        btnLogin = root.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is chosen from the live current user, not from the button's label.
                if (AGConnectAuth.getInstance().getCurrentUser() != null) {
                    // 退出登录
                    AGConnectAuth.getInstance().signOut();
                    // Signing out keeps the fragment on screen, so no onResume follows; the view
                    // is refreshed here instead.
                    showUser();
                } else {
                    // Login happens in another activity; when it finishes, onResume refreshes the
                    // label.
                    startActivity(new Intent(getContext(), LoginActivity.class));
                }
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        showUser();
    }

    // 显示当前登录用户
    private void showUser() {
        AGConnectUser userInfo = AGConnectAuth.getInstance().getCurrentUser();
        if (userInfo != null) {
            tvUser.setText("当前用户：" + userInfo.getPhone());
            btnLogin.setText("退出登录");
        } else {
            tvUser.setText("未登录");
            btnLogin.setText("登录");
        }
    }
}
