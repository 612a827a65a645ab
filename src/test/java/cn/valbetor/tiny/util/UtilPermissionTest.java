/*
 * Checks PermissionUtil.requestPermission on both of its paths. An already granted permission runs
 * the granted action at once. An ungranted permission starts the library's PermissionActivity,
 * whose refusal result runs the denied action and finishes the activity. Each action collects the
 * permission list it receives, so the asserts compare string forms.
 */
package cn.valbetor.tiny.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.example.hellotiny.MainActivity;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.valbetor.tiny.net.NetTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runtime permission requests: granted ones go to the granted action, refused ones to the denied one. */
@RunWith(RobolectricTestRunner.class)
public class UtilPermissionTest {

    @Test
    public void grantedRunsAtOnceAndARefusedRequestIsDenied() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final List<String> granted = new ArrayList<>(), denied = new ArrayList<>();
        // Method references to addAll keep whatever list each action is given.
        Action<List<String>> onGranted = granted::addAll, onDenied = denied::addAll;

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // CAMERA is granted beforehand, so the granted action has already run when the call
        // returns, with no looper idling needed.
        PermissionUtil.requestPermission(activity, onGranted, onDenied, Manifest.permission.CAMERA);
        assertEquals("[android.permission.CAMERA]", granted.toString());

        // not granted yet: the system is asked, and the user refuses
        PermissionUtil.requestPermission(activity, onGranted, onDenied, Manifest.permission.RECORD_AUDIO);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        // The started intent is replayed into a real PermissionActivity so that its result
        // callback can be driven by hand.
        PermissionActivity system = Robolectric.buildActivity(PermissionActivity.class, asked).setup().get();
        // -1 is PackageManager.PERMISSION_DENIED, which models the user refusing the one requested
        // permission.
        system.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals("[android.permission.RECORD_AUDIO]", denied.toString());
        assertTrue(system.isFinishing());
    }
}
