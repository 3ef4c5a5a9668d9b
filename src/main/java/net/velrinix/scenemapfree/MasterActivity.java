/*
 * Hosts three tab fragments under a bottom navigation bar and switches tabs by hiding all of them
 * and showing one, rather than replacing them. This keeps each fragment alive, including the map
 * WebView and its location client. Fragments are created on first selection and reattached to
 * their fields after the activity is recreated. The activity initialises analytics and location
 * privacy flags at start and handles double-back-to-exit. It also receives the permission result
 * that MapFragment requested through it and forwards that to the map fragment.
 */
package net.velrinix.scenemapfree;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amap.api.location.AMapLocationClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class MasterActivity extends AppCompatActivity {

    private HomeFragment homeFrag;
    private MapFragment mapFrag;
    private MeFragment meFrag;
    BottomNavigationView navigation;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    private long exitTime = 0;

    public static final String TAG = "XDY";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is sent to exit() instead of super.onKeyDown, so the activity's default back
        // handling in this method is skipped.
        if(keyCode==KeyEvent.KEYCODE_BACK){

            exit();
            return false;

        }else {
            return super.onKeyDown(keyCode, event);
        }
    }


    public void exit() {
        // Example: a press at t shows the toast; a press at t+1500 ms finishes and ends the
        // process with System.exit(0); a press at t+2500 ms shows the toast again and restarts the
        // window.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 设置屏幕为竖屏
        setTheme(R.style.AppTheme_NoActionBar);
        setContentView(R.layout.activity_master);

        /**
         * 友盟统计
         */
        UMConfigure.init(getApplicationContext(), UMConfigure.DEVICE_TYPE_PHONE, null);

        /**
         * 高德定位SDK合规弹框
         */
        AMapLocationClient.updatePrivacyShow(this,true,true);
        AMapLocationClient.updatePrivacyAgree(this,true);
        //配置底部导航
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        //默认开启的页；重建时找回恢复的页
        if (savedInstanceState == null) {
            // On a fresh start only the home tab is added; the other tabs are created when first
            // selected.
            setDefaultFrag();
        } else {
            // After recreation the FragmentManager has already restored the fragments itself. This
            // loop points the fields at those instances, so later hide and show calls act on them
            // instead of adding duplicates.
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof HomeFragment) {
                    homeFrag = (HomeFragment) f;
                } else if (f instanceof MapFragment) {
                    mapFrag = (MapFragment) f;
                } else if (f instanceof MeFragment) {
                    meFrag = (MeFragment) f;
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //重新打开本页面
        Intent intent = new Intent(this, MasterActivity.class);
        // With the default launch mode, CLEAR_TOP finishes the activities above MasterActivity in
        // the task and recreates it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Every tab is hidden first, each in its own commit; the chosen one is then added if
            // needed and shown. Returning true marks the item as selected. An unknown id returns
            // false after all tabs have already been hidden.
            hideAllFrag();
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    showHomePage();
                    return true;

                case R.id.navigation_send:
                    showMapPage();
                    return true;
                case R.id.navigation_me:
                    showMePage();
                    return true;
            }
            return false;
        }
    };

    //默认显示的页
    private void setDefaultFrag() {
        if (homeFrag == null) {
            homeFrag = new HomeFragment();
        }
        addFrag(homeFrag);
        getSupportFragmentManager().beginTransaction().show(homeFrag).commit();
    }
    //添加页
    private void addFrag(Fragment f) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Adding a fragment that is already added would throw, so it is skipped. A null or
        // already-added fragment commits an empty transaction.
        if (f != null && !f.isAdded()) {
            transaction.add(R.id.main_content, f);
        }
        transaction.commit();
    }
    //隐藏所有页
    private void hideAllFrag() {
        hideFrag(homeFrag);
        hideFrag(mapFrag);
        hideFrag(meFrag);
    }

    private void hideFrag(Fragment f) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Only added fragments can be hidden; null or unadded ones commit an empty transaction.
        if (f != null && f.isAdded()) {
            transaction.hide(f);
        }
        transaction.commit();
    }

    public void showHomePage() {
        if (homeFrag == null) {
            homeFrag = new HomeFragment();
        }
        addFrag(homeFrag);
        getSupportFragmentManager().beginTransaction().show(homeFrag).commit();
    }

    //显示地图页
    public void showMapPage() {
        if (mapFrag == null) {
            mapFrag = new MapFragment();
        }
        addFrag(mapFrag);
        getSupportFragmentManager().beginTransaction().show(mapFrag).commit();
        Log.d(TAG, "navigation_earth");
    }
    //我的页面
    public void showMePage() {
        if (meFrag == null) {
            meFrag = new MeFragment();
        }
        addFrag(meFrag);
        getSupportFragmentManager().beginTransaction().show(meFrag).commit();
        Log.d(TAG, "navigation_set");
    }


    //定位权限请求  requestPermissions()方法的回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            // For a denied permission, the rationale toast appears through homeFrag only when
            // shouldShowRequestPermissionRationale returns true.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                //当用户选择拒绝权限申请时，shouldShowRequestPermissionRationale就会返回true
                boolean b = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                if (b) {
                    homeFrag.showToast("请允许定位存储等权限，否则无法使用");
                }
            }
        }

        // Whatever the outcome, the map fragment fetches config and starts location; any exception
        // from startLocation is caught and printed.
        mapFrag.requestConfig();
        try {
            mapFrag.startLocation();
        }  catch (Exception e) {
            e.printStackTrace();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onResume(){
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
