/*
 * Checks the home tab's WebView: how its client routes tel:, app-scheme and server links, the
 * sign-in gate, the three free scenes before pay, and what the config and pay status answers
 * change on resume. Each test starts signed out with vip 0; the ones that need answers start a
 * mock server on the app's port and wait for log lines under the tag XDY.
 */
package net.velrinix.scenemapfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.huawei.agconnect.auth.AGConnectAuth;

import net.velrinix.scenemapfree.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class HomeFragmentTest extends AppTestCase {

    /**
     * The name parameter is percent-encoded, and the scene tests expect it to arrive decoded as
     * 故宫.
     */
    static final String SCENE_LINK = "velrinix://toSceneView?url=http://localhost:8866/scene.html&name=%E6%95%85%E5%AE%AB";

    @Test
    public void homeLinksOpenTheirScreens() {
        ActivityController<MasterActivity> app = Robolectric.buildActivity(MasterActivity.class).setup();
        signIn("13800000001");
        // The sign-in happens after setup, so a pause and resume run before the links are tried.
        app.pause().resume();
        HomeFragment home = fragment(app.get(), HomeFragment.class);
        WebView web = webView(home);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity activity = shadowOf(app.get());

        // only the app's own pages get the location, and none of them loads plain HTTP into a secure page
        Map<String, Boolean> granted = new HashMap<>();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("http://localhost:8866/", (origin, allow, retain) -> granted.put(origin, allow));
        chrome.onGeolocationPermissionsShowPrompt("https://example.com/", (origin, allow, retain) -> granted.put(origin, allow));
        assertEquals(Map.of("http://localhost:8866/", true, "https://example.com/", false), granted);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // tel: links become a dial intent carrying the same URI, not a page load.
        client.shouldOverrideUrlLoading(web, "tel:123");
        Intent dial = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());

        client.shouldOverrideUrlLoading(web, "velrinix://toSearchView");
        // Each app-scheme link opens CommonWebView with the page's url and name extras; a name
        // query parameter, here percent-encoded 北京, becomes the title.
        assertPage(assertStarted(app.get(), CommonWebView.class), AppConfig.SEARCH_PAGE_URL, "智能搜索");

        client.shouldOverrideUrlLoading(web, "velrinix://toCityView?name=%E5%8C%97%E4%BA%AC");
        assertPage(assertStarted(app.get(), CommonWebView.class), AppConfig.CITY_PAGE_URL, "北京");

        // A link to the server itself stays in this WebView.
        client.shouldOverrideUrlLoading(web, AppConfig.SERVER_URL + "news.html");
        assertEquals(AppConfig.SERVER_URL + "news.html", shadowOf(web).getLastLoadedUrl());

        // With history to go back to, a finished page gets the app cookie script and the back
        // button shows.
        shadowOf(web).setCanGoBack(true);
        client.onPageFinished(web, AppConfig.SERVER_URL + "news.html");
        assertEquals("javascript:setCookies('app','1');", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, home.requireView().findViewById(R.id.navigation_back).getVisibility());

        // Once signed out and resumed, the same link brings up the sign-in dialog and starts
        // nothing.
        AGConnectAuth.getInstance().signOut();
        app.pause().resume();
        client.shouldOverrideUrlLoading(web, "velrinix://toSearchView");
        assertEquals("登录以后使用APP全部功能。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(activity.getNextStartedActivity());
    }

    /**
     * Checks the two extras CommonWebView reads for its page and title.
     */
    static void assertPage(Intent intent, String url, String name) {
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals(name, intent.getStringExtra("name"));
    }

    @Test
    public void threeFreeScenesThenPay() {
        signIn("13800000002");
        ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class).setup();
        MasterActivity app = controller.get();
        WebView web = webView(fragment(app, HomeFragment.class));

        // free_count starts at 0: the links toast 3, 2 and 1 left while each SceneActivity set up
        // here raises the count to 1, 2 and 3, after which the fourth link goes to PayActivity.
        for (int left = 3; left > 0; left--) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SCENE_LINK);
            assertEquals("免费使用次数剩余：" + left + "次.", ShadowToast.getTextOfLatestToast());
            Intent scene = assertStarted(app, SceneActivity.class);
            assertEquals("http://localhost:8866/scene.html", scene.getStringExtra("url"));
            assertEquals("故宫", scene.getStringExtra("name"));
            Robolectric.buildActivity(SceneActivity.class, scene).setup();
        }
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SCENE_LINK);
        assertStarted(app, PayActivity.class);

        AGConnectAuth.getInstance().signOut();
        controller.pause().resume();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SCENE_LINK);
        assertEquals("登录以后使用APP全部功能。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void vipScenesAreFree() throws Exception {
        startServer(1, 1);
        signIn("13800000003");
        MasterActivity app = start();
        // Waits for the config answer to set vip before the link is followed.
        waitFor(() -> BaseApplication.config.vip == 1);
        WebView web = webView(fragment(app, HomeFragment.class));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SCENE_LINK);
        Robolectric.buildActivity(SceneActivity.class, assertStarted(app, SceneActivity.class)).setup();
        // With vip 1 the scene leaves free_count untouched.
        assertEquals(0, CommonUtils.getFreeCount());
    }

    @Test
    public void resumeFetchesTheConfigAndKeepsItWhenTheServerIsDown() throws Exception {
        startServer(1, 1);
        signIn("13800000004");
        ActivityController<MasterActivity> app = Robolectric.buildActivity(MasterActivity.class).setup();
        waitFor(() -> BaseApplication.config.vip == 1);
        RecordedRequest request;
        // Pay status requests may come first, so requests are taken until the config one.
        do {
            request = server.takeRequest();
        } while (!request.getPath().startsWith("/api/config"));
        String uid = AGConnectAuth.getInstance().getCurrentUser().getUid();
        // userId is the signed-in uid, version comes from CommonUtils.getVersion and channel from
        // the manifest meta-data.
        assertEquals("/api/config?userId=" + uid + "&version=1.1&channel=huawei", request.getPath());

        server.shutdown();
        // With the server gone the resumed fetch fails and logs 接口报错, and the earlier vip 1 stays.
        app.pause().resume();
        waitFor(() -> ShadowLog.getLogsForTag("XDY").stream().anyMatch(log -> log.msg.equals("接口报错")));
        assertEquals(1, BaseApplication.config.vip);
    }

    @Test
    public void unpaidUserIsSentToPayOnceAnHour() throws Exception {
        startServer(0, 1);
        signIn("13800000005");
        ActivityController<MasterActivity> app = Robolectric.buildActivity(MasterActivity.class).setup();
        // Status 1 from the first server opens no pay screen.
        waitFor(() -> payStatusAnswers() == 1);
        assertNull(shadowOf(app.get()).getNextStartedActivity());

        server.shutdown();
        startServer(0, 0);
        // A new server answers status 0, and the next resume sends the user to pay.
        app.pause().resume();
        waitFor(() -> payStatusAnswers() == 2);
        assertStarted(app.get(), PayActivity.class);

        // A further 0 right after starts nothing; the test's name gives the limit as once an hour.
        app.pause().resume();
        waitFor(() -> payStatusAnswers() == 3);
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    /**
     * Counts pay status answers by the log line written for each.
     */
    static long payStatusAnswers() {
        return ShadowLog.getLogsForTag("XDY").stream().filter(log -> log.msg.startsWith("payStatusResp.status=")).count();
    }

    @Test
    public void errorAnswersAndAnswersAfterLeavingChangeNothing() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        AtomicInteger payStatusRequests = new AtomicInteger();
        server = new MockWebServer();
        // Config and the first pay status get HTTP 500; any later pay status request blocks until
        // the latch is opened, then answers 0.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().startsWith("/api/payStatus") && payStatusRequests.incrementAndGet() > 1) {
                    closed.await();
                    return new MockResponse().setBody("{\"status\":0}");
                }
                return new MockResponse().setResponseCode(500);
            }
        });
        server.start(8866);
        signIn("13800000006");
        ActivityController<MasterActivity> app = Robolectric.buildActivity(MasterActivity.class).setup();
        // Waits for both failures, the config and the first pay status, to be logged.
        waitFor(() -> ShadowLog.getLogsForTag("XDY").stream().filter(log -> log.msg.equals("接口报错")).count() == 2);
        assertEquals(0, BaseApplication.config.vip);

        // the pay status 0 comes back after the app was closed
        app.pause().resume();
        // The resume above sends the second pay status request, which the server holds; the
        // activity is destroyed before the latch lets it answer.
        app.pause().stop().destroy();
        closed.countDown();
        waitFor(() -> payStatusAnswers() == 1);
        // The late status 0 is logged but opens no pay screen.
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }
}
