package net.velrinix.scenemapfree;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

// The start (README): MasterActivity as the manifest launches it, under Robolectric; prints what the screen shows.
public class Launch extends AppTestCase {

    @Test
    public void launch() throws InterruptedException {
        MasterActivity activity = start();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            idle();
        }
        HomeFragment home = fragment(activity, HomeFragment.class);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        System.out.println("tab: " + navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle());
        System.out.println("title: " + ((TextView) home.requireView().findViewById(R.id.navigation_title)).getText());
        System.out.println("page: " + shadowOf(webView(home)).getLastLoadedUrl());
        System.out.println("VIP: " + BaseApplication.config.vip);
    }
}
