/*
 * Opens the pay page with the signed-in user's uid as userId; when nobody is signed in the
 * parameter is sent empty, as pay.html?userId=.
 */
package net.velrinix.scenemapfree;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;

// 开通会员页面
public class PayActivity extends CommonWebView {

    @Override
    protected String getPageName() {
        return "开通会员";
    }

    @Override
    protected String getPageUrl() {
        AGConnectUser userInfo = AGConnectAuth.getInstance().getCurrentUser();
        return AppConfig.PAY_PAGE_URL + "?userId=" + (userInfo != null ? userInfo.getUid() : "");
    }
}
