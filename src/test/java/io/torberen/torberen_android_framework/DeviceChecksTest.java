/*
 * Checks Torberen's permission and hardware queries against Robolectric's shadow application and
 * package manager, with no stub servers or service. It reads the status before and after granting
 * permissions. It uses the activity's last recorded permission request to tell whether a request
 * method asked again.
 */
package io.torberen.torberen_android_framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Permission status and requests, and the device's microphone and camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Torberen torberen = Torberen.getInstance();

    @Test
    public void deniedPermissionsAreReportedAndRequestedGrantedOnesAreNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh test application has neither permission granted, so both checks start false.
        assertFalse(torberen.permissionStatus(app));
        assertFalse(torberen.videoPermissionStatus(app));
        torberen.askForPermissions(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // askForPermissions asks only for the microphone, using request code 2.
        assertEquals(2, request.requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        assertTrue(torberen.permissionStatus(app));
        assertTrue(torberen.videoPermissionStatus(app));
        torberen.askForPermissions(activity);
        torberen.askForCameraPermissions(activity);
        // The earlier request is still the last one recorded, so with both permissions granted
        // neither ask method made a new request.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void microphoneAndCameraFollowTheDevicesFeatures() {
        // The answers follow these features: the microphone feature is set to true and
        // "camera.any" to false.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.microphone", true);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.any", false);
        assertTrue(torberen.deviceHasMicrophone(app));
        assertFalse(torberen.deviceHasCamera(app));
    }
}
