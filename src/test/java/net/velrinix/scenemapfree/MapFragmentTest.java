/*
 * Checks the map tab's WebView: its app-scheme links, the VIP gate on street view, the location
 * permission flow with its once-a-day request and marker updates, and the sign-in prompt for
 * signed-out users. JavaScript the app sends shows up as the WebView's last loaded URL, which is
 * what most asserts read.
 */
package net.velrinix.scenemapfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.huawei.agconnect.auth.AGConnectAuth;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class MapFragmentTest extends AppTestCase {

    /**
     * Order matters: the request is compared element by element, coarse first.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    static MapFragment showMap(MasterActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_send);
        idle();
        return fragment(activity, MapFragment.class);
    }

    /**
     * Expected centring script, zoom 17 with longitude before latitude, then the user marker:
     * centre(121.6, 31.3) gives setMapCenterAndZoom(121.6,31.3,17);updateUserMarker(121.6,31.3);.
     */
    static String centre(double lon, double lat) {
        return "javascript:setMapCenterAndZoom(" + lon + "," + lat + ",17);updateUserMarker(" + lon + "," + lat + ");";
    }

    @Test
    public void mapLinks() {
        signIn("13800000020");
        MasterActivity activity = start();
        WebView web = webView(showMap(activity));
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // mapType=1 announces the street view and 0 the satellite view.
        client.shouldOverrideUrlLoading(web, "velrinix://mapType=1");
        assertEquals("普通街道视图", ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(web, "velrinix://mapType=0");
        assertEquals("卫星视图", ShadowToast.getTextOfLatestToast());

        client.shouldOverrideUrlLoading(web, "velrinix://locationButtonClick");
        // Before any fix the button centres on a built-in point, 116.403909, 39.914409, which the
        // search link below also passes on.
        assertEquals(centre(116.403909, 39.914409), shadowOf(web).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(web, "velrinix://toSearchView");
        HomeFragmentTest.assertPage(assertStarted(activity, CommonWebView.class),
                AppConfig.SEARCH_PAGE_URL + "?lng=116.403909&lat=39.914409", "智能搜索");

        client.shouldOverrideUrlLoading(web, "tel:123");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void streetViewIsForVipOnly() throws Exception {
        signIn("13800000021");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        ActivityController<MasterActivity> app = Robolectric.buildActivity(MasterActivity.class).setup();
        WebView web = webView(showMap(app.get()));
        WebViewClient client = shadowOf(web).getWebViewClient();

        // With vip 0 from the default config, street view goes to PayActivity.
        client.shouldOverrideUrlLoading(web, "velrinix://toStreetView?lng=116.4&lat=39.9");
        assertStarted(app.get(), PayActivity.class);

        startServer(1, 1);
        // Resuming fetches config from the new server; the wait makes sure vip 1 has arrived.
        app.pause().resume();
        waitFor(() -> BaseApplication.config.vip == 1);
        client.shouldOverrideUrlLoading(web, "velrinix://toStreetView?lng=116.4&lat=39.9");
        Intent street = assertStarted(app.get(), StreetActivity.class);
        // The link's lng and lat arrive as the double extras lon and lat that StreetActivity
        // reads.
        assertEquals(39.9, street.getDoubleExtra("lat", -1), 0);
        assertEquals(116.4, street.getDoubleExtra("lon", -1), 0);

        client.shouldOverrideUrlLoading(web, "velrinix://toStreetView?lng=116.4&lat=north");
        // An unparsable lat becomes 0.0 rather than blocking the screen.
        assertEquals(0.0, shadowOf(app.get()).getNextStartedActivity().getDoubleExtra("lat", -1), 0);

        AGConnectAuth.getInstance().signOut();
        app.pause().resume();
        // Signed out, street view is gated by the sign-in dialog.
        client.shouldOverrideUrlLoading(web, "velrinix://toStreetView?lng=116.4&lat=39.9");
        assertEquals("登录以后使用APP全部功能。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    @Test
    public void locationIsAskedOnceADayAndMovesTheUserMarker() throws Exception {
        signIn("13800000022");
        ActivityController<MasterActivity> app = Robolectric.buildActivity(MasterActivity.class).setup();
        MasterActivity activity = app.get();
        WebView web = webView(showMap(activity));

        // Opening the map asks for both location permissions and shows a tip window explaining
        // why.
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        assertTrue(windows.getViews().stream().anyMatch(view -> view instanceof TextView
                && ((TextView) view).getText().toString().equals("需要定位权限，以便在地图上显示您的位置")));

        // With a rationale available and both permissions denied, the user is told by toast.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        activity.onRequestPermissionsResult(1000, LOCATION,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请允许定位存储等权限，否则无法使用", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(1000, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(web).getWebViewClient().onPageFinished(web, AppConfig.MAP_PAGE_URL);
        // Robolectric's WebView takes the javascript: calls for its page: show the map page again
        web.loadUrl(AppConfig.MAP_PAGE_URL);

        // The first fix zooms to 15 and centres on it, longitude first: (31.2, 121.5) gives
        // setZoomAndCenter(15,121.5,31.2).
        locate(31.2, 121.5);
        assertEquals("javascript:setZoomAndCenter(15,121.5,31.2);updateUserMarker(121.5,31.2);", shadowOf(web).getLastLoadedUrl());
        web.loadUrl(AppConfig.MAP_PAGE_URL);
        // A later fix sends no script but is remembered: the location button then centres on
        // 121.6, 31.3.
        locate(31.3, 121.6);
        assertEquals(AppConfig.MAP_PAGE_URL, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "velrinix://locationButtonClick");
        assertEquals(centre(121.6, 31.3), shadowOf(web).getLastLoadedUrl());

        // closing the app within the tip's 5 s ends the location updates too
        app.pause().stop().destroy();
        // Advancing 5 s lets any delayed task run before checking that no GPS request is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // A new activity on the same day does not ask for location again.
        MasterActivity sameDay = start();
        showMap(sameDay);
        assertNull(shadowOf(sameDay).getLastRequestedPermission());
    }

    /**
     * Delivers a GPS fix through the shadow LocationManager; the clock moves 1 s first, so each
     * fix is stamped later than the one before, and idling runs the listeners.
     */
    static void locate(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    @Test
    public void signedOutMapAsksToSignIn() {
        ActivityController<MasterActivity> app = Robolectric.buildActivity(MasterActivity.class).setup();
        WebView web = webView(showMap(app.get()));

        // Signed out, opening the map shows the sign-in dialog; its positive button opens
        // LoginActivity.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请您登录后使用APP完整功能.", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertStarted(app.get(), LoginActivity.class);

        app.pause().resume();
        // After a resume, a finished map page asks again; the negative button only closes the
        // dialog, and the page stays the map page with no script sent.
        shadowOf(web).getWebViewClient().onPageFinished(web, AppConfig.MAP_PAGE_URL);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(AppConfig.MAP_PAGE_URL, shadowOf(web).getLastLoadedUrl());
    }
}
