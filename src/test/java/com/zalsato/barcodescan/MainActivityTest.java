/*
 * Drives MainActivity by pressing its buttons and checking the intent each one starts. Each test
 * then answers as the gallery, camera app or scanner through the shadow activity's receiveResult
 * and reads the result views. JUnit makes a new instance per test, so the fields give every test a
 * fresh activity.
 */
package com.zalsato.barcodescan;

import static com.zalsato.barcodescan.util.ImageSelectUtilTest.image;
import static com.zalsato.barcodescan.util.ImageSelectUtilTest.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalsato.barcodescan.util.ImageSelectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.manifest.IntentFilterData;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    /**
     * The first child of the content frame is the LinearLayout passed to setContentView.
     */
    private final ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    /**
     * Children 0 to 4 are the buttons, so the text view sits at index 5 and the image view at 6.
     */
    private final TextView text = (TextView) layout.getChildAt(5);
    private final ImageView image = (ImageView) layout.getChildAt(6);

    /** Presses the button, checks the intent that it started and returns it. */
    private Intent press(String label, String action, int requestCode) {
        // Only the first five children are buttons; casting index 5 or 6 to Button would fail.
        for (int i = 0; i < 5; i++) {
            if (label.contentEquals(((Button) layout.getChildAt(i)).getText())) {
                layout.getChildAt(i).performClick();
            }
        }
        // Takes the intent the click just started for a result; a label matching no button starts
        // nothing and leaves this null.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    private void answer(Intent request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    private String shownSize() {
        // setImageBitmap wraps the bitmap in a BitmapDrawable, so the cast holds once a crop
        // result is shown.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // E.g. "6x4" for a 6 by 4 bitmap.
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void launcherOpensWithAButtonPerMode() {
        IntentFilterData launcher = new AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null)
                .getActivityData(MainActivity.class.getName()).getIntentFilters().get(0);
        assertEquals(Arrays.asList(Intent.ACTION_MAIN), launcher.getActions());
        assertEquals(Arrays.asList(Intent.CATEGORY_LAUNCHER), launcher.getCategories());
        // Five buttons plus the text and image views.
        assertEquals(7, layout.getChildCount());
    }

    /** Presses the button and answers as the gallery: a new image of the given size. */
    private Uri pick(String label, int requestCode, int width, int height) throws Exception {
        Intent request = press(label, Intent.ACTION_PICK, requestCode);
        // A null Uri makes image() insert a new media row, as a gallery pick would return.
        Uri picked = image(null, width, height);
        answer(request, Activity.RESULT_OK, new Intent().setData(picked));
        return picked;
    }

    /** Presses the button and answers as the camera app: an image written to EXTRA_OUTPUT. */
    private Uri photo(String label, int requestCode, int width, int height) throws Exception {
        Intent request = press(label, MediaStore.ACTION_IMAGE_CAPTURE, requestCode);
        // Writes the photo to the EXTRA_OUTPUT Uri the request carries, then answers with null
        // data as a camera app that saved there does.
        Uri out = image(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT), width, height);
        answer(request, Activity.RESULT_OK, null);
        return out;
    }

    @Test
    public void pickImageShowsItsPath() throws Exception {
        assertEquals(path(pick("Pick image", 20202, 2, 2)), text.getText().toString());
    }

    @Test
    public void pickWithoutUriOrCancelShowsNothing() throws Exception {
        // An OK result without a data Uri and a cancelled result with one both leave the text view
        // at its initial empty text.
        answer(press("Pick image", Intent.ACTION_PICK, 20202), Activity.RESULT_OK, new Intent());
        answer(press("Pick image", Intent.ACTION_PICK, 20202), Activity.RESULT_CANCELED, new Intent().setData(image(null, 2, 2)));
        assertEquals("", text.getText().toString());
    }

    @Test
    public void takePhotoShowsItsPath() throws Exception {
        assertEquals(path(photo("Take photo", 20302, 3, 2)), text.getText().toString());
    }

    @Test
    public void pickAndCropShowsTheBitmap() throws Exception {
        assertEquals(path(pick("Pick and crop", 10101, 6, 4)), text.getText().toString());
        assertEquals("6x4", shownSize());
    }

    @Test
    public void photoAndCropShowsTheBitmap() throws Exception {
        assertEquals(path(photo("Photo and crop", 30303, 7, 5)), text.getText().toString());
        assertEquals("7x5", shownSize());
    }

    @Test
    public void scanQrShowsItsText() throws Exception {
        // The scan request names QRScanActivity explicitly, so its action is null.
        Intent request = press("Scan QR", null, 101);
        assertEquals(QRScanActivity.class.getName(), request.getComponent().getClassName());
        // Granting first means onCreate requests nothing and startCamera passes its permission
        // check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // setup() runs through onResume, but the camera stays closed until surfaceCreated supplies
        // a holder, which the loop below triggers.
        QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class, request).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView)
                ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // An NV21 preview frame: luminance 0 for black and 255 for white, then neutral colour.
        BitMatrix code = new QRCodeWriter().encode("zalsato 42", BarcodeFormat.QR_CODE, 640, 480);
        // NV21 layout: 640*480 = 307200 luminance bytes followed by 153600 chroma bytes, 460800 in
        // all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < 640 * 480; i++) {
            // Byte i is column i % 640 of row i / 640, e.g. i = 1281 is column 1 of row 2.
            frame[i] = (byte) (code.get(i % 640, i / 640) ? 0 : 255);
        }
        // The frame goes to onPreviewFrame within this call, which sets the result and finishes
        // the scanner.
        shadowOf(scanner.camera).invokePreviewCallback(frame);

        assertTrue(scanner.isFinishing());
        answer(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("zalsato 42", text.getText().toString());

        // An empty scan result is expected to show as "Invalid  QR", not as empty text.
        answer(press("Scan QR", null, 101), Activity.RESULT_OK, new Intent().putExtra(ImageSelectUtil.QR_SCAN_RES_K, ""));
        assertEquals("Invalid  QR", text.getText().toString());
    }
}
