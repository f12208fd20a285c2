/*
 * Builds a screen of five buttons, one per image mode, followed by a text view and an image view
 * that show results. Each click makes a new ImageSelectUtil set up for its mode. The click then
 * registers this activity as listener through onActionResult and keeps what it returns, so
 * onActivityResult can pass the later result back to it. Whichever listener callback fires writes
 * a path, text or bitmap to the result views.
 */
package com.zalsato.barcodescan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsato.barcodescan.util.ImageSelectUtil;

import java.util.function.Supplier;

/**
 * 启动页：每种模式一个按钮，结果显示在文本和图片里
 */
public class MainActivity extends Activity implements ImageSelectUtil.onImageActionListener {

    private LinearLayout layout;
    private TextView resultText;
    private ImageView resultImage;
    /**
     * Stays null until the first click and is replaced on every later click.
     */
    private ImageSelectUtil imageSelectUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The suppliers run only on click, so the two photo modes insert a fresh media row each
        // time they are pressed.
        addButton("Pick image", () -> new ImageSelectUtil(this).select());
        addButton("Take photo", () -> new ImageSelectUtil(this).photoOnly().photoUri(newImageUri()));
        addButton("Pick and crop", () -> new ImageSelectUtil(this).crop().fromCamera(false));
        addButton("Photo and crop", () -> new ImageSelectUtil(this).cropURI(newImageUri()).fromCamera(true));
        addButton("Scan QR", () -> new ImageSelectUtil(this).qrScan());
        resultText = new TextView(this);
        resultImage = new ImageView(this);
        layout.addView(resultText);
        layout.addView(resultImage);
        setContentView(layout);
    }

    private void addButton(String text, Supplier<ImageSelectUtil> mode) {
        Button button = new Button(this);
        button.setText(text);
        // onActionResult receives this activity as listener, and its return value is the object
        // onActivityResult forwards to.
        button.setOnClickListener(v -> imageSelectUtil = mode.get().onActionResult(this));
        layout.addView(button);
    }

    /**
     * 相机写入的新图片行，可解析为路径
     */
    private Uri newImageUri() {
        ContentValues values = new ContentValues();
        // The display name is photo_ plus the current time in milliseconds, e.g. photo_1000.jpg at
        // time 1000.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Returns the content Uri of the new row, handed to photoUri or cropURI as the place for
        // the camera's picture.
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null before any button is pressed, or when onActionResult returned null; results are
        // then ignored.
        if (imageSelectUtil != null) {
            imageSelectUtil.handleImageResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPhotoTakenPath(String path) {
        resultText.setText(path);
    }

    @Override
    public void onImageSelected(String path) {
        resultText.setText(path);
    }

    @Override
    public void onImageCropped(Bitmap bitmap, String cropUrl) {
        // The tests expect cropUrl here to equal the path of the source image.
        resultImage.setImageBitmap(bitmap);
        resultText.setText(cropUrl);
    }

    @Override
    public void onQRScan(String result) {
        resultText.setText(result);
    }
}
