/*
 * Tests window.camera from a page. The page script asks for a shot, and the test checks the
 * CameraActivity request and builds CameraActivity from that intent. MediaRows is registered as
 * the MediaStore provider, the take-picture button is clicked, and the test polls for the result
 * intent. The returned path must name a non-empty file and equal the DATA of the row inserted into
 * MediaRows. The result then goes back to the page, whose callback saves the path under photo in
 * LocalStorage for the assertions; crop and scale options change what the page finally receives.
 */
package cn.valbetor.tiny;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import cn.valbetor.tiny.tml.TmlTestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** window.camera: the page opens CameraActivity, a shot is saved and its path reaches the script. */
@RunWith(RobolectricTestRunner.class)
public class CoreCameraTest {
    /**
     * Serves cam.tml from an in-memory map; built in start and closed in stop for each test.
     */
    private TmlTestApp app;

    @Before
    public void start() throws Exception {
        Map<String, String> files = new HashMap<>();
        files.put("/cam.tml", "<tml><body><label id=\"t\">Camera</label></body></tml>");
        app = new TmlTestApp(files);
        // FileProvider keeps the roots of the first test's app dirs; each test gets new ones
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is reached by reflection and cleared before the
        // test's first FileProvider lookup.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stop() throws Exception {
        app.close();
    }

    /** The device's media store: keeps the rows the app inserts. */
    public static class MediaRows extends ContentProvider {
        /**
         * Rows kept in insertion order; the tests read row 0 for the saved file's DATA path.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Returns uri with the 1-based row count appended, so the second insert gets .../2 and
            // each row has its own uri.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** The page asks window.camera with options; a shot is taken and handed back to the page. */
    private Activity shoot(String options, MediaRows media) throws Exception {
        return shoot(options, media, false);
    }

    /** With early, a file is already at the asked path and the button is clicked before the camera opens. */
    private Activity shoot(String options, MediaRows media, boolean early) throws Exception {
        // Loads the page, then grants camera and storage permissions so window.camera starts
        // CameraActivity directly.
        app.load("/cam.tml");
        Activity page = (Activity) app.tiny.getContext();
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The success callback stores p under photo in LocalStorage, which is where the tests read
        // what the page received.
        app.tiny.executeScript("window.camera(" + options + ", function(p){ window.saveValue('photo', p, 'false'); }, function(){})");
        TmlTestApp.idle();
        // The request must target CameraActivity, and its fileName must end in .jpg; filePath and
        // fileName together give where the shot is written.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getStringExtra("fileName").endsWith(".jpg"));

        // Registered before CameraActivity is built, so its MediaStore insert lands in media.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, started.intent);
        if (early) {
            // Writes the three bytes "old" at the target path and runs only create, start and
            // postCreate, so the camera is not yet open. The button is then clicked and must still
            // be clickable before the activity resumes.
            File old = new File(started.intent.getStringExtra("filePath"), started.intent.getStringExtra("fileName"));
            old.getParentFile().mkdirs();
            Files.write(old.toPath(), "old".getBytes());
            camera.create().start().postCreate(null);
            camera.get().findViewById(R.id.takepic_btn).performClick();
            assertTrue(camera.get().findViewById(R.id.takepic_btn).isClickable());
            camera.resume().visible();
        } else {
            camera.setup();
        }
        // In the early case this is the second click; otherwise it is the only one. Either way it
        // takes the shot.
        camera.get().findViewById(R.id.takepic_btn).performClick();
        Intent result = null;
        // The shot is saved asynchronously, so up to 100 idle rounds are tried; if none yields a
        // result, result stays null and reading imagePath fails.
        for (int i = 0; i < 100 && result == null; i++) {
            TmlTestApp.idle();
            result = shadowOf(camera.get()).getResultIntent();
        }
        String path = result.getStringExtra("imagePath");
        assertTrue(new File(path).length() > 0);
        // Row 0 is the only row this shot inserts, and its DATA must be the same path that was
        // handed back.
        assertEquals(path, media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));

        // Hands the result to the page activity as the system would, so the page's success
        // callback runs.
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, result);
        TmlTestApp.idle();
        return page;
    }

    @Test
    public void photoTakenInCameraActivityReachesThePage() throws Exception {
        MediaRows media = new MediaRows();
        shoot("{}", media);
        assertEquals("local://" + media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA),
                LocalStorage.getInstance().loadString("photo", false));
    }

    /** A click before the camera opens keeps the button usable; an older file at the path is replaced by the shot. */
    @Test
    public void anEarlyClickAndAnOldFileDoNotSpoilTheShot() throws Exception {
        MediaRows media = new MediaRows();
        shoot("{}", media, true);
        // Longer than the three bytes of the old file, so the shot replaced it.
        assertTrue(new File(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA)).length() > "old".length());
    }

    /** With crop the shot goes through the crop screen and the page gets the crop of the asked size. */
    @Test
    public void aCroppedShotReachesThePageAtTheAskedSize() throws Exception {
        // After the camera result, the page activity starts CropImageActivity, so the next
        // recorded request is the crop.
        Activity page = shoot("{crop: true, format: 'jpg', quality: 80, width: 40, height: 30}", new MediaRows());
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        ActivityController<CropImageActivity> crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup();
        ViewGroup root = (ViewGroup) ((ViewGroup) crop.get().findViewById(android.R.id.content)).getChildAt(0);
        // The second child of the crop screen's root is clicked to confirm the crop; this index
        // follows that screen's layout.
        root.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(crop.get()).getResultIntent());
        TmlTestApp.idle();
        String photo = LocalStorage.getInstance().loadString("photo", false);
        // The crop file is named crop, then digits, then .jpg, following format 'jpg'.
        assertTrue(photo, photo.matches("local://.*/crop\\d+\\.jpg"));
        Bitmap bitmap = BitmapFactory.decodeFile(photo.substring("local://".length()));
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
    }

    /** With scale the page gets the shot shrunk until its longer side is the asked size. */
    @Test
    public void aScaledShotFitsTheAskedSize() throws Exception {
        shoot("{scale: true, width: 400, height: 400, quality: 80}", new MediaRows());
        String photo = LocalStorage.getInstance().loadString("photo", false);
        Bitmap bitmap = BitmapFactory.decodeFile(photo.substring("local://".length()));
        // Only the longer side is checked, so the assertion holds whichever way the shot is
        // oriented.
        assertEquals(400, Math.max(bitmap.getWidth(), bitmap.getHeight()));
    }
}
