/*
 * Starts each web-based screen, CommonWebView and the activities checked as its kinds, from an
 * intent, and checks that each shows the expected title, loads the expected URL and closes on its
 * back button.
 */
package net.velrinix.scenemapfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.huawei.agconnect.auth.AGConnectAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WebScreensTest extends AppTestCase {

    /**
     * The passed intent is pointed at the given class so that the caller's extras reach that
     * activity, and setup() drives it through its lifecycle before the title and the last URL
     * handed to the WebView shadow are read.
     */
    static void assertScreen(Class<? extends CommonWebView> type, Intent extras, String title, String url) {
        CommonWebView activity = Robolectric.buildActivity(type,
                extras.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        assertEquals(title, ((TextView) activity.findViewById(R.id.navigation_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        activity.findViewById(R.id.navigation_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachScreenShowsItsTitleAndPage() {
        assertScreen(CommonWebView.class, new Intent().putExtra("url", AppConfig.CITY_PAGE_URL).putExtra("name", "北京"),
                "北京", AppConfig.CITY_PAGE_URL);
        assertScreen(SceneActivity.class, new Intent().putExtra("url", AppConfig.SERVER_URL + "scene.html").putExtra("name", "故宫"),
                "故宫", AppConfig.SERVER_URL + "scene.html");
        // The street screen takes lat and lon doubles instead of url and name, and its URL lists
        // lng before lat, so 39.9 and 116.4 give "?lng=116.4&lat=39.9" under the fixed title.
        assertScreen(StreetActivity.class, new Intent().putExtra("lat", 39.9).putExtra("lon", 116.4),
                "街景", AppConfig.STREET_PAGE_URL + "?lng=116.4&lat=39.9");
        // The pay screen is checked after signIn so that getCurrentUser() has a user whose uid the
        // expected URL can carry.
        signIn("13800000040");
        assertScreen(PayActivity.class, new Intent(), "开通会员",
                AppConfig.PAY_PAGE_URL + "?userId=" + AGConnectAuth.getInstance().getCurrentUser().getUid());
    }
}
