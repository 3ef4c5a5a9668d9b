/*
 * Starts the app as the manifest does, waits for the config fetch to succeed or fail, and prints
 * the selected tab, the home title, the loaded page and the vip value.
 */
package net.velrinix.scenemapfree;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

// The start (README): MasterActivity as the manifest launches it, under Robolectric; prints what the screen shows.
public class Launch extends AppTestCase {

    @Test
    public void launch() throws InterruptedException {
        // No mock server is started, so the wait below ends on whatever answers on the app's port
        // or on the failure log, within 500 rounds of 10 ms.
        MasterActivity activity = start();
        // the server's answer, or its failure
        waitFor(() -> ShadowLog.getLogsForTag("XDY").stream()
                .anyMatch(log -> log.msg.startsWith("是否VIP") || log.msg.equals("接口报错")));
        HomeFragment home = fragment(activity, HomeFragment.class);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        System.out.println("tab: " + navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle());
        System.out.println("title: " + ((TextView) home.requireView().findViewById(R.id.navigation_title)).getText());
        System.out.println("page: " + shadowOf(webView(home)).getLastLoadedUrl());
        System.out.println("VIP: " + BaseApplication.config.vip);
    }
}
