/*
 * Shows the camera preview on a surface and tries to decode a QR code from each preview frame,
 * returning the first decoded text as a RESULT_OK intent extra and finishing. onResume,
 * surfaceCreated and the permission callback all call startCamera. It opens the camera only once
 * both the surface exists and camera permission is granted, whichever comes last. onPause releases
 * the camera, so each resume reopens it.
 */
package com.zalsato.barcodescan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;
import com.zalsato.barcodescan.util.ImageSelectUtil;

import java.io.IOException;

/**
 * 二维码扫描：预览相机画面，解码第一个二维码后把文本返回给 ImageSelectUtil
 */
public class QRScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceHolder holder;
    /**
     * Read when the camera opens; onPreviewFrame uses it to size the luminance source.
     */
    private Camera.Size previewSize;
    /**
     * Package-private so the test can inject preview frames through it.
     */
    Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which retries startCamera whatever
            // was granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // Clearing the callback first stops frames from arriving for a camera that is being
            // released.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        startCamera();
    }

    /**
     * 有权限且预览界面已创建时打开相机
     */
    private void startCamera() {
        // A non-null camera keeps repeated calls from opening it twice; a null holder means
        // surfaceCreated has not run yet, and it will call back here.
        if (camera != null || holder == null
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open();
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Keeps a later startCamera from binding to a destroyed surface.
        holder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // Only the luminance plane is read: the full preview width by height from offset 0,0,
            // unmirrored. A frame without a decodable code throws ReaderException and is dropped.
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
                    previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false)))).getText();
            setResult(RESULT_OK, new Intent().putExtra(ImageSelectUtil.QR_SCAN_RES_K, text));
            finish();
        } catch (ReaderException e) {
            //这一帧没有二维码，等下一帧
        }
    }
}
