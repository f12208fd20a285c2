/*
 * Launches a gallery pick, a camera capture or a QR scan screen from an Activity or a Fragment,
 * and passes each result to a listener. Callers chain flag setters such as select, crop, photoOnly
 * or qrScan, then call onActionResult. That call stores the listener, settles an output URI and
 * starts the screen for the first set flag, checked in the order select, QR scan, photo, crop. The
 * host must forward its onActivityResult to handleImageResult, which matches the request code and
 * calls the listener with a path, a decoded Bitmap or a scan string. cropURI is shared by both
 * halves: it is the camera's output target, and any URI returned in a result replaces it.
 */
package com.zalsato.barcodescan.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.zalsato.barcodescan.QRScanActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageSelectUtil {

    /**
     * Request codes tell handleImageResult which launch a result belongs to, so they must differ
     * from each other and from the host's own codes.
     */
    private static final int QR_SCAN_REQ = 101;
    public static final String QR_SCAN_RES_K = "qr_string_k";

    /**
     * PHOTO_CROP is used for camera capture when cropping, while PICK_PHOTO_THEN_CROP is used for
     * a gallery pick when cropping.
     */
    private static final int PHOTO_PICKER = 20202;
    private static final int PHOTO_TAKE = 20302;
    private static final int PHOTO_CROP = 30303;

    private static final int PICK_PHOTO_THEN_CROP = 10101;
    private static final int TAKE_PHOTO_THEN_CROP = 10102;

    private int outputX = 0;
    private int outputY = 0;
    /**
     * This is the application context for an Activity and fragment.getContext() for a Fragment; it
     * is read once in the constructor, so a Fragment must already be attached.
     */
    private Context mContext;
    /**
     * 存储裁剪的图片
     */
    private Uri cropURI = null;

    private boolean photoAction;  //单独拍照
    private boolean selectAction;  //单独选择图片
    private boolean cropAction;  //裁剪图片操作
    private boolean qrScanAction; //二维码扫描操作
    private boolean fromCamera;   //裁剪的图片是从哪里获取，比如相册或者拍照
    /**
     * When set, no screen is launched and the image at cropOnlyUri is decoded at once.
     */
    private boolean cropOnly;
    private Uri cropOnlyUri;

    private Fragment fragment;
    private Activity activity;

    /**
     * Set only in onActionResult, and handleImageResult calls it without a null check, so
     * onActionResult must run before any result arrives.
     */
    private onImageActionListener listener;

    private ImageSelectUtil() {

    }

    public ImageSelectUtil(Activity activity) {
        this.activity = activity;
        this.mContext = activity.getApplicationContext();
    }

    public ImageSelectUtil(Fragment fragment) {
        this.fragment = fragment;
        this.mContext = fragment.getContext();
        // The host Activity is kept as well, but launches go through the Fragment, so results
        // reach the Fragment's onActivityResult.
        this.activity = fragment.getActivity();
    }


    /**
     * A non-null data URI first overwrites cropURI, so a picked image is the one that gets
     * decoded. When the camera returns no data URI, cropURI keeps the output URI given in
     * takePhoto.
     */
    public void handleImageResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (data.getData() != null) {
                cropURI = data.getData();
            }
        }
        // A cancelled result or an unknown code matches no branch, so no callback runs.
        if (requestCode == PHOTO_TAKE && resultCode == Activity.RESULT_OK) {
            String path = getRealPathFromURI(cropURI);
            listener.onPhotoTakenPath(path);
            return;
        }
        if (requestCode == PHOTO_CROP && resultCode == Activity.RESULT_OK) {
            cropPhotosImageUri(cropURI);
            return;
        }
        //扫描二维码
        if (requestCode == QR_SCAN_REQ && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            String result = bundle.getString(QR_SCAN_RES_K);
            if (TextUtils.isEmpty(result)) {
                // A missing or empty scan string is replaced by fixed text, so onQRScan always
                // gets a non-empty string.
                result = "Invalid  QR";
            }
            //接受返回的结果
            listener.onQRScan(result);
            return;
        }
        //直接选择图片并裁剪
        if (requestCode == PICK_PHOTO_THEN_CROP && resultCode == Activity.RESULT_OK) {
            cropPhotosImageUri(cropURI);
            return;
        }
        //直接选择图片直接返回
        if (requestCode == PHOTO_PICKER && resultCode == Activity.RESULT_OK) {
            if (data.getData() == null) {
                return;
            }
            listener.onImageSelected(getRealPathFromURI(data.getData()));
            return;

        }
        if (requestCode == PHOTO_CROP && resultCode == Activity.RESULT_OK) {
            try {
                //调用ContentResolver读取URI里的内容
                //解析返回的图片信息，转换为Bitmap
                //获取URI对应的输入流
                InputStream inputStream = mContext.getContentResolver().openInputStream(cropURI);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (cropAction) {
                    listener.onImageCropped(bitmap, getRealPathFromURI(cropURI));
                }
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Returns null for a null or recycled bitmap, and also when compression throws. JPEG at
     * quality 100 keeps full detail but drops any alpha channel.
     */
    public static byte[] bitmap2Bytes(Bitmap bm) {
        if (null == bm || bm.isRecycled()) {
            return null;
        }
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            //压缩
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            Log.e("BitmapUtils", e.toString());
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * 读取URI对应的图片并回调裁剪结果
     */
    private void cropPhotosImageUri(Uri selectedImage) {
        try {
            //调用ContentResolver读取URI里的内容
            //解析返回的图片信息，转换为Bitmap
            //获取URI对应的输入流
            InputStream inputStream = mContext.getContentResolver().openInputStream(selectedImage);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (cropAction) {
                listener.onImageCropped(bitmap, getRealPathFromURI(selectedImage));
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 拍照
     */
    private void takePhoto(int cropCode) {
        try {
            //临时文件还没有URI时，新建一条图片记录作为输出地址
            if (cropURI == null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "tmp.png");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                cropURI = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            //启动拍照,并保存到临时文件
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropURI);
            if (fragment == null) {
                activity.startActivityForResult(intent, cropCode);
            } else {
                fragment.startActivityForResult(intent, cropCode);
            }
        } catch (ActivityNotFoundException anf) {
            // With no camera app installed, the launch fails silently here and no result will
            // arrive.
            anf.printStackTrace();
        }
    }


    String getRealPathFromURI(Uri contentUri) {
        return getRealPathFromURI(mContext, contentUri);
    }


    /**
     * Looks up the media row whose DATA column equals the file's absolute path. For a row with id
     * 42, it returns EXTERNAL_CONTENT_URI with "/42" appended. If there is no row, it inserts one
     * for a file that exists, or returns null.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * URIs whose text starts with "file" return their path without a query; others are resolved
     * through the DATA column of the first row, or give null when there is no such column or row.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        if ("file".equals(contentUri.toString().substring(0, 4))) return contentUri.getPath();
        Log.e("choose", contentUri.toString());
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
        // Calling loadInBackground directly runs the query on the calling thread.
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String result = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return result;
    }

    /**
     * The flag setters only ever set flags to true and never clear them, so a reused instance
     * keeps earlier choices.
     */
    public ImageSelectUtil select() {
        selectAction = true;
        return this;
    }

    public ImageSelectUtil crop() {
        cropAction = true;
        return this;
    }

    /**
     * Sets both crop mode and the URI the camera writes to.
     */
    public ImageSelectUtil cropURI(Uri cropUri) {
        cropAction = true;
        this.cropURI = cropUri;
        return this;
    }

    /**
     * 已有图片的URI时，直接用这个URI进行裁剪处理
     *
     * @param srcURI 源图片的URI
     * @param desURI 输出图片的URI
     * @return 当前对象
     */
    public ImageSelectUtil cropOnly(Uri srcURI, Uri desURI) {
        // The source is decoded right away in onActionResult. desURI is only stored as cropURI.
        this.cropAction = true;
        this.cropOnly = true;
        this.cropOnlyUri = srcURI;
        this.cropURI = desURI;
        return this;
    }


    public ImageSelectUtil crop(int outputX, int outputY) {
        cropAction = true;
        this.outputX = outputX;
        this.outputY = outputY;
        return this;
    }

    public ImageSelectUtil photoOnly() {
        photoAction = true;
        return this;
    }

    public ImageSelectUtil qrScan() {
        qrScanAction = true;
        return this;
    }

    /**
     * Gives the camera an explicit output URI, so the tmp.png fallback in onActionResult is
     * skipped.
     */
    public ImageSelectUtil photoUri(Uri outUri) {
        this.cropURI = outUri;
        return this;
    }

    public ImageSelectUtil fromCamera(boolean fromCamera) {
        this.fromCamera = fromCamera;
        return this;
    }

    /**
     * A null listener returns null and launches nothing.
     */
    public ImageSelectUtil onActionResult(onImageActionListener listener) {
        if (listener == null) {
            return null;
        }
        this.listener = listener;
        File tmpFile = new File(mContext.getExternalCacheDir(), "tmp.png");
        // Without an output URI, tmp.png in the external cache dir is used; getImageContentUri
        // returns null when that file does not exist yet, and takePhoto then makes a new media row.
        if (cropURI == null) {
            //临时文件的URI作为输出地址
            cropURI = ImageSelectUtil.getImageContentUri(mContext, tmpFile);
        }
        // Only the first set flag in this chain is acted on. For example, select().qrScan() opens
        // the gallery, not the scanner.
        if (selectAction) {
            //直接返回选择图片路径
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (fragment == null) {
                activity.startActivityForResult(intent, PHOTO_PICKER);
            } else {
                fragment.startActivityForResult(intent, PHOTO_PICKER);
            }
        } else if (qrScanAction) {
            Intent intent = new Intent(mContext, QRScanActivity.class);
            if (fragment == null) {
                activity.startActivityForResult(intent, QR_SCAN_REQ);
            } else {
                fragment.startActivityForResult(intent, QR_SCAN_REQ);
            }
        } else if (photoAction) {
            takePhoto(PHOTO_TAKE);
            return this;
        } else if (cropAction) {
            //已经有URI了不需要从相册获取，可以直接裁剪
            if (cropOnly) {
                // In crop-only mode, onImageCropped fires before onActionResult returns.
                cropPhotosImageUri(cropOnlyUri);
                return this;
            }
            // fromCamera decides whether a crop starts from a new capture or from a gallery pick.
            if (fromCamera) {
                takePhoto(PHOTO_CROP);
            } else {
                //选择图片
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (fragment == null) {
                    activity.startActivityForResult(intent, PICK_PHOTO_THEN_CROP);
                } else {
                    fragment.startActivityForResult(intent, PICK_PHOTO_THEN_CROP);
                }
            }
        }

        return this;
    }


    /**
     * Every callback is made from handleImageResult, except onImageCropped in crop-only mode,
     * which is called from onActionResult.
     */
    public interface onImageActionListener {

        /**
         * 拍照返回图片路径
         *
         * @param path 图片路径
         */
        void onPhotoTakenPath(String path);

        /**
         * 选择单张图片，返回此图片的路径
         *
         * @param path 图片路径
         */
        void onImageSelected(String path);

        /**
         * 裁剪成功
         *
         * @param bitmap 裁剪后的位图
         * @param cropUrl 图片路径
         */
        void onImageCropped(Bitmap bitmap, String cropUrl);

        /**
         * Receives the scanned string, or the fixed invalid text when the scan returned nothing.
         */
        void onQRScan(String result);
    }

}
