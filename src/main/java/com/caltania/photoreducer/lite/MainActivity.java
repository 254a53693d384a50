/*
 * Lets the user pick an image, or receive one shared from another app, shows its byte size, and
 * writes a JPEG copy to a folder on external storage that is smaller than a size the user types in
 * KB or MB. The compress button turns the entry into bytes and starts CompressTask. That task
 * writes the bitmap at quality 100, then rewrites it one quality step lower each time until the
 * file fits or a floor is reached. On a first failure, showResult decodes a downsampled bitmap
 * from sourceUri and runs one more task with a lower floor. Fields such as bitmap, outputPath,
 * photoUri, firstAttempt and compressing carry state between the picker result, the task and the
 * preview and share buttons. SharedPreferences keep the unit choice and a counter that decides
 * when to show the rate prompt.
 */
package com.caltania.photoreducer.lite;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {

    /**
     * Byte size of the selected image, from counting its content stream or from File.length().
     * Compression only starts when targetSize is below it.
     */
    long originalSize = 0L;
    /**
     * Target in bytes after unit conversion, for example 200 entered in KB gives 204800.
     */
    double targetSize;
    /**
     * The number exactly as typed, kept so the failure message can repeat it with its unit.
     */
    double enteredSize;
    /**
     * True from onPreExecute until showResult finishes a final success or failure. onBackPressed
     * refuses to leave while it is set.
     */
    Boolean compressing = false;
    Button choosePicButton, compressButton;
    ImageButton previewButton, shareButton;
    LinearLayout imageLayout;
    TextView originalSizeText, compressedSizeText;
    private TextView reduceToLabel;
    EditText sizeInput;
    private Spinner unitSpinner;
    ProgressBar progressBar;
    private ContentResolver contentResolver;
    private InterstitialAd interstitialAd;
    String[] unitNames = new String[] {"KB", "MB"};
    /**
     * The image that saveJpeg encodes: a full decode when a photo is selected, replaced by a
     * downsampled decode before the retry.
     */
    Bitmap bitmap = null;
    /**
     * Set by the unit spinner: true multiplies the entry by 1024, false by 1024 * 1024.
     */
    Boolean useKb = true;
    /**
     * fileName first holds the DATA path, then just the base name without extension. outputPath is
     * the JPEG currently being written under outputFolder.
     */
    private String fileName, outputPath, outputFolder;
    /**
     * Becomes true once onImageSelected runs, and false when the picker is cancelled; the compress
     * button opens the picker while it is false.
     */
    Boolean hasPhoto = false;
    Boolean pending = false;
    /**
     * Starts as the picked image's Uri. After a successful compression the media scanner callback
     * replaces it with the Uri of the result, which preview and share then open.
     */
    private Uri photoUri = null;
    /**
     * Always the picked source Uri, so the retry decodes the original and not a result.
     */
    private Uri sourceUri = null;
    private static String PREFS_NAME = "Com.Caltania.Photoreducer.Lite";
    /**
     * Byte count of the most recently read content stream.
     */
    private int contentSize;
    /**
     * True for each new selection and cleared before the single retry. It picks the quality floor:
     * 16 on the first try, 8 on the retry.
     */
    Boolean firstAttempt = true;

    /**
     * Runs compressImage off the UI thread and showResult on it. The Boolean result is true only
     * when a non-empty file below the target was written.
     */
    private class CompressTask extends AsyncTask<Void, Void, Boolean> {
        long compressedSize = 0L;
        /**
         * Quality floor for the search loop. The initial 45 is always replaced in compressImage
         * before use.
         */
        int quality = 45;

        @Override
        protected Boolean doInBackground(Void... params) {
            return compressImage(params);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work: clears the old preview and result,
            // disables the controls and hides the keyboard. Any error from hiding the keyboard is
            // only logged.
            previewButton.setImageBitmap(null);
            shareButton.setVisibility(View.INVISIBLE);
            compressedSizeText.setVisibility(View.INVISIBLE);
            compressButton.setTextColor(Color.RED);
            setBusy(true);
            compressing = true;
            try {
                if (MainActivity.this.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            compressButton.setText(R.string.waitonly);
            super.onPreExecute();
        }

        /**
         * Creates the folder if needed, sets the floor, picks an unused file name, writes quality
         * 100 as a starting point, then lowers quality until the file is small enough.
         */
        protected Boolean compressImage(Void... params) {
            ensureOutputFolder();
            if (firstAttempt) {
                quality = 16;
            } else {
                quality = 8;
            }
            // If the name is taken, a millisecond timestamp suffix is added so an earlier result
            // is not overwritten, for example IMG_1.jpg becomes IMG_1_<millis>.jpg.
            outputPath = outputFolder + File.separator + fileName + ".jpg";
            if (new File(outputPath).exists()) {
                outputPath = outputFolder + File.separator + fileName + "_" + System.currentTimeMillis() + ".jpg";
            }
            try {
                try {
                    FileOutputStream out = new FileOutputStream(outputPath);
                    try {
                        // The first write at quality 100 gives the loop its starting size. If it
                        // fails, the file may be missing or empty, and the zero-length check below
                        // rejects it.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            // The body runs once; every path through it returns.
            do {
                Boolean fits = false;
                int counter = 100;
                Boolean searching = true;
                // When the original is at least one byte under the target, the written file is
                // accepted without the size search.
                if (originalSize + 1 <= targetSize) {
                    fits = true;
                    searching = false;
                }
                if (searching) {
                    while (searching) {
                        File file = new File(outputPath);
                        // One byte is added before the comparison, so the file must be strictly
                        // smaller than the target. With a target of 204800, a 204799-byte file
                        // fits, but a 204800-byte file does not.
                        int newSize = (int) Math.ceil(file.length()) + 1;
                        if (newSize <= targetSize) {
                            searching = false;
                            fits = true;
                        } else {
                            fits = false;
                            // The oversized file is removed before saveJpeg writes the same path
                            // again.
                            file.delete();
                            // Reaching the floor always ends as a failure. fits stays false, so
                            // the file is deleted below and the task returns false.
                            if (counter > quality) {
                                // counter starts at 100 and drops by one each pass. With floor 16
                                // the file is rewritten at 99, 98 … 16, at most 84 writes, and
                                // then written once more at 16 before the break.
                                counter -= 1;
                                saveJpeg(outputPath, counter);
                            } else {
                                saveJpeg(outputPath, quality);
                                break;
                            }
                        }
                    }
                }

                File file = new File(outputPath);
                compressedSize = file.length();
                // A zero length catches a failed write even when the size test passed.
                if (!fits || compressedSize == 0) {
                    file.delete();
                    return false;
                } else {
                    // Registers the new JPEG with the media store. The callback arrives later and
                    // stores the file's content Uri in photoUri for the preview and share buttons.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    photoUri = uri;
                                }
                            });
                    return true;
                }
            } while (false);

        }

        /**
         * Runs on the UI thread. On success it shows the new size and a preview decoded from
         * outputPath. On a first failure it starts a retry and leaves the controls busy. On a
         * second failure it reports the size that could not be reached.
         */
        protected void showResult(final Boolean result) {
            compressButton.setTextColor(Color.parseColor("#004488"));
            if (result) {
                compressButton.setText(R.string.done);
                // Two decimal places in each unit, for example 153600 bytes shows as 150.00 KB or
                // 0.15 MB.
                String kbString = String.format("%.2f", compressedSize / 1024f);
                String mbString = String.format("%.2f", compressedSize / (1024f * 1024f));
                shareButton.setVisibility(View.VISIBLE);
                compressedSizeText.setText("Compressed File Size: " + kbString + " KB" + " or " + mbString + " MB");
                compressedSizeText.setVisibility(View.VISIBLE);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    FileInputStream is = new FileInputStream(new File(outputPath));
                    Bitmap reduced = BitmapFactory.decodeStream(is, null, options);
                    is.close();
                    previewButton.setImageBitmap(reduced);
                    previewButton.setClickable(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                compressing = false;
                // The done label stays for 1000 ms, then the button text returns and the controls
                // are enabled again.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        compressButton.setText(R.string.compress);
                        setBusy(false);
                    }
                }, 1000);
            } else {
                if (firstAttempt) {
                    firstAttempt = false;
                    // The retry encodes a bitmap capped near 1000 pixels per side, decoded from
                    // the source, and uses the lower floor 8.
                    bitmap = decodeSampledBitmap(sourceUri);
                    new CompressTask().execute();
                } else {
                    previewButton.setClickable(false);
                    if (useKb) {
                        compressedSizeText.setVisibility(View.VISIBLE);
                        // Repeats the entered number, not the byte target, with the unit selected
                        // now.
                        compressedSizeText.setText(getResources().getString(R.string.cantcompress) + " " + enteredSize + " KB");
                    } else {
                        compressedSizeText.setVisibility(View.VISIBLE);
                        compressedSizeText.setText(getResources().getString(R.string.cantcompress) + " " + enteredSize + " MB");
                    }
                    compressing = false;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            compressButton.setText(R.string.compress);
                            setBusy(false);
                        }
                    }, 1000);
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            showResult(result);
        }
    }

    /**
     * Starts a new selection: resets the retry flag, shows the size input, measures the source,
     * decodes it for the preview and derives the output base name.
     */
    private void onImageSelected(Uri uri) {
        firstAttempt = true;
        sourceUri = uri;
        sizeInput.setVisibility(View.VISIBLE);
        compressButton.setVisibility(View.VISIBLE);
        reduceToLabel.setVisibility(View.VISIBLE);
        unitSpinner.setVisibility(View.VISIBLE);
        sizeInput.clearFocus();

        // Focus and the soft keyboard are requested 500 ms later through a Handler; any failure is
        // only logged.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    sizeInput.requestFocus();
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(sizeInput, InputMethodManager.SHOW_IMPLICIT);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);

        pending = false;
        hasPhoto = true;
        imageLayout.setVisibility(View.VISIBLE);
        originalSizeText.setVisibility(View.VISIBLE);
        compressedSizeText.setVisibility(View.INVISIBLE);

        previewButton.setClickable(true);

        // The DATA column gives a filesystem path, used as the decode fallback and for the name
        // below.
        String[] pathProjection = {MediaStore.Images.Media.DATA};
        String realPath = null;
        Cursor pathCursor = getContentResolver().query(uri, pathProjection, null, null, null);
        if (pathCursor != null) {
            try {
                int column = pathCursor.getColumnIndex(pathProjection[0]);
                // If the cursor is empty or has no DATA column, realPath stays null and fileName
                // keeps its earlier value.
                if (pathCursor.moveToFirst() && column >= 0) {
                    realPath = pathCursor.getString(column);
                    fileName = realPath;
                }
            } finally {
                pathCursor.close();
            }
        }

        String scheme = uri.getScheme();
        System.out.println("Scheme type " + scheme);
        // Only content and file schemes update originalSize. For any other scheme it keeps the
        // previous photo's value.
        if (scheme.equals("content")) {
            try {
                // The stream is read to its end to count the file's bytes. If opening fails,
                // contentSize keeps the value from the previous photo.
                InputStream sizeStream = getApplicationContext().getContentResolver().openInputStream(uri);
                try {
                    int counted = 0;
                    byte[] buffer = new byte[8192];
                    // The bytes are counted, not kept; the buffer is reused on each read.
                    for (int read; (read = sizeStream.read(buffer)) != -1; ) {
                        counted += read;
                    }
                    contentSize = counted;
                } finally {
                    sizeStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            originalSize = contentSize;
            System.out.println("File size in bytes" + contentSize);
            try {
                String kbString = String.format("%.2f", contentSize / 1024f);
                String mbString = String.format("%.2f", contentSize / (1024f * 1024f));
                originalSizeText.setText("File Size: " + kbString + " KB" + " or " + mbString + " MB");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (scheme.equals("file")) {
            String filePath = uri.getPath();
            File file = null;
            try {
                file = new File(filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For a file Uri the size comes straight from File.length() on the Uri's path.
            System.out.println("File size in bytes" + file.length());
            originalSize = file.length();
            try {
                String kbString = String.format("%.2f", originalSize / 1024f);
                String mbString = String.format("%.2f", originalSize / (1024f * 1024f));
                originalSizeText.setText("File Size: " + kbString + " KB" + " or " + mbString + " MB");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Callers set photoUri to the picked Uri before calling, so this decodes the selected
            // image at full size. If that throws, the DATA path is decoded as a fallback.
            InputStream photoStream = MainActivity.this.getContentResolver().openInputStream(photoUri);
            bitmap = BitmapFactory.decodeStream(photoStream);
            photoStream.close();
            previewButton.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = BitmapFactory.decodeFile(realPath);
            previewButton.setImageBitmap(bitmap);
        }
        try {
            // Strips the directory and extension, so /DCIM/IMG_1.jpg becomes IMG_1. If the name
            // has no dot, substring throws, the error is logged and fileName is left unchanged.
            int lastSlashIndex = fileName.lastIndexOf("/");
            String nameString = fileName.substring(lastSlashIndex + 1);
            int lastDotIdx = nameString.lastIndexOf(".");
            nameString = nameString.substring(0, lastDotIdx);
            fileName = nameString;
        } catch (Exception e) {
            e.printStackTrace();
        }
    } //End of onImageSelected

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setBusy(final boolean busy) {
        choosePicButton.setClickable(!busy);
        compressButton.setClickable(!busy);
        shareButton.setClickable(!busy);
        previewButton.setClickable(!busy);
        sizeInput.setEnabled(!busy);
        unitSpinner.setEnabled(!busy);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Retrieve the system's default "short" animation time.
            int mShortAnimationDuration = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade so a fade-in can be seen. The end listener sets it
            // again so a bar faded to zero alpha ends up INVISIBLE.
            progressBar.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
            progressBar.animate().setDuration(mShortAnimationDuration)
                    .alpha(busy ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressBar.setVisibility(busy ? View.VISIBLE
                                    : View.INVISIBLE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressBar.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Reads the bounds first, so the full image is never decoded just to learn its size. Bounds
     * and pixels both come from uri, the picked source, as photoUri may by now name a result.
     * Returns null on any failure.
     */
    Bitmap decodeSampledBitmap(Uri uri) {
        Bitmap mybitmap = null;
        try {
            int inSampleSize = 1;
            InputStream inputStream = contentResolver.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            int maxDimension = 1000;
            if (options.outHeight > maxDimension || options.outWidth > maxDimension) {
                // Picks the power of two nearest to the largest side divided by 1000. A 4000x3000
                // image gives log(0.25)/log(0.5) = 2, so a sample size of 4 and about 1000x750
                // pixels; a 1500-pixel side gives round(0.585) = 1, so 2.
                inSampleSize = (int) Math.pow(2, Math.round(Math.log(maxDimension / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
            }
            // A new Options object clears inJustDecodeBounds. The stream is opened again because
            // the bounds pass used up the first one.
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            inputStream = contentResolver.openInputStream(uri);
            mybitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mybitmap;
    }

    /**
     * Overwrites path with bitmap as a JPEG at the given quality, from 0 to 100. Exceptions and
     * OutOfMemoryError are only logged, so callers learn of a failure only from the file's length.
     */
    public void saveJpeg(String path, int quality) {
        try {
            try {
                FileOutputStream out = new FileOutputStream(path);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

// Check for `permission` to `context`
    public boolean hasPermissions(Context context, String... permissions) {
        // Below API 23, or with a null context or array, this returns true without checking.
        // Otherwise it returns false at the first permission not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns 0 for KB or 1 for MB. It defaults to 0 when nothing is stored, and also on any
     * exception.
     */
    int getUnitPreference() {
        int unit = 0;
        try {
            SharedPreferences settings = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            unit = settings.getInt("getMbOrKb", 0);
        } catch (Exception e) {
        }
        return unit;
    }

    /**
     * commit() writes synchronously. Errors are swallowed, so the choice may not persist.
     */
    void saveUnitPreference(int value) {
        try {
            SharedPreferences settings = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("getMbOrKb", value);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * mkdirs also creates missing parent directories; its result is not checked.
     */
    void ensureOutputFolder() {
        try {
            File f = new File(outputFolder);
            if (!f.exists()) {
                f.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OK and never-ask both set rated to true, which stops the launch counter in onCreate. No
     * leaves it unset, so the prompt can appear again.
     */
    void showRateDialog() {
        final SharedPreferences settings = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.ratethisapp);

        builder.setNegativeButton(R.string.no, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.ok, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("rated", true);
                editor.commit();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.photoreducer.lite"));
                // Opens the app's store listing in whatever app handles ACTION_VIEW.
                startActivity(intent);
            }
        });

        builder.setNeutralButton(R.string.neverask, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("rated", true);
                editor.commit();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true only when interstitialAd.isLoaded() is true and show() has been called. The more-apps
     * menu item uses false to show a toast instead.
     */
    Boolean showInterstitial() {
        Boolean itWorked = false;
        // show() is only called once an ad has finished loading.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            itWorked = true;
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
        return itWorked;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        shareButton.setVisibility(View.INVISIBLE);
        try {
            // Request code 1 matches both picker launches. photoUri is set before onImageSelected
            // because that method decodes from photoUri.
            if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
                Uri imageUri = data.getData();
                photoUri = imageUri;
                onImageSelected(imageUri);
            } else {
                // A cancelled or empty pick clears the selection, so the compress button reopens
                // the picker.
                previewButton.setClickable(false);
                previewButton.setImageBitmap(null);
                originalSizeText.setText("File Size");
                compressedSizeText.setText("Compressed File Size");
                compressedSizeText.setVisibility(View.INVISIBLE);
                originalSizeText.setVisibility(View.GONE);
                bitmap = null;
                photoUri = null;
                hasPhoto = false;
                fileName = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            previewButton.setClickable(false);
            previewButton.setImageBitmap(null);
            originalSizeText.setText("File Size");
            compressedSizeText.setText("Compressed File Size");
            compressedSizeText.setVisibility(View.INVISIBLE);
            originalSizeText.setVisibility(View.GONE);
            bitmap = null;
            photoUri = null;
            hasPhoto = false;
            fileName = "";
            Toast.makeText(MainActivity.this, "Please try again " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    } //End onActivityResult

    @Override
    public void onBackPressed() {
        // Leaving is blocked while a task is running.
        if (compressing) {
            Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Output folder on external storage, created by ensureOutputFolder once write permission
        // is known.
        outputFolder = Environment.getExternalStorageDirectory() + File.separator + "QReduceLite";

        setContentView(R.layout.activity_main);

        try {
            contentResolver = getContentResolver();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Loads one interstitial at startup. The listener below loads another each time one is
        // closed.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial1));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Log.i("Ads", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("Ads", "onAdFailedToLoad");
            }

            @Override
            public void onAdOpened() {
                Log.i("Ads", "onAdOpened");
            }

            @Override
            public void onAdClosed() {
                // Each onAdClosed() callback loads a fresh AdRequest.
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
                Log.i("Ads", "onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
                Log.i("Ads", "onAdLeftApplication");
            }
        });

        progressBar = findViewById(R.id.progressBar);
        previewButton = findViewById(R.id.imageView);
        shareButton = findViewById(R.id.imageButtonShare);
        imageLayout = findViewById(R.id.imageView_layout_linear);
        originalSizeText = findViewById(R.id.filesize_original);
        reduceToLabel = findViewById(R.id.reduceto);
        compressedSizeText = findViewById(R.id.filesize_compressed);

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens the current photoUri in an image viewer. That is the original until a
                // compression succeeds, then the compressed file once the scan callback has run.
                if (photoUri != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(photoUri, "image/*");
                    startActivity(intent);
                } else {
                    shareButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Shares photoUri together with the app's share text; nothing happens while it is
                // null.
                if (photoUri != null) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.sharethisapptext));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                    startActivity(Intent.createChooser(shareIntent, ""));
                }
            }
        });

        choosePicButton = findViewById(R.id.choose_pic);
        compressButton = findViewById(R.id.compress);
        sizeInput = findViewById(R.id.compress_size);

        choosePicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                shareButton.setVisibility(View.INVISIBLE);
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1 is the one onActivityResult accepts.
                startActivityForResult(pickIntent, 1);
            }
        });

        compressButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The input must be non-empty, parse as a double and, once converted to bytes, be
                // below originalSize before a task starts.
                if (hasPhoto) {
                    if (sizeInput.getText().length() != 0) {
                        try {
                            targetSize = Double.parseDouble(sizeInput.getText().toString());
                        } catch (NumberFormatException e) {
                            // A lone decimal point is not a number; it is refused as empty input.
                            Toast.makeText(getApplicationContext(), R.string.cantbeempty, Toast.LENGTH_LONG).show();
                            return;
                        }
                        enteredSize = targetSize;
                        if (useKb) {
                            // For example 0.5 in MB gives 524288 bytes.
                            targetSize = targetSize * 1024;
                        } else {
                            targetSize = targetSize * 1024 * 1024;
                        }
                        // Equal or larger targets are refused: with a 500000-byte original, 500 KB
                        // is 512000 bytes and only shows a toast.
                        if (targetSize < originalSize) {
                            new CompressTask().execute();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.valuenotlessthanoriginalsize, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.cantbeempty, Toast.LENGTH_LONG).show();
                    }
                } else {
                    shareButton.setVisibility(View.INVISIBLE);
                    Toast.makeText(MainActivity.this, R.string.photo_not_chosen, Toast.LENGTH_LONG).show();
                    Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickIntent, 1);
                }
            }

        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        unitSpinner = findViewById(R.id.spinner);
        useKb = true;
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is KB and position 1 is MB, matching unitNames. Each choice is saved
                // at once.
                if (position == 0) {
                    saveUnitPreference(0);
                    useKb = true;
                } else if (position == 1) {
                    saveUnitPreference(1);
                    useKb = false;
                }
            }
        });

        ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, unitNames);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);

        // A stored 0 or 1 restores the spinner position; any other value leaves the default.
        if (getUnitPreference() == 0) {
            unitSpinner.setSelection(0);
        } else if (getUnitPreference() == 1) {
            unitSpinner.setSelection(1);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Request code 24 is handled in onRequestPermissionsResult, which closes the activity
            // if permission is denied.
            if (!hasPermissions(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, 24);
            } else {
                try {
                    ensureOutputFolder();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            try {
                ensureOutputFolder();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SharedPreferences settings = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // While the app is not rated, the counter increases on each launch and the dialog shows
        // when the value read is a multiple of 3. A value of 10 is reset to 1, so within each
        // cycle of 1 to 10 the dialog appears at 3, 6 and 9.
        int alertcounter = settings.getInt("alertcounter", 1);
        Boolean rated = settings.getBoolean("rated", false);
        if (!rated) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("alertcounter", (alertcounter + 1));
            editor.commit();
            if (alertcounter % 3 == 0) {
                showRateDialog();
            } else {
                if (alertcounter == 10) {
                    editor.putInt("alertcounter", 1);
                    editor.commit();
                }
            }
        }

        // The input controls stay hidden until a photo is chosen. This comes before the share
        // handling below because onImageSelected shows them again.
        sizeInput.setVisibility(View.GONE);
        compressButton.setVisibility(View.GONE);
        reduceToLabel.setVisibility(View.GONE);
        unitSpinner.setVisibility(View.GONE);

        //This code is for if another app sends an image to this app.
        try {
            // An image shared with ACTION_SEND is handled like a picked one, with photoUri set
            // before onImageSelected.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    photoUri = imageUri;
                    onImageSelected(imageUri);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    } //End of onCreate

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_invite_friends) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.sharethisapptext));
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getResources().getText(R.string.invite)));

        } else if (id == R.id.action_rate) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.photoreducer.lite"));
            startActivity(intent);

        } else if (id == R.id.action_more_apps) {
            // If no interstitial is ready, a toast is shown instead.
            if (!showInterstitial()) {
                Toast.makeText(getApplicationContext(), R.string.noapps, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.action_caltania_apps) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
            startActivity(intent);

        } else if (id == R.id.action_about) {
            // The about text is shown in a scrolling view with email addresses turned into links.
            final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).create();
            LinearLayout linearLayout = new LinearLayout(getApplicationContext());
            linearLayout.setPadding(20, 20, 20, 20);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            TextView msg = new TextView(this);
            msg.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            msg.setText(R.string.aboutdetails);
            ScrollView scroller = new ScrollView(this);
            scroller.addView(msg);
            linearLayout.addView(scroller);
            dialog.setView(linearLayout);
            dialog.show();
        } else if (id == R.id.action_qreduce) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.ok, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.photoreducer"));
                    startActivity(intent);
                }
            });
            builder.setMessage(R.string.action_qreduce_text);
            AlertDialog alert = builder.create();
            alert.show();
        } else if (id == R.id.action_exit) {
            // The interstitial is shown only if one has loaded; the activity finishes either way.
            showInterstitial();
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 24:
                // Without write permission the activity closes; when it is granted, the output
                // folder is created.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        ensureOutputFolder();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    finish();
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
