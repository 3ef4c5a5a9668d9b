/*
 * Hosts the map web page in a WebView and feeds it the device position from a location client. The
 * page talks back to the app by navigating to custom-scheme URLs, which shouldOverrideUrlLoading
 * turns into toasts, map re-centering, the search screen, the street-view screen, or login and
 * payment prompts. The current coordinates are shared fields: LocationListener writes them, and
 * they are read when a page finishes loading, when the locate button is pressed, and when search
 * opens. On creation the location permission is asked for at most once per calendar day before
 * location starts. Every resume refreshes the remote config and the sign-in state.
 */
package net.velrinix.scenemapfree;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velrinix.scenemapfree.api.ApiService;
import net.velrinix.scenemapfree.model.ConfigResp;
import net.velrinix.scenemapfree.utils.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapFragment extends Fragment {
    private WebView webview;
    /**
     * Fallback coordinates used in every injected script and in the search URL until the first
     * location fix overwrites them.
     */
    private double mCurrentLat = 39.914409;
    private double mCurrentLon = 116.403909;
    /**
     * Cleared only after a fix has actually been pushed to a loaded map page, so fixes that arrive
     * before the page is ready keep retrying.
     */
    boolean isFirstLoc = true;
    public static final String TAG = "XDY";
    private View buttonBack;
    /**
     * Set by onPageFinished; the location listener checks it so it doesn't run scripts before any
     * page has loaded.
     */
    boolean webViewLoadFinished = false;
    /**
     * Guards onResume so only one login dialog is open at a time; the dialog's buttons reset it.
     */
    private boolean loginAlert = false;
    /**
     * Null means no user is signed in; toStreetView and requestConfig both branch on that.
     */
    private AGConnectUser userInfo; //当前登录用户信息
    private static final int REQUEST_PERMISSIONS = 1000;
    LocationClient mLocClient = null;
    /**
     * One listener instance, registered with the client only once in startLocation.
     */
    public LocationListener locationListener = new LocationListener();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        webview = view.findViewById(R.id.webview);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, a page loaded over HTTPS may not load HTTP subresources.
            webview.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // 开启JavaScript支持
        webview.getSettings().setJavaScriptEnabled(true);
        // 打开地理位置
        webview.getSettings().setGeolocationEnabled(true);
        //开启数据库
        webview.getSettings().setDatabaseEnabled(true);
        //设置定位数据库路径
        String dir = requireActivity().getApplicationContext()
                .getDir("earth_database", Context.MODE_PRIVATE).getPath();
        // WebView geolocation state lives in a private app directory, which getDir creates if it
        // is absent.
        webview.getSettings().setGeolocationDatabasePath(dir);
        webview.getSettings().setDomStorageEnabled(true);
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Grants the page geolocation only when its origin matches the map page's scheme,
                // host and port. The false argument means the decision isn't retained, so each
                // prompt is decided again.
                callback.invoke(origin, isMapPageOrigin(origin), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });

        if (AGConnectAuth.getInstance() != null) {
            // 已获取当前登录用户信息
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }


        webview.setWebViewClient(new WebViewClient(){


            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url){

                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                    return true;

                } else if (url.startsWith("velrinix://mapType=")) {
                    // Both checks use contains, so each value shows only its own toast; any other
                    // mapType value shows nothing but is still consumed.
                    if (url.contains("velrinix://mapType=1")){
                        showToast("普通街道视图");
                    }

                    if (url.contains("velrinix://mapType=0")){
                        showToast("卫星视图");
                    }

                    return true;

                } else if(url.startsWith("velrinix://locationButtonClick")){
                    if (isMapPageOrigin(view.getUrl())) {
                        // With the default fields this builds
                        // "setMapCenterAndZoom(116.403909,39.914409,17);updateUserMarker(116.403909,39.914409);",
                        // centring the page on the last known position at zoom 17. Nothing runs
                        // when another site is showing.
                        String js = "setMapCenterAndZoom("+mCurrentLon+","+mCurrentLat+",17);"+"updateUserMarker("+mCurrentLon+","+mCurrentLat+");";
                        view.loadUrl("javascript:"+js);
                    }
                    return true;

                }else if(url.startsWith("velrinix://toSearchView")){
                    Intent intent = new Intent(view.getContext(), CommonWebView.class);
                    // The search page receives the current position as the lng and lat query
                    // parameters.
                    intent.putExtra("url",AppConfig.SEARCH_PAGE_URL+"?lng="+mCurrentLon+"&lat="+mCurrentLat);
                    intent.putExtra("name","智能搜索");
                    startActivity(intent);
                    return true;
                }else if(url.startsWith("velrinix://toStreetView")){

                    // Street view needs a signed-in user (otherwise the login dialog) and a config
                    // whose vip equals 1 (otherwise the payment screen); that config is filled in
                    // by requestConfig.
                    if (userInfo != null) {

                        if(BaseApplication.config.vip == 1){
                            // The coordinates come from the clicked URL, not from the device
                            // position.
                            String lng = readValueFromUrlStrByParamName(url,"lng");
                            String lat = readValueFromUrlStrByParamName(url,"lat");

                            Intent intent = new Intent(view.getContext(), StreetActivity.class);
                            intent.putExtra("lat", CommonUtils.convertToDouble(lat,0.0));
                            intent.putExtra("lon", CommonUtils.convertToDouble(lng,0.0));
                            startActivity(intent);
                        }else{
                            goPayActivity();
                        }
                    }else{
                        showLoginAlert();
                    }

                    return true;
                }else {
                    // 默认打开网页方式 这里是在WebView本身链接点击后打开新的链接
                    view.loadUrl(url);
                    // Every other URL is loaded into this same WebView; returning true stops the
                    // WebView from loading it a second time by itself.
                    return true;
                }
            }

            public String readValueFromUrlStrByParamName(String urlStr,String paramName) {
                String value = null;
                if (urlStr != null && urlStr.length() > 0) {
                    // 先去掉"?"及其之前的部分,如果有
                    int site = urlStr.indexOf("?");
                    if (site >= 0) {
                        urlStr = urlStr.substring(site + 1);
                    }
                    // 按"&"号分隔每一项"XXX=YYY"存放到数组中
                    String[] items = urlStr.split("&");
                    String prefix = paramName + "=";
                    // 提取每一块
                    for (String item : items) {
                        if (item.indexOf(prefix) == 0) {
                            // 跳过前缀，得到的就是值
                            value = item.substring(prefix.length());
                            break;
                        }
                    }
                }
                return value;
            }



            @Override
            public void onPageFinished(WebView view, String url) {  // 页面加载完成
                super.onPageFinished(view, url);
                // Any finished page sets this, whatever its origin.
                webViewLoadFinished = true;

                // A longitude of exactly 0 is treated as having no position. Otherwise every load
                // of a map-origin page is re-centred at zoom 17.
                if(mCurrentLon != 0 && isMapPageOrigin(url)){
                    String js = "setMapCenterAndZoom("+mCurrentLon+","+mCurrentLat+",17);"+"updateUserMarker("+mCurrentLon+","+mCurrentLat+");";
                    view.loadUrl("javascript:"+js);
                }

                // Runs on every finished page, whether or not it is the map page.
                view.loadUrl("javascript:setCookies('app','1');");


                // Shows the back button only when the WebView has history to go back to.
                if(view.canGoBack()){
                    buttonBack.setVisibility(View.VISIBLE);
                }else{
                    buttonBack.setVisibility(View.GONE);
                }
            }
        });

        // The load is asynchronous and its callbacks arrive on this same UI thread, so
        // onPageFinished runs only after buttonBack below has been assigned.
        webview.loadUrl(AppConfig.MAP_PAGE_URL);


        //返回按钮点击
        buttonBack = view.findViewById(R.id.navigation_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves back through the WebView's history, not through the fragment back stack.
                webview.goBack();
            }
        });

        TextView navigationTitle = view.findViewById(R.id.navigation_title);
        navigationTitle.setText("地图");

        // Runtime permissions exist from API 23; below that, location starts at once. On API 23
        // and above, the permission check and request happen only on the first call of a calendar
        // day; on other days location starts without asking.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            //获取当日是否已请求过定位权限,若请求过不再请求;
            if (canCheckPermission()) {
                //申请权限
                checkPermission();
            } else {
                startLocation();
            }
        }else{
            startLocation();
        }
        return view;
    }

    /**
     * Compares scheme and host case-insensitively and port exactly, ignoring path and query. A
     * null url, or a map URL with no scheme or host, gives false. Uri.getPort returns -1 when no
     * port is written, so an explicit default port does not match an omitted one.
     */
    static boolean isMapPageOrigin(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(AppConfig.MAP_PAGE_URL);
        Uri target = Uri.parse(url);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(target.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(target.getHost())
                && page.getPort() == target.getPort();
    }

    public void goPayActivity() {
        final Intent intent = new Intent(this.getContext(), PayActivity.class);
        startActivity(intent);
    }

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

    public void goLoginActivity() {
        final Intent intent = new Intent(this.getContext(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Fetches the remote config asynchronously; userId is empty when nobody is signed in. A
     * response with a body replaces the shared BaseApplication.config that street view's vip check
     * reads. A null body or a failed call leaves the previous config in place.
     */
    public void requestConfig() {

        String version = CommonUtils.getVersion();
        String channelName = CommonUtils.getChannelName();
        String userId = "";
        if (userInfo != null) {
            userId = userInfo.getUid();
        }

        Call<ConfigResp> call = ApiService.getInstance().getConfig(userId,version,channelName);
        call.enqueue(new Callback<ConfigResp>() {
            @Override
            public void onResponse(Call<ConfigResp> call, Response<ConfigResp> response) {
                // 出错的响应没有内容
                if (response.body() == null) {
                    Log.d(TAG, "接口报错");
                    return;
                }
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
    /**
     * 定位权限
     */
    String[] sPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
            // 权限列表
    };
    /**
     * 未授予的定位权限
     */
    List<String> mPermissionList = new ArrayList<>();
    /**
     * Rebuilds the list of location permissions that are not yet granted. If both are granted,
     * location starts at once. Otherwise the tip overlay is shown and the request goes through the
     * activity, so the result arrives in MasterActivity.onRequestPermissionsResult, which starts
     * location.
     */
    private void checkPermission() {
        mPermissionList.clear();
        //判断哪些权限未授予
        for (int i = 0; i < sPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(getContext(), sPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(sPermissions[i]);
            }
        }
        //请求权限
        if (mPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
            startLocation();
        } else {//请求权限方法
            showAlert();
            String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
            ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_PERMISSIONS);
        }
    }

    /**
     * Shows layout_tips as a floating window at the top of the screen for 5000 ms. Its flags let
     * touches and focus pass through to the app underneath.
     */
    public void showAlert(){

        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_tips, null);
        // Held in a one-element array so the delayed Runnable can clear the reference it captures.
        final WindowManager[] mWindowManager = {(WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)};
        if (mWindowManager[0] != null) {
            WindowManager.LayoutParams param = new WindowManager.LayoutParams();
            param.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            param.format = PixelFormat.TRANSLUCENT;
            param.gravity = Gravity.TOP;
            param.y = 30;
            param.height= 119;
            //设置showDialog动画
            param.windowAnimations = R.style.popwindowAnimStyle;
            mWindowManager[0].addView(contentView, param);


            // The Handler is bound to the calling thread's looper. The removal runs there 5000 ms
            // later, and only if the view is still attached.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable(){
                public void run() {
                    if (mWindowManager[0] != null && contentView.isAttachedToWindow()) {
                        mWindowManager[0].removeViewImmediate(contentView);
                        mWindowManager[0] = null;
                    }
                }
            }, 5000);
        }
    }



    /**
     * 一天内获取定位权限不再请求
     */
    public boolean canCheckPermission() {
        // Stores today's formatted date on every call and returns true only when the stored value
        // differed. So the first call of a calendar day returns true, including the very first run
        // when the default "" is read, and later calls that day return false.
        SharedPreferences sp = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        String value = sp.getString("can_checked_permission", "");
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat ("yyyy年MM月dd日");
        Date curDate =  new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        Log.d(TAG,"canCheckPermission:"+str);

        //存值
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("can_checked_permission",str);
        editor.apply();

        return !value.equals(str);
    }

    public void startLocation() {
        // The client is created and the listener registered only once, so repeated calls (from
        // onCreateView and from the permission result) just call start again. The scan span asks
        // for a fix every 1000 ms until onDestroy stops the client.
        if (mLocClient == null) {
            mLocClient = new LocationClient(getContext());
            mLocClient.registerLocationListener(locationListener); //注册监听函数
            LocationClientOption option = new LocationClientOption();
            option.setIsNeedAddress(true); // 需要地址信息
            option.setOpenGps(true); //打开GPS
            option.setCoorType("gcj02"); // 设置坐标类型
            option.setScanSpan(1000);  // 设置发起定位请求的间隔时间为1000ms
            mLocClient.setLocOption(option);
        }

        mLocClient.start();

    }
    /**
     * Returns the installed versionName, or "1.1" if the lookup throws.
     */
    public String getVersion() {
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1.1";
    }


    /**
     * Each non-null fix updates the shared coordinates. The map is centred only on the first fix
     * after a map page has loaded, at zoom 15 through setZoomAndCenter.
     */
    public class LocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null) {
                return;
            }
            mCurrentLat = location.getLatitude();
            mCurrentLon = location.getLongitude();

            //定位成功后即定位中心点
            if (webViewLoadFinished && isFirstLoc && isMapPageOrigin(webview.getUrl())){
                String js = "setZoomAndCenter(15,"+mCurrentLon+","+mCurrentLat+");"+"updateUserMarker("+mCurrentLon+","+mCurrentLat+");";
                webview.loadUrl("javascript:"+js);
                isFirstLoc = false;
            }


        }
    }



    private void showToast(String string) {
        Toast.makeText(getActivity(),string, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stays null if location was never started.
        if (mLocClient != null) {
            mLocClient.stop();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onResume(getActivity());
        // Config and sign-in state are refreshed on every resume, for example after returning from
        // the login or payment screen.
        requestConfig();

        if (AGConnectAuth.getInstance() != null) {
            // 已获取当前登录用户信息
            userInfo = AGConnectAuth.getInstance().getCurrentUser();
        }

        // A signed-in user gets the map page reloaded on every resume. Otherwise a login dialog
        // appears unless one is already open: OK opens login, Cancel reloads the map page, and
        // both reset loginAlert.
        if (userInfo != null) {
            webview.loadUrl(AppConfig.MAP_PAGE_URL);
        }else{


            if(!loginAlert){
                loginAlert = true;
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle("登录提示");
                alert.setMessage("请您登录后使用APP完整功能.");
                alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {//添加"Yes"按钮
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        final Intent intent = new Intent(getContext(), LoginActivity.class);
                        startActivity(intent);
                        loginAlert= false;

                    }
                });
                alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加取消
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        System.out.println("点了取消");
                        webview.loadUrl(AppConfig.MAP_PAGE_URL);
                        loginAlert = false;
                    }
                });
                alert.show();

            }
        }

    }

    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(getActivity());
    }


}
