package net.velrinix.scenemapfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.VerifyCodeSettings;

import net.velrinix.scenemapfree.model.ConfigResp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

// The app as the manifest starts it, a signed-out user, the unpaid default config, and, where a test
// asks for one, a mock of the app's server on its port, answering the VIP and pay status that it is given.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    MockWebServer server;

    @Before
    public void signOut() {
        AGConnectAuth.getInstance().signOut();
        BaseApplication.config = new ConfigResp.Config();
    }

    @After
    public void stopServer() throws IOException {
        if (server != null) {
            server.shutdown();
        }
    }

    void startServer(final int vip, final int payStatus) throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getPath().startsWith("/api/config")
                        ? "{\"config\":{\"vip\":" + vip + "}}" : "{\"status\":" + payStatus + "}");
            }
        });
        server.start(8866);
    }

    static MasterActivity start() {
        MasterActivity activity = Robolectric.setupActivity(MasterActivity.class);
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // runs the main looper until the server's answers have come back
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    // the screen that the activity started last, and its intent
    static Intent assertStarted(Activity activity, Class<? extends Activity> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Fragment> T fragment(MasterActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    static WebView webView(Fragment fragment) {
        return fragment.requireView().findViewById(R.id.webview);
    }

    // the code that the sign-in stand-in logged in place of a text message
    static String loggedCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AGConnectAuth");
        String message = logs.get(logs.size() - 1).msg;
        return message.substring(message.length() - 6);
    }

    static void signIn(String phone) {
        AGConnectAuth auth = AGConnectAuth.getInstance();
        auth.requestVerifyCode("86", phone, new VerifyCodeSettings.Builder().build());
        auth.resetPassword("86", phone, "abc123", loggedCode());
        auth.signIn("86", phone, "abc123");
    }
}
