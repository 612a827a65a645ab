/*
 * Runs UpgradeHelper.checkUpdate against a MockWebServer on the loopback address, whose URL
 * replaces TinyConfig.APP_BASE_URL. Responses are queued in the order the checks take them. Each
 * check counts as done once the listener's onCallback has run, which waitForCalls polls for while
 * idling the main looper. The last check answers with a forced resource update that points at a
 * zip on the same server, and the test then inspects what was unpacked into the internal resource
 * dir.
 */
package cn.valbetor.tiny;

import android.os.Looper;

import com.example.hellotiny.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.valbetor.tiny.upgrade.UpgradeListener;
import cn.valbetor.tiny.util.ResUtils;
import cn.valbetor.tiny.util.UpgradeHelper;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upgrade check against a local server: its response codes and the forced resource update. */
@RunWith(RobolectricTestRunner.class)
public class CoreUpgradeTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Counts onCallback calls; waitForCalls compares it with the number of checks made so far.
     */
    private final AtomicInteger calls = new AtomicInteger();
    private final UpgradeListener listener = new UpgradeListener() {
        @Override
        public void onCallback() {
            calls.incrementAndGet();
        }
    };

    @Before
    public void setUp() throws Exception {
        Tiny.checkAuth = true;
        Tiny.pass = true;
        // Port 0 lets the system choose a free port, and server.url then gives the full base URL.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        TinyConfig.APP_BASE_URL = server.url("/").toString();
        Robolectric.buildActivity(MainActivity.class).setup(); // the dialogs need a current activity
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls for up to 300 rounds of 20 ms looper time plus a 10 ms sleep, then asserts the exact
     * count, so one callback too many also fails.
     */
    private void waitForCalls(int n) throws InterruptedException {
        for (int i = 0; i < 300 && calls.get() < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(n, calls.get());
    }

    @Test
    public void responseCodes() throws Exception {
        // no update, an answer that is not JSON, a server error: the app just goes on
        server.enqueue(new MockResponse().setBody("{\"respCode\":\"000000\",\"respMsg\":\"latest\"}"));
        server.enqueue(new MockResponse().setBody("maintenance"));
        server.enqueue(new MockResponse().setResponseCode(500));
        // Every check must report back once, including for the plain-text body and the 500, so
        // each wait uses the running total i.
        for (int i = 1; i <= 3; i++) {
            UpgradeHelper.getInstance().checkUpdate(listener);
            waitForCalls(i);
        }
        // takeRequest returns the first recorded request, and its path must be the version query.
        assertTrue(server.takeRequest().getPath().startsWith("/update/resource_version"));

        // 900006 with forceUpdate 1: the resource package is fetched and unpacked
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("tml/updated.tml"));
        zip.write("<tml/>".getBytes());
        // This entry's name climbs out of the target dir. The last assertion expects nothing to
        // appear beside the internal resource dir.
        zip.putNextEntry(new ZipEntry("../outside.tml"));
        zip.write("x".getBytes());
        zip.close();
        // The path field carries the zip's URL on the same server, queued next.
        server.enqueue(new MockResponse().setBody("{\"respCode\":\"900006\",\"resversionObj\":{\"forceUpdate\":\"1\","
                + "\"newVersion\":\"2.0.0\",\"path\":\"" + server.url("/res.zip") + "\"}}"));
        // The second queued response is the zip body that the path field points at.
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes.toByteArray())));
        UpgradeHelper.getInstance().checkUpdate(listener);
        waitForCalls(4);
        File dir = ResUtils.getInternalDir(RuntimeEnvironment.getApplication());
        // The normal entry is unpacked relative to the internal resource dir.
        assertTrue(new File(dir, "tml/updated.tml").exists());
        assertTrue(!new File(dir.getParentFile(), "outside.tml").exists());
    }
}
