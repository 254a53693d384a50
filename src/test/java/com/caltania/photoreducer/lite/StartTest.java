/*
 * Checks what a first launch sets up: the toolbar as action bar with its seven menu items, photo
 * inputs hidden until a picture is chosen, the storage permission request, and the size unit
 * restored from preferences. A stored unit is written before launch, so the spinner's state proves
 * it was read back rather than defaulted.
 */
package com.caltania.photoreducer.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startSetsUpToolbarHidesInputsAsksPermissionAndRestoresUnit() {
        // Unit 1 stored before launch; the spinner should therefore come up on MB.
        RuntimeEnvironment.getApplication().getSharedPreferences("Com.Caltania.Photoreducer.Lite", Context.MODE_PRIVATE)
                .edit().putInt("getMbOrKb", 1).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertEquals(7, toolbar.getMenu().size());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_exit));
        // Compress controls stay hidden until a photo is loaded; only choose_pic is offered.
        for (int id : new int[] {R.id.compress_size, R.id.compress, R.id.reduceto, R.id.spinner}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.choose_pic).getVisibility());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Launch asks for WRITE_EXTERNAL_STORAGE under request code 24, the code
        // PermissionRateAndMenuTest answers with.
        assertEquals(24, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals("MB", spinner.getSelectedItem());
        // The counter was never written before this launch, and one launch leaves it at 2.
        assertEquals(2, activity.getSharedPreferences("Com.Caltania.Photoreducer.Lite", Context.MODE_PRIVATE)
                .getInt("alertcounter", 0));
    }
}
