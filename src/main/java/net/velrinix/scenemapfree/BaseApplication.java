/*
 * Keeps process-wide state in statics: the application context, set in onCreate, and the current
 * config, which starts as a default Config whose vip is 0 until an answer replaces it.
 */
package net.velrinix.scenemapfree;

import android.app.Application;
import android.content.Context;

import net.velrinix.scenemapfree.model.ConfigResp;

public class BaseApplication extends Application {

    // 参数配置，服务器返回之前为非VIP
    public static ConfigResp.Config config = new ConfigResp.Config();

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
