/*
 * Runs MasterActivity under Robolectric and checks three behaviours: it opens on the home tab with
 * its title and page loaded, each bottom-navigation tab shows its own fragment and hides the other
 * two, and two back presses finish it. The tab check also recreates the activity from saved state,
 * to show that the same three pages come back rather than new copies being added.
 */
package net.velrinix.scenemapfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

public class MasterActivityTest extends AppTestCase {

    @Test
    public void opensOnTheHomeTab() {
        MasterActivity activity = start();
        HomeFragment home = fragment(activity, HomeFragment.class);

        assertTrue(home.isVisible());
        assertEquals("街景", ((TextView) home.requireView().findViewById(R.id.navigation_title)).getText().toString());
        assertEquals(AppConfig.HOME_PAGE_URL, shadowOf(webView(home)).getLastLoadedUrl());
    }

    @Test
    public void eachTabShowsItsPageAndHidesTheOthers() {
        // The controller is kept, not just the activity, because recreate() is called on it later
        // in this test.
        ActivityController<MasterActivity> app = Robolectric.buildActivity(MasterActivity.class).setup();
        MasterActivity activity = app.get();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);

        navigation.setSelectedItemId(R.id.navigation_send);
        idle();
        assertTrue(fragment(activity, MapFragment.class).isVisible());
        assertTrue(fragment(activity, HomeFragment.class).isHidden());

        navigation.setSelectedItemId(R.id.navigation_me);
        idle();
        assertTrue(fragment(activity, MeFragment.class).isVisible());
        assertTrue(fragment(activity, MapFragment.class).isHidden());

        navigation.setSelectedItemId(R.id.navigation_home);
        idle();
        assertTrue(fragment(activity, HomeFragment.class).isVisible());
        assertTrue(fragment(activity, MeFragment.class).isHidden());

        // recreated from its saved state, the activity goes on with the pages that it had
        navigation.setSelectedItemId(R.id.navigation_send);
        idle();
        activity = app.recreate().get();
        // Exactly three fragments must survive recreation; if the restored pages were added a
        // second time, this count would be higher.
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(fragment(activity, MapFragment.class).isVisible());
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_home);
        idle();
        assertTrue(fragment(activity, HomeFragment.class).isVisible());
        assertTrue(fragment(activity, MapFragment.class).isHidden());
    }

    @Test
    public void backOnceToastsAndTwiceFinishes() {
        MasterActivity activity = start();
        // One ACTION_DOWN event is reused for both presses, so only the second call's timing
        // relative to the first decides the outcome.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first press must only warn with the "press again to exit" toast and leave the
        // activity running.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // the app ends its process on the second back: keep the test's
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        } catch (SecurityException expected) {
        } finally {
            // The manager is removed in finally so that later tests run without it, even when no
            // exit happens.
            System.setSecurityManager(null);
        }
        // Since the throw cuts the key handler short, finish() must already have been called
        // before the exit for this to hold.
        assertTrue(activity.isFinishing());
    }
}
