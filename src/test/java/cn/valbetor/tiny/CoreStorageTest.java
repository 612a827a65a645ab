/*
 * Checks LocalStorage and Tiny's start-up against Robolectric's application. Values saved with the
 * global flag survive a call to init and local ones are dropped, while long values are written to
 * files under the app's files dir. The version test builds Tiny several times against the version
 * pair stored in shared preferences. Before each build that should wipe the cache, it writes a
 * fresh cached page and then checks whether that page is gone.
 */
package cn.valbetor.tiny;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import cn.valbetor.tiny.util.ResUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** LocalStorage's global/local split and Tiny.init's wipe of cached resources on a version change. */
@RunWith(RobolectricTestRunner.class)
public class CoreStorageTest {
    private Application app;

    @Before
    public void setUp() {
        // These flags are static and shared by every test in the run, so they are set before any
        // Tiny is constructed.
        Tiny.checkAuth = true;
        Tiny.pass = true;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Long values are written asynchronously. This polls up to 200 times at 10 ms, about two
     * seconds, and then fails with the file's path.
     */
    private static void waitFor(File file) throws InterruptedException {
        for (int i = 0; i < 200 && !file.exists(); i++) Thread.sleep(10);
        assertTrue(file.getPath(), file.exists());
    }

    @Test
    public void localValuesAreWipedAtStartGlobalOnesStay() throws Exception {
        LocalStorage storage = LocalStorage.getInstance();
        StringBuilder big = new StringBuilder();
        // 200 characters is above the 128-character limit, so both big values take the file path.
        for (int i = 0; i < 200; i++) big.append('x');
        storage.saveString("user", "global", true);
        storage.saveString("user", "local", false);
        storage.saveString("big", big.toString(), true);
        storage.saveString("bigLocal", big.toString(), false);
        assertEquals("global", storage.loadString("user", true));
        assertEquals("local", storage.loadString("user", false));
        // values over 128 characters go to files instead of preferences
        waitFor(new File(app.getFilesDir(), "file/" + "big".hashCode()));
        waitFor(new File(app.getFilesDir(), "cache/" + "bigLocal".hashCode()));
        // The preferences hold no entry keyed by that hash, so the value lives only in the file.
        assertFalse(storage.getBase().contains(String.valueOf("big".hashCode())));

        storage.init(app); // as each app start does
        // init drops the short local value and the file-backed one alike.
        assertNull(storage.loadString("user", false));
        assertNull(storage.loadString("bigLocal", false));
        assertEquals("global", storage.loadString("user", true));
        assertEquals(big.toString(), storage.loadString("big", true));

        // removeString with the global flag clears the global entry.
        storage.removeString("user", true);
        assertNull(storage.loadString("user", true));
    }

    /**
     * Writes a small page into the tml folder of the internal resource dir, so a wipe shows up as
     * the file being gone.
     */
    private File cachedPage() throws Exception {
        File page = new File(ResUtils.getInternalDir(app), "tml/old.tml");
        page.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(page);
        out.write("<tml/>".getBytes());
        out.close();
        return page;
    }

    @Test
    public void cachedResourcesAreWipedWhenTheVersionChanges() throws Exception {
        SharedPreferences prefs = LocalStorage.getInstance().getBase();
        File page = cachedPage();
        // Constructing Tiny runs the version check. With nothing stored, it wipes the page and
        // stores the current code 1 and name "1.0".
        new Tiny(app, null, null); // first run: no stored version
        assertFalse(page.exists());
        assertEquals(1, prefs.getInt("app_version_code_tiny", -1));
        assertEquals("1.0", prefs.getString("app_version_name_tiny", null));

        page = cachedPage();
        // The stored pair now matches, so the page written just before survives.
        new Tiny(app, null, null); // same version
        assertTrue(page.exists());

        // Only the stored name differs from the current one, and that alone is enough to wipe.
        prefs.edit().putString("app_version_name_tiny", "0.9").commit();
        new Tiny(app, null, null); // same code, other name
        assertFalse(page.exists());

        page = cachedPage();
        // Stored code 0 is below the current 1.
        prefs.edit().putInt("app_version_code_tiny", 0).commit();
        new Tiny(app, null, null); // code went up
        assertFalse(page.exists());
    }
}
