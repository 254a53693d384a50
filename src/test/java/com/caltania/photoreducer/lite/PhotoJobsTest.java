/*
 * Exercises MainActivity's photo workflow under Robolectric: choosing or receiving a picture,
 * keeping the size unit, checking the target size, compressing into the output folder, then
 * opening, sharing and back handling. Pictures are generated here and served through the shadow
 * content resolver acting as a media store, so the activity reads them by uri as it would from a
 * gallery. AsyncTask work runs inline when started, but its result reaches the UI only when the
 * main looper idles, which is what lets the back test see a running job between click and idle.
 * Output files are checked directly in the folder on shadow external storage.
 */
package com.caltania.photoreducer.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

    /**
     * The same folder PermissionRateAndMenuTest expects a storage grant to create.
     */
    private final File outputFolder = new File(Environment.getExternalStorageDirectory(), "QReduceLite");

    @Before
    public void runTasksInPlace() {
        // The compression task runs as it is started; its result reaches the UI at the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Plays the media store: writes a picture made here as a JPEG and serves it under a content://
     * uri whose _data column is the file's path and whose stream gives its bytes.
     */
    private static Uri mediaUri(String name, int width, int height) throws IOException {
        // Seed 1 makes the noise, and so the JPEG's byte size, the same on every run, which keeps
        // the size thresholds in the compress tests stable.
        Random random = new Random(1);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Opaque pixel with red rising by column, green by row and a random blue byte; for
            // width 300 and height 200, i = 450 is column 150, row 1, so red is 150*255/300 = 127
            // and green 1*255/200 = 1. The noise keeps the JPEG from shrinking trivially.
            pixels[i] = 0xff000000 | (i % width * 255 / width) << 16 | (i / width * 255 / height) << 8 | random.nextInt(256);
        }
        // The name doubles as the uri's last segment, which is how sizeOf finds this file again.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Uri uri = Uri.parse("content://com.example.gallery/images/" + name);
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // Each open gets a fresh FileInputStream, so the activity can read the bytes more than
        // once; the checked exception is wrapped because the supplier cannot throw it.
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        // A one-row cursor: moveToFirst always succeeds, only _data resolves, at index 0, and
        // getString returns the file path whatever index is asked; close does nothing.
        resolver.setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1;
            }

            @Override
            public String getString(int column) {
                return file.getPath();
            }

            @Override
            public void close() {
            }
        });
        return uri;
    }

    private static long sizeOf(Uri uri) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment()).length();
    }

    /**
     * Expected size text: bytes over 1024 and over 1024 squared, two decimals each; for 10240
     * bytes that is "label: 10.00 KB or 0.01 MB", since 10240/1048576 is about 0.0098.
     */
    private static String sizeText(String label, long bytes) {
        return String.format("%s: %.2f KB or %.2f MB", label, bytes / 1024f, bytes / (1024f * 1024f));
    }

    /**
     * Clicks choose_pic, checks that a PICK was started for result with request code 1, and
     * answers it with RESULT_OK and the uri as data, as a gallery reply would.
     */
    private static MainActivity pick(Uri uri) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.choose_pic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return activity;
    }

    /**
     * Advancing the looper clock by a second delivers the inline task's posted result and any
     * delayed UI work before the caller checks.
     */
    private static void compress(MainActivity activity, String size) {
        ((EditText) activity.findViewById(R.id.compress_size)).setText(size);
        activity.findViewById(R.id.compress).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Bitmap preview(MainActivity activity) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageButton) activity.findViewById(R.id.imageView)).getDrawable();
        // Null when the button has no drawable, as after a cancelled pick.
        return drawable == null ? null : drawable.getBitmap();
    }

    private static void assertShowsPhoto(MainActivity activity, long size) {
        assertNotNull(preview(activity));
        assertEquals(sizeText("File Size", size), ((TextView) activity.findViewById(R.id.filesize_original)).getText().toString());
        // All compress controls, not just the preview, must be visible once a photo is loaded.
        for (int id : new int[] {R.id.imageView_layout_linear, R.id.compress_size, R.id.compress, R.id.reduceto, R.id.spinner}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void choosingAPhotoShowsItAndCancellingClearsIt() throws IOException {
        Uri uri = mediaUri("IMG_1.jpg", 300, 200);
        MainActivity activity = pick(uri);
        assertShowsPhoto(activity, sizeOf(uri));

        activity.findViewById(R.id.choose_pic).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick with null data clears the preview, hides the size, and leaves compress
        // with no photo, so it toasts photo_not_chosen.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(preview(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.filesize_original).getVisibility());
        activity.findViewById(R.id.compress).performClick();
        assertEquals(activity.getString(R.string.photo_not_chosen), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhotoSentByAnotherAppIsShown() throws IOException {
        Uri uri = mediaUri("IMG_2.jpg", 300, 200);
        // A SEND with the picture in EXTRA_STREAM, given at launch, shows it with no pick step.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        assertShowsPhoto(activity, sizeOf(uri));
    }

    @Test
    public void aPhotoFileOrAUriWithoutAPathColumnIsShown() throws IOException {
        Uri uri = mediaUri("IMG_8.jpg", 300, 200);
        // The file mediaUri just wrote, reached through a file uri that does not go through the
        // resolver's cursor.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_8.jpg");
        assertShowsPhoto(pick(Uri.fromFile(file)), file.length());

        // A provider that knows no _data column answers with a row without it; reading it throws.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return -1;
            }

            @Override
            public void close() {
            }
        });
        // Only the cursor is replaced; the stream registered by mediaUri stays, so the picture
        // still loads and its size still matches the file.
        assertShowsPhoto(pick(uri), file.length());
    }

    @Test
    public void theChosenUnitIsSavedAndRestored() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("MB", ((Spinner) next.findViewById(R.id.spinner)).getSelectedItem());

        ((Spinner) next.findViewById(R.id.spinner)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("KB", ((Spinner) Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.spinner)).getSelectedItem());
    }

    @Test
    public void compressRefusesAnEmptyOrTooLargeTargetAndAsksForAPhoto() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no photo, compress toasts and also opens the picker again with request code 1.
        activity.findViewById(R.id.compress).performClick();
        assertEquals(activity.getString(R.string.photo_not_chosen), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        activity = pick(mediaUri("IMG_3.jpg", 300, 200));
        compress(activity, "");
        assertEquals(activity.getString(R.string.cantbeempty), ShadowToast.getTextOfLatestToast());
        // A 100 target in the default unit is refused as not below the picture's own size.
        compress(activity, "100");
        assertEquals(activity.getString(R.string.valuenotlessthanoriginalsize), ShadowToast.getTextOfLatestToast());
        // A lone "." gets the same cantbeempty toast as empty input.
        compress(activity, ".");
        assertEquals(activity.getString(R.string.cantbeempty), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts left a file in the output folder.
        assertFalse(outputFolder.exists() && outputFolder.list().length > 0);
    }

    @Test
    public void compressWritesAFileBelowTheTargetAndThenATimestampedOne() throws IOException {
        MainActivity activity = pick(mediaUri("IMG_4.jpg", 300, 200));
        compress(activity, "20");

        File result = new File(outputFolder, "IMG_4.jpg");
        // The result keeps the source's name and lands strictly below the 20 KB target in bytes.
        assertTrue(result.length() > 0 && result.length() < 20 * 1024);
        assertEquals(sizeText("Compressed File Size", result.length()),
                ((TextView) activity.findViewById(R.id.filesize_compressed)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButtonShare).getVisibility());
        assertNotNull(preview(activity));

        // Compressing the same source again keeps the first file and adds one named with an
        // underscore and digits, matched by the pattern below; exactly one such file must exist.
        compress(activity, "10");
        String[] names = outputFolder.list((folder, name) -> name.matches("IMG_4_\\d+\\.jpg"));
        assertEquals(1, names.length);
        assertTrue(new File(outputFolder, names[0]).length() < 10 * 1024);
    }

    @Test
    public void aTargetTheFullPictureCantReachIsReachedAtReducedResolution() throws IOException {
        MainActivity activity = pick(mediaUri("BIG.jpg", 1600, 1200));
        // A 1600 by 1200 picture is asked for 15 KB; the check below expects the result at width
        // 800, half the source width.
        compress(activity, "15");

        File result = new File(outputFolder, "BIG.jpg");
        assertTrue(result.length() > 0 && result.length() < 15 * 1024);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the stored dimensions, without decoding pixels.
        bounds.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(result)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        assertEquals(800, bounds.outWidth);
    }

    @Test
    public void anUnreachableTargetShowsTheTypedSizeAndUnit() throws IOException {
        MainActivity activity = pick(mediaUri("IMG_5.jpg", 300, 200));
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // 0.001 MB cannot be reached, so the result text repeats the typed string and unit as
        // entered and no file is written.
        compress(activity, "0.001");

        assertEquals(activity.getString(R.string.cantcompress) + " 0.001 MB",
                ((TextView) activity.findViewById(R.id.filesize_compressed)).getText().toString());
        assertEquals(0, outputFolder.list().length);
    }

    @Test
    public void theResultOpensAndShares() throws IOException {
        Uri uri = mediaUri("IMG_6.jpg", 300, 200);
        MainActivity activity = pick(uri);
        compress(activity, "20");

        activity.findViewById(R.id.imageView).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        assertEquals("image/*", view.getType());

        // Share wraps a SEND carrying the same source uri and the share text in a chooser.
        activity.findViewById(R.id.imageButtonShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(activity.getString(R.string.sharethisapptext), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backIsRefusedWhileACompressionRuns() throws IOException {
        MainActivity activity = pick(mediaUri("IMG_7.jpg", 300, 200));
        ((EditText) activity.findViewById(R.id.compress_size)).setText("20");
        // No idle after the click: the task has run inline but its result is not yet delivered, so
        // the activity still counts as busy and back only toasts wait.
        activity.findViewById(R.id.compress).performClick();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.wait), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Idling delivers the result; after that back finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
