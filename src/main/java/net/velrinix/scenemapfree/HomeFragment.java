package net.velrinix.scenemapfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.velrinix.scenemapfree.api.ApiService;
import net.velrinix.scenemapfree.model.ConfigResp;
import net.velrinix.scenemapfree.model.PayStatusResp;
import net.velrinix.scenemapfree.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {

    public static final String TAG = "XDY";

    private WebView webview;

    private AGConnectUser userInfo;

    private View buttonBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        webview = root.findViewById(R.id.webview);

        // Blocks insecure content inside secure pages. The setting exists only from Lollipop on,
        // hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // JavaScript is needed by the page itself and by the setCookies call made in
        // onPageFinished.
        webview.getSettings().setJavaScriptEnabled(true);

        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);

        // Location permissions are stored in a private app directory, which
        // setGeolocationDatabasePath needs when geolocation and databases are enabled.
        String dbPath = requireActivity().getApplicationContext().getDir("home_database", Context.MODE_PRIVATE).getPath();
        webview.getSettings().setGeolocationDatabasePath(dbPath);

        webview.getSettings().setDomStorageEnabled(true);
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // 只给APP自己服务器的页面定位（与地图页同源）
                callback.invoke(origin, MapFragment.isMapPageOrigin(origin), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        webview.loadUrl(AppConfig.HOME_PAGE_URL);

        // userInfo stays null when nobody is logged in, and that null is what sends the search and
        // scene links to the login dialog.
        if (AGConnectAuth.getInstance() != null) {
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }


        buttonBack = root.findViewById(R.id.navigation_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 回退事件
                webview.goBack();
            }
        });

        // 标题
        TextView titleTextView = root.findViewById(R.id.navigation_title);
        titleTextView.setText("街景");

        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A tel: link opens the dialer instead of loading in the WebView. Returning true
                // tells the WebView the URL was handled.
                if (url.startsWith("tel:")) {

                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                    return true;

                } else if (url.startsWith("velrinix://toSearchView")) {
                    if (userInfo != null) {
                        Intent intent = new Intent(view.getContext(), CommonWebView.class);
                        intent.putExtra("url", AppConfig.SEARCH_PAGE_URL);
                        intent.putExtra("name", "智能搜索");
                        startActivity(intent);
                    } else {
                        showLoginAlert();
                    }
                    return true;

                } else if (url.startsWith("velrinix://toSceneView")) {
                    if (userInfo != null) {

                        // For non-VIP users under the limit, a toast shows the remaining uses:
                        // with freeCount 1 it reports 2 left and opens the scene. With freeCount 3
                        // the payment screen opens instead. When vip is 1 the scene always opens
                        // and no toast is shown.
                        int freeCount = CommonUtils.getFreeCount();
                        if (BaseApplication.config.vip != 1 && freeCount < 3) {
                            showToast("免费使用次数剩余：" + (3 - freeCount) + "次.");
                        }

                        if (BaseApplication.config.vip == 1 || freeCount < 3) {
                            String name = readValueFromUrlStrByParamName(url, "name");
                            Intent intent =new Intent(view.getContext(),SceneActivity.class);
                            // The url parameter is passed on exactly as it appears in the link,
                            // while name is URL-decoded as UTF-8 before it is shown.
                            intent.putExtra("url", readValueFromUrlStrByParamName(url, "url"));

                            try{
                                intent.putExtra("name", URLDecoder.decode(name, "UTF-8"));
                            }catch (UnsupportedEncodingException e1){
                                e1.printStackTrace();
                            }

                            startActivity(intent);
                        } else {
                            goPayActivity();
                        }

                    } else {
                        showLoginAlert();
                    }
                    return true;

                } else if (url.startsWith("velrinix://toCityView")) {

                    // City links need no login. The page opened is always CITY_PAGE_URL, and only
                    // the title comes from the link.
                    String name = readValueFromUrlStrByParamName(url, "name");
                    Intent intent = new Intent(view.getContext(), CommonWebView.class);
                    intent.putExtra("url", AppConfig.CITY_PAGE_URL);

                    try{
                        intent.putExtra("name", URLDecoder.decode(name, "UTF-8"));
                    }catch (UnsupportedEncodingException e1){
                        e1.printStackTrace();
                    }

                    startActivity(intent);
                    return true;

                } else {
                    // Any other URL is loaded in this same WebView, so ordinary navigation stays
                    // inside the fragment and builds its back history.
                    view.loadUrl(url);
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After every page load, the page's own setCookies function is called with 'app'
                // and '1'. The back button is then shown only when the WebView has history to go
                // back to.
                view.loadUrl("javascript:setCookies('app','1');");

                if (view.canGoBack()) {
                    buttonBack.setVisibility(View.VISIBLE);
                } else {
                    buttonBack.setVisibility(View.GONE);
                }
            }
        });

        return root;
    }

    // 获取参数配置
    public void requestConfig() {

        // Logged-out users send an empty user id, so config is still fetched without an account.
        String version = CommonUtils.getVersion();
        String channel = CommonUtils.getChannelName();
        String userId = "";
        if (userInfo != null) {
            userId = userInfo.getUid();
        }

        ApiService.getInstance().getConfig(userId, version, channel).enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                // 出错的响应没有内容
                if (response.body() == null) {
                    Log.d(TAG, "接口报错");
                    return;
                }
                // The whole shared config object is replaced. The scene-link check reads its vip
                // field, and on a null body or a failure the previous config stays in place.
                BaseApplication.config = response.body().config;
                Log.d(TAG, "是否VIP：" + BaseApplication.config.vip);
            }

            @Override
            public void onFailure(Call<ConfigResp> call, Throwable t) {
                t.printStackTrace();
                Log.d(TAG, "接口报错");
            }
        });
    }

    // 定义登录提示弹框
    public void showLoginAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("登录提示");
        builder.setMessage("登录以后使用APP全部功能。");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goLoginActivity();
            }
        });
        builder.show();
    }

    // 跳转登录页面
    public void goLoginActivity() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        startActivity(intent);
    }

    // 检测订单状态
    public void getPayStatus(String userId) {
        // The fragment may be detached by the time this callback runs, so isAdded is checked
        // before opening a screen. canCheckPayStatus comes last because it writes its timestamp,
        // and it is reached only when status is 0 and the fragment is attached. The hourly slot is
        // therefore used up only when the payment screen would actually open.
        ApiService.getInstance().getPayStatus(userId).enqueue(new Callback<PayStatusResp>() {
            @Override
            public void onResponse(Call<PayStatusResp> call, Response<PayStatusResp> response) {
                PayStatusResp payStatusResp = response.body();
                // 出错的响应没有内容
                if (payStatusResp == null) {
                    Log.d(TAG, "接口报错");
                    return;
                }
                // 需要跳转支付页面（页面已关闭则不跳）
                if (payStatusResp.status == 0 && isAdded() && canCheckPayStatus()) {
                    goPayActivity();
                }
                Log.d(TAG, "payStatusResp.status=" + payStatusResp.status);
            }

            @Override
            public void onFailure(Call<PayStatusResp> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    // 跳转支付页面
    public void goPayActivity() {
        Intent intent = new Intent(getContext(), PayActivity.class);
        startActivity(intent);
    }

    // 判断是否请求订单状态
    public boolean canCheckPayStatus() {
        // The current hour is formatted as a string and compared with the stored one, then always
        // saved. The first call in a new hour returns true, and every later call in the same hour
        // returns false. On a first run the stored value is "", so the call returns true.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("data" , Context.MODE_PRIVATE);
        // 先获取时间
        String value = sharedPreferences.getString("can_checked_pay_status", "");
        // 获取当前时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日HH时");
        String time = format.format(new Date(System.currentTimeMillis()));
        Log.d(TAG, "canCheckPayStatus:" + time);

        // 保存
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("can_checked_pay_status", time);
        editor.apply();

        return !value.equals(time);
    }

    // 从URL字符串中，读取指定的参数名字对应的参数值
    public static String readValueFromUrlStrByParamName(String url, String paramName)
    {
        String ret=null;

        if(url!=null && url.length()>0){
            //第一步，找到？，如果有的话
            int bePos=url.indexOf("?");
            if(bePos>=0){
                //去掉非参数部分，只保留参数，方便后续解析，否则会将不是参数的域名请求前缀也解析了，影响结果。
                url=url.substring(bePos+1);
            }
            //第二步，找到&符号，把每一对参数分割开
            String[] allParams=url.split("&");
            //第三步，对每一对参数进行解析，每一对参数包含一个“名=值”部分
            String searchPrefix=paramName+"=";
            for(String oneParam : allParams){
                int i=oneParam.indexOf(searchPrefix);
                if(i==0){//找到参数
                    ret=oneParam.substring(i+searchPrefix.length());
                    break;//找到后结束整个循环
                }
            }
        }
        return ret;
    }


    /**
     * Returns the installed versionName, or "1.1" if looking up the package info throws.
     */
    public String getVersion() {
        try {
            return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "1.1";
        }
    }

    // Toast
    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 友盟统计
        MobclickAgent.onResume(getActivity());
        MobclickAgent.onResume(getActivity());

        // The user is re-read on every resume, so a login completed in LoginActivity takes effect
        // as soon as the user returns here.
        if(AGConnectAuth.getInstance()!=null){
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        if (userInfo != null) {
            getPayStatus(userInfo.getUid());
        }

        // Config is requested on every resume, logged in or not, so the VIP flag follows server
        // changes made between visits.
        requestConfig();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the analytics onResume call, so the time spent in this screen is recorded.
        MobclickAgent.onPause(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
}
