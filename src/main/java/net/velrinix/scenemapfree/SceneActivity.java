/*
 * Shows a scene page like any web screen and, unless config.vip is 1, adds one to the stored
 * free_count each time the activity is created.
 */
package net.velrinix.scenemapfree;

import android.os.Bundle;

import net.velrinix.scenemapfree.utils.CommonUtils;

// 场景页面，非VIP每次打开使用一次免费次数
public class SceneActivity extends CommonWebView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BaseApplication.config.vip != 1) {
            CommonUtils.addFreeCount();
        }
    }
}
