/*
 * Robolectric tests of MainActivity. With CAMERA granted, the camera previews after setup and is
 * released on pause. The history button shows only when the store holds rows, and it opens
 * LoginHistory. Without the permission, the activity asks for CAMERA and creates no scanner. Other
 * tests cover the asset font put in place of SERIF, and a scanner that decodes one frame and then
 * ignores frames until its view is tapped.
 */
package com.raltevio.infotheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltevio.infotheme.lib.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheCameraAndShowsHistoryOnlyWithStoredTokens() {
        // The database is new and empty here, so the history button is hidden.
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        assertTrue(shadowOf(Host.camera(activity)).isPreviewing());
        assertEquals(View.GONE, activity.findViewById(R.id.history_btn).getVisibility());
        controller.pause();
        // Pausing releases the scanner's camera, which leaves its field null.
        assertNull(Host.camera(activity));

        // The row is stored before a new activity starts, so that activity sees a non-empty store.
        new DbHelper(activity).insert("https://a.example", "t");
        activity = Host.start().get();
        View history = activity.findViewById(R.id.history_btn);
        assertEquals(View.VISIBLE, history.getVisibility());
        history.performClick();
        Host.started(activity, LoginHistory.class);
    }

    @Test
    public void asksForTheCameraWithoutPermission() {
        // No permission is granted here, so the activity requests CAMERA and leaves mCodeScanner
        // null.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.mCodeScanner);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
    }

    @Test
    public void screensShowTheAppFont() {
        MainActivity activity = Host.start().get();
        ShadowTypeface serif = Shadow.extract(Typeface.SERIF);
        // The shadow records the asset path the font was loaded from, which shows that SERIF now
        // holds the app's font.
        assertTrue(serif.getFontDescription().getFamilyName().endsWith("fonts/NunitoSans.ttf"));
        // The button is a ViewGroup whose first child is the label checked for the font.
        TextView word = (TextView) ((ViewGroup) activity.findViewById(R.id.history_btn)).getChildAt(0);
        assertEquals(Typeface.SERIF, word.getTypeface());
    }

    @Test
    public void decodesOneFrameThenWaitsForATap() throws Exception {
        MainActivity activity = Host.start().get();
        Host.scan(activity, "hello");
        // "hello" is not the expected JSON, so the app reports an invalid QR code.
        assertTrue(Host.snackbar(activity).startsWith("This is an Invalid QR Code"));

        String loggedIn = "{\"site_url\":\"https://a.example\",\"user_loggedin\":\"yes\",\"user_act\":\"t\",\"generation_id\":\"1\"}";
        Host.scan(activity, loggedIn);
        // After the first decode the preview stopped, so this frame is not decoded and nothing
        // starts.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // Tapping the scanner view starts the preview again, so the next frame is decoded.
        activity.scannerView.performClick();
        Host.scan(activity, loggedIn);
        assertNotNull(shadowOf(activity).peekNextStartedActivity());
        // Decoding a frame stops the preview again.
        assertFalse(shadowOf(Host.camera(activity)).isPreviewing());
    }
}
