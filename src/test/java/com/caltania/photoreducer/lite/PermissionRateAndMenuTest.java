/*
 * Drives MainActivity under Robolectric to check how it answers the storage permission result, on
 * which launches it shows its rate prompt, what each prompt answer does, and what each toolbar
 * menu item starts or shows. Every launch builds a fresh activity through its whole lifecycle and
 * then drains the main looper, so dialogs and posted work exist before anything is asserted. All
 * tests share one SharedPreferences file, and several write its counter or rated flag first to
 * steer the prompt. Started intents are read back from Robolectric's shadows instead of being
 * opened.
 */
package com.caltania.photoreducer.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PermissionRateAndMenuTest {

    /**
     * Expected data of the VIEW intent that both the prompt's positive button and the rate menu
     * item start, kept in one constant so both tests compare the same page.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.example.photoreducer.lite";

    /**
     * The tests steer the rate prompt by writing alertcounter and rated here, so the file name
     * must match exactly, case included, or the writes change nothing the activity reads.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Com.Caltania.Photoreducer.Lite", Context.MODE_PRIVATE);
    }

    /**
     * setup() runs create, start and resume; idling afterwards runs anything posted to the main
     * looper, such as a dialog shown after layout, so callers see the finished launch.
     */
    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs the toolbar action with this id on a fresh activity, with no flags, then idles so a
     * dialog, toast or started intent from the handler is in place before returning.
     */
    private static MainActivity launchWithMenuItem(int id) {
        MainActivity activity = launch();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void grantingStorageMakesTheFolderAndRefusingFinishes() {
        File folder = new File(Environment.getExternalStorageDirectory(), "QReduceLite");
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        MainActivity activity = launch();
        // The folder must be absent before the grant, so its presence afterwards proves the grant
        // handler made it.
        assertFalse(folder.exists());
        // Request code 24 and the single WRITE_EXTERNAL_STORAGE entry match the request StartTest
        // sees at launch; result codes pair with permissions by index.
        activity.onRequestPermissionsResult(24, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(folder.isDirectory());
        assertFalse(activity.isFinishing());

        // A second fresh activity takes the denial, since the first has already handled a grant.
        activity = launch();
        activity.onRequestPermissionsResult(24, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratePromptComesOnLaunchesThreeSixAndNineAndAgainAfterTen() {
        StringBuilder prompted = new StringBuilder();
        for (int launch = 1; launch <= 13; launch++) {
            // A prompt is detected by identity: if the latest dialog after a launch differs from
            // the one before it, that launch showed a new one. Preferences persist across the
            // thirteen launches, so the expected "3 6 9 13 " shows gaps of three until the ninth
            // launch and then a gap of four.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            launch();
            if (ShadowAlertDialog.getLatestAlertDialog() != before) {
                prompted.append(launch).append(' ');
            }
        }
        assertEquals("3 6 9 13 ", prompted.toString());
    }

    private static AlertDialog ratePrompt() {
        // Forcing the counter to 3 makes this launch show the prompt; checking the message guards
        // against taking some other dialog for it.
        settings().edit().putInt("alertcounter", 3).commit();
        MainActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ratethisapp), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /**
     * Idling after the click lets the button's listener and any dismissal finish before the caller
     * checks results.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratePromptAnswers() {
        AlertDialog dialog = ratePrompt();
        // Negative only closes the prompt; rated stays false, so the prompt can come back later.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(settings().getBoolean("rated", false));

        dialog = ratePrompt();
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(settings().getBoolean("rated", false));

        // Rated must be cleared again: the last check shows a launch with rated true shows no
        // prompt, so ratePrompt would otherwise fail its message check.
        settings().edit().putBoolean("rated", false).commit();
        dialog = ratePrompt();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings().getBoolean("rated", false));
        // The store intent is recorded on the application's shadow, not the activity's.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_PAGE, store.getDataString());

        // Counter 3 would prompt again, but with rated now true the latest dialog is still the one
        // just clicked, so no new prompt appeared.
        settings().edit().putInt("alertcounter", 3).commit();
        launch();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void inviteFriendsOffersTheShareText() {
        // The invite item starts a chooser titled with the invite string that wraps a plain-text
        // SEND carrying the share text.
        MainActivity activity = launchWithMenuItem(R.id.action_invite_friends);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.invite), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("text/plain", invite.getType());
        assertEquals(activity.getString(R.string.sharethisapptext), invite.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void rateAndDeveloperAppsOpenTheirStorePages() {
        MainActivity activity = launchWithMenuItem(R.id.action_rate);
        // The rate menu item opens the same page as the prompt's positive button.
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());

        activity = launchWithMenuItem(R.id.action_caltania_apps);
        Intent developer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, developer.getAction());
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", developer.getDataString());
    }

    @Test
    public void moreAppsWithoutALoadedAdShowsTheToast() {
        // Under this test the more-apps item only shows the noapps toast and leaves the activity
        // running.
        MainActivity activity = launchWithMenuItem(R.id.action_more_apps);
        assertEquals(activity.getString(R.string.noapps), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aboutShowsTheTextWithLinkedAddresses() {
        MainActivity activity = launchWithMenuItem(R.id.action_about);
        // The about dialog is the support-library AlertDialog, so it is fetched through
        // ShadowDialog; ShadowAlertDialog would not return it.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        // The text view sits three first-child levels under the custom container; this cast path
        // depends on the layout the dialog inflates.
        TextView text = (TextView) ((ViewGroup) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.aboutdetails), text.getText().toString());
        // The text's URL spans are collected in order; two mailto links prove the addresses in the
        // about text were made clickable.
        String[] links = new String[text.getUrls().length];
        for (int i = 0; i < links.length; i++) {
            links[i] = text.getUrls()[i].getURL();
        }
        assertArrayEquals(new String[] {"mailto:support@example.com", "mailto:info@example.com"}, links);
    }

    @Test
    public void fullVersionShowsItsTextAndOkOpensItsStorePage() {
        // The full-version item shows its own message; the positive button dismisses it and opens
        // the full app's store page.
        MainActivity activity = launchWithMenuItem(R.id.action_qreduce);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.action_qreduce_text), shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.photoreducer",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitFinishes() {
        // The exit item finishes the activity directly, with no dialog.
        assertTrue(launchWithMenuItem(R.id.action_exit).isFinishing());
    }
}
