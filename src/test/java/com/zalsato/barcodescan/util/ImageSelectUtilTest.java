/*
 * Tests ImageSelectUtil directly, started from a plain Activity or from a Fragment, with results
 * going to a recording listener, and also tests its static helpers. MainActivityTest also uses
 * image() and path() to make source pictures and compute the paths it should show.
 */
package com.zalsato.barcodescan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectUtilTest {

    /** A caller's fragment: hands its results to the util and keeps what comes back. */
    public static class Recorder extends Fragment implements ImageSelectUtil.onImageActionListener {
        ImageSelectUtil util;
        /**
         * Every text callback writes here, so a test reads a path, crop Uri or scan text from one
         * field.
         */
        String path;
        Bitmap bitmap;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            util.handleImageResult(requestCode, resultCode, data);
        }

        public void onPhotoTakenPath(String path) { this.path = path; }
        public void onImageSelected(String path) { this.path = path; }
        public void onImageCropped(Bitmap bitmap, String cropUrl) { this.bitmap = bitmap; this.path = cropUrl; }
        public void onQRScan(String result) { this.path = result; }
    }

    /** Writes a PNG of the given size to uri (a new media row when null), as a gallery or a camera would. */
    public static Uri image(Uri uri, int width, int height) throws Exception {
        // Each new row gets a display name from nanoTime, so repeated calls use different names.
        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "t" + System.nanoTime() + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // try-with-resources closes the stream so the PNG is complete before the Uri is returned.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    public static String path(Uri uri) {
        // Uses the util's own conversion, so expected paths match what the callbacks report.
        return ImageSelectUtil.getRealPathFromURI(RuntimeEnvironment.getApplication(), uri);
    }

    @Test
    public void cropOnlyGivesBitmapAndPathAtOnce() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Uri src = image(null, 5, 3);
        Recorder recorder = new Recorder();
        // Per the asserts, cropOnly reports at once: the bitmap has the source's 5 by 3 size, the
        // path is the source's, and no activity is started.
        new ImageSelectUtil(activity).cropOnly(src, image(null, 1, 1)).onActionResult(recorder);

        assertEquals(5, recorder.bitmap.getWidth());
        assertEquals(3, recorder.bitmap.getHeight());
        assertEquals(path(src), recorder.path);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pickFromFragmentReturnsToFragment() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Recorder fragment = new Recorder();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        // Built from the fragment, so the pick is started on its behalf and the result returns
        // through Recorder.onActivityResult.
        fragment.util = new ImageSelectUtil(fragment).select().onActionResult(fragment);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertNotEquals(20202, started.requestCode); // the fragment's index is added to it
        Uri picked = image(null, 2, 2);
        // Though delivered on the host activity, the result reaches the fragment, which forwards
        // it to util.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(path(picked), fragment.path);
    }

    @Test
    public void photoWithoutOutputUriStillGivesItsPath() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Recorder recorder = new Recorder();
        recorder.util = new ImageSelectUtil(activity).photoOnly().onActionResult(recorder);
        // photoOnly without photoUri still puts an output Uri on the capture intent.
        Uri out = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(out);
        image(out, 2, 2);
        // Called directly with the photo request code and null data, as a camera that saved to
        // EXTRA_OUTPUT answers.
        recorder.util.handleImageResult(20302, Activity.RESULT_OK, null);
        assertEquals(path(out), recorder.path);
    }

    @Test
    public void helpersForCallers() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertEquals((byte) 0xD8, ImageSelectUtil.bitmap2Bytes(bitmap)[1]);
        // Null and recycled bitmaps both give null instead of bytes.
        assertNull(ImageSelectUtil.bitmap2Bytes(null));
        bitmap.recycle();
        assertNull(ImageSelectUtil.bitmap2Bytes(bitmap));

        Uri uri = image(null, 1, 1);
        // Maps a file path back to its media row's content Uri; a path with no row gives null.
        assertEquals(uri, ImageSelectUtil.getImageContentUri(RuntimeEnvironment.getApplication(), new File(path(uri))));
        assertNull(ImageSelectUtil.getImageContentUri(RuntimeEnvironment.getApplication(), new File(path(uri) + "x")));
        // A file Uri yields its decoded path, space intact.
        assertEquals("/sdcard/a b.png", path(Uri.fromFile(new File("/sdcard/a b.png"))));
    }

    @Test
    public void noListenerStartsNothing() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With a null listener onActionResult returns null and starts no activity.
        assertNull(new ImageSelectUtil(activity).select().onActionResult(null));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
