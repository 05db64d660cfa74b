/*
 * Shows a live camera preview with a clothing frame image laid over it, and turns a capture into a
 * composited picture for PreviewActivity. onResume opens the back camera through openCamera, which
 * applies settings and adds a CameraPreview to the container; onPause releases it and removes that
 * view. Flings on the frame image step the static position through FrameChoiceActivity.frames, and
 * loadFrame shows that frame from a local file or downloads it. State is shared through statics
 * here and in ScreenSize: the chosen frame, position and cameraFacing. When the camera is missing
 * or closed, capture and the Ok dialog go to GalleryImageActivity and finish this screen.
 */
package com.altelor.stylishclothphotoeditor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.image.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("ClickableViewAccessibility")
public class CamFrameActivity extends AppCompatActivity {

    /**
     * The open camera, or null when none is held; openCamera sets it, and releaseCamera and
     * switchCamera release it and set it back to null.
     */
    private Camera camera;

    private CameraPreview cameraPreview;
    private FrameLayout previewContainer;
    private LinearLayout captureButton, switchButton, galleryButton, framesButton;
    /**
     * Which camera is open; pictureCallback reads it to choose between mirroring and EXIF
     * rotation.
     */
    public static int cameraFacing;
    /**
     * The last captured photo, public and static, so it is still held after this activity
     * finishes.
     */
    public static Drawable lastDrawable;
    /**
     * Height in pixels of the preview container, copied from ScreenSize.previewSize in onCreate;
     * openCamera makes the width 4/3 of it.
     */
    private int previewSize;
    ImageView previewImage;
    private Camera.Parameters cameraParameters;

    private ImageView clothView;
    private Context context;
    /**
     * Each flag lets its edge hint toast show once; a fling the other way clears it, so the hint
     * can show again.
     */
    boolean swipedRight = false, swipedLeft = false;
    private ProgressDialog progressDialog = null;


    /**
     * Uses the largest supported preview size by area for the preview, and for the picture too
     * when the camera supports it as a picture size (else the camera keeps its own picture size).
     * For example, 1280x720 (921600) beats 640x480 (307200). On a tie the earlier entry wins
     * because the comparison is strict. The camera must already be open.
     */
    @SuppressWarnings("deprecation")
    private void applyCameraSettings(int Zoom) {
        // The parameters are read and changed as a whole, then written back with setParameters.
        cameraParameters = camera.getParameters();
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        Camera.Size mSize = sizes.get(0);
        for (int i = 1; i < sizes.size(); i++) {
            if ((sizes.get(i).height * sizes.get(i).width) > (mSize.width * mSize.height)) {
                mSize = sizes.get(i);
            }
        }

        cameraParameters.setPictureFormat(ImageFormat.JPEG);
        cameraParameters.setPreviewSize(mSize.width, mSize.height);
        // List.contains matches through Camera.Size equality on width and height, so the picture
        // size only changes when the exact preview dimensions are supported.
        if (cameraParameters.getSupportedPictureSizes().contains(mSize)) {
            cameraParameters.setPictureSize(mSize.width, mSize.height);
        }

        // openCamera passes zoomLevel, which the shown code leaves at 0.
        cameraParameters.setZoom(Zoom);
        camera.setParameters(cameraParameters);

    }

    @SuppressWarnings("deprecation")
    private boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private boolean hasFrontCamera(Context context) {
        // android.hardware.camera.front (such as onboard front facing webcams for photos and video chat)
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @SuppressWarnings("deprecation")
    private void openCamera(int whichCamera) {
        camera = openCameraSafely(whichCamera);
        // A busy or missing camera leaves the screen without a preview.
        if (camera == null) {
            return;
        }
        // Settings go in before the preview view is built.
        applyCameraSettings(zoomLevel);
        cameraPreview = new CameraPreview(this, camera);
        previewContainer = findViewById(R.id.camera_preview1);

        // The container is sized 4:3 landscape from the height; for example, previewSize 900 gives
        // 1200x900.
        int previewHeight = previewSize;
        float previewWidth = (float) previewSize * 4.0f / 3.0f;

        // RelativeLayout.LayoutParams is used, so the container's parent layout is taken to be a
        // RelativeLayout.
        previewContainer.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(previewWidth), previewHeight));
        // Index 0 puts the preview below the container's other children, so they are drawn over
        // it.
        previewContainer.addView(cameraPreview, 0);

    }

    @SuppressWarnings("deprecation")
    public static Camera openCameraSafely(int whichCamera) {
        try {
            return Camera.open(whichCamera);
        } catch (Exception e) {
            // Camera is not available, unlocked, or does not exist
            return null;
        }
    }

    private int zoomLevel = 0;
    /**
     * Index into FrameChoiceActivity.frames; it is static, so it is shared by every instance of
     * this activity.
     */
    private static int position;
    /**
     * Set at each capture and passed to rotateBitmapByExif.
     */
    private static String savedPath;


    private Runnable dismissRunnable = new Runnable() {
        public void run() {
            progressDialog.dismiss();
        }
    };

    /**
     * When doOnce is true, the file name and URL are copied from the frames list at position. When
     * it is false, position is ignored and the current ScreenSize frame is reused.
     */
    private void loadFrame(int position, boolean doOnce) {

        if (doOnce) {
            ScreenSize.frameName = FrameChoiceActivity.frames.get(position).getFrameName();
            ScreenSize.framePath = FrameChoiceActivity.frames.get(position).getFramePath();
        }

        // Frames are cached as framesDir/.folderName/frameName.
        File frameFile = new File(Global.framesDir + "/." + ScreenSize.folderName + "/", ScreenSize.frameName);
        if (frameFile.exists()) {

            // Integer division, so a 500-byte file gives 0 kilobytes and is fetched again as
            // incomplete, while 2048 bytes gives 2 and is shown from disk.
            long kilobytes = frameFile.length() / 1024;

            if (kilobytes == 0) {
                loadClothImage(clothView);
            } else {
                String LocalClothPath = Global.framesDir + "/." + ScreenSize.folderName + "/" + ScreenSize.frameName;
                ImageUtils.loadPreviewImage(context, ImageUtils.typeStatus, clothView, LocalClothPath);
            }

        } else {
            loadClothImage(clothView);
        }


    }

    private void loadClothImage(ImageView view) {
        try {

            // The stored frame path goes through Global.cipher.decrypt, is trimmed and is appended
            // to baseUrl and folderName to form the download URL.
            String path = new String(Global.cipher.decrypt(ScreenSize.framePath));
            String URL = Global.baseUrl + Global.folderName + path.trim();
            ImageUtils.loadPreviewImage(context, ImageUtils.typeStatus, view, URL);
            File cloth = new File(Global.framesDir + "/." + ScreenSize.folderName + "/" + ScreenSize.frameName);

            // The download writes to the same path loadFrame checks, so the next load of this
            // frame can come from disk.
            ImageUtils.downloadToFile(context, ScreenSize.frameName, cloth, URL);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("NonConstantResourceId")
    private void onSwitchClick(View view) {
        switchCamera();
    }

    @SuppressLint("NonConstantResourceId")
    private void onGalleryClick(View view) {
        openGallery();
    }

    @SuppressLint("NonConstantResourceId")
    private void onFramesClick(View view) {
        try {
            Intent i = new Intent(CamFrameActivity.this, FrameChoiceInsideActivity.class);
            // Request code 3 is the one onActivityResult handles.
            startActivityForResult(i, 3);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private Bitmap bitmap;


    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // convert byte array into bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Integer division; for example, a 4000-pixel picture width in a 1000-pixel container
            // decodes at 1/4 size, and 1920 over 1200 gives 1, meaning full size. BitmapFactory
            // treats values below 1 as 1.
            options.inSampleSize = camera.getParameters().getPictureSize().width / previewContainer.getMeasuredWidth();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
            String imageFileName = timeStamp + "_Image.png";
            // Nothing in this callback writes a file at savedPath, so rotateBitmapByExif reads
            // EXIF only if a file is already there.
            savedPath = Global.accountDir + "/" + imageFileName;

            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // front camera images are mirrored
                Matrix matrix = new Matrix();
                // preScale runs before the rotation: the image is flipped vertically, then turned
                // 270 degrees.
                matrix.postRotate(270);
                matrix.preScale(1f, -1f);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            } else {

                bitmap = rotateBitmapByExif(bitmap, savedPath);
            }


            // Set as the background of previewImage, so the photo is drawn under the cloth overlay
            // inside imageLayout.
            lastDrawable = new BitmapDrawable(getResources(), bitmap);
            previewImage.setBackground(lastDrawable);

            View v = findViewById(R.id.imageLayout);
            v.setDrawingCacheEnabled(true);
            // The composite of photo and frame is drawn from the layout and handed to
            // PreviewActivity through the ImageHolder singleton.
            ImageHolder.getInstance().setBitmap(captureViewBitmap(v));


            Intent ii = new Intent(CamFrameActivity.this, PreviewActivity.class);
            ii.putExtra("DG_CAM", "DGCAM");
            startActivity(ii);
            // Finishing here means Back from the preview does not come back to this camera screen.
            finish();

        }
    };


    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public static Bitmap captureViewBitmap(View v) {

        // RGB_565 keeps no alpha. The view must already be laid out with a nonzero size, because
        // createBitmap rejects zero dimensions.
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bm);
        v.draw(c);
        return bm;
    }

    public static Bitmap rotateBitmapByExif(Bitmap yourBitmap, String imagePath) {
        if (yourBitmap == null) {
            return yourBitmap;
        }
        // getAttributeInt defaults to ORIENTATION_NORMAL, so 0 remains only when the file is
        // absent, reading fails, or the tag is stored as 0.
        int orientation = 0;
        try {
            File file = new File(imagePath);
            if (file.exists()) {
                ExifInterface ei = new ExifInterface(imagePath);
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        int width = yourBitmap.getWidth();
        int height = yourBitmap.getHeight();
        Matrix matrix = new Matrix();

        // Traced: orientation 0 rotates 90 degrees, ROTATE_90 rotates 90, ROTATE_180 rotates 180,
        // ROTATE_270 rotates 270, and NORMAL or any other value leaves the matrix as identity.
        if (orientation != 0) {

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    break;
            }
        } else {
            matrix.postRotate(90);
        }

        // The filter flag smooths pixels when the matrix rotates the image.
        return Bitmap.createBitmap(yourBitmap, 0, 0, width, height, matrix, true);
    }


    private void showNoCameraDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sorry!!!");
        builder.setMessage("Your device does not have a Camera").setCancelable(false)
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog,
                                        final int id) {
                        // openGallery also finishes this activity, so the dialog's only way out
                        // leaves the screen.
                        openGallery();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void capturePhoto() {
        // Only the back-camera feature is checked here. Devices without it, or whose camera could
        // not be opened, go to the gallery.
        if (hasCamera(this) && camera != null) {
            // takePicture works asynchronously; pictureCallback later gets the JPEG. The capture
            // button is hidden before this call, so a second tap cannot start another picture.
            camera.takePicture(null, null, pictureCallback);
        } else {
            openGallery();
        }
    }

    protected void openGallery() {

        Intent ii = new Intent(CamFrameActivity.this, GalleryImageActivity.class);
        // The current frame index goes along so the gallery screen can start from it.
        ii.putExtra("position", position);
        startActivity(ii);
        finish();

    }

    public void showToast(String msg) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_message, findViewById(R.id.toast_layout_root));

        TextView text = layout.findViewById(R.id.toastText);
        text.setText(msg);

        Toast toast = new Toast(CamFrameActivity.this);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(layout);
        toast.show();
    }

    protected void switchCamera() {

        if (hasCamera(this)) {

            // The preview is stopped before release, and its view is removed so openCamera can add
            // a new one at index 0.
            if (camera != null) {
                // release the old camera instance
                camera.stopPreview();
                camera.release();
                camera = null;
                previewContainer.removeView(cameraPreview);
            }

            // Back switches to front when a front camera exists, else the back camera is reopened;
            // front always switches to back.
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    showToast("No front camera on this device");
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                    openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);

                } else {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);

                }

            } else {
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);

            }

        } else {
            showToast("Your Device does not have a BACK CAMERA");

        }

    }

    class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {


            // A positive difference means the finger moved right; for example, 100 to 300 gives
            // 200 and shows the previous frame. Flings of 10 pixels or less, leftward ones and
            // vertical ones all show the next frame.
            float difference = e2.getX() - e1.getX();

            if (difference > 10) { // Left to Right
                position = position - 1;
                swipedLeft = false;
                // Clamped at the ends; for example, with 5 frames, position 4 moving forward
                // becomes 5 and is set back to 4, and the hint shows.
                if (position < 0) {
                    position = 0;
                    if (!swipedRight) {
                        showToast("Swipe Right");
                        swipedRight = true;
                    }
                }
            } else {  // any other fling
                position = position + 1;
                swipedRight = false;
                if (position > FrameChoiceActivity.frames.size() - 1) {
                    position = FrameChoiceActivity.frames.size() - 1;
                    if (!swipedLeft) {
                        showToast("Swipe Left");
                        swipedLeft = true;
                    }
                }

            }
            // doOnce is true, so the name and path at the new position are copied into ScreenSize
            // before loading.
            loadFrame(position, true);

            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (requestCode == 3) {

                try {

                    // The picker is expected to have set the ScreenSize frame, which is why doOnce is false
                    // here.
                    position = ScreenSize.position;
                    // The position argument is ignored because doOnce is false.
                    loadFrame(0, false);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_preview);
        context = this;


        // Execution carries on after the dialog; onResume then finds no camera and opens the
        // gallery.
        if (!hasCamera(this) && !hasFrontCamera(this)) {
            showNoCameraDialog();
        }
        previewContainer = findViewById(R.id.camera_preview1);
        captureButton = findViewById(R.id.llCapturePhoto);
        switchButton = findViewById(R.id.llSwitchCamera);
        galleryButton = findViewById(R.id.llGallery);
        previewImage = findViewById(R.id.imageViewImage);
        previewSize = ScreenSize.previewSize;
        // Swipes step from the frame picked before this screen opened.
        position = ScreenSize.position;
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureButton.setVisibility(View.INVISIBLE);
                capturePhoto();
            }
        });

        switchButton.setOnClickListener(this::onSwitchClick);
        galleryButton.setOnClickListener(this::onGalleryClick);
        framesButton = findViewById(R.id.llFrames);
        framesButton.setOnClickListener(this::onFramesClick);
        GestureDetector gestureDetector;
        gestureDetector = new GestureDetector(context, new SwipeListener());

        clothView = findViewById(R.id.imageViewCloth);
        // The initial frame comes from the current ScreenSize frame, and only when frames exist.
        if (FrameChoiceActivity.frames.size() > 0) {
            loadFrame(0, false);
        }

        clothView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                gestureDetector.onTouchEvent(event);
                // Returning true claims the down event too, so the detector gets the whole gesture
                // that onFling needs.
                return true;
            }
        });

    }


    @Override
    protected void onPause() {
        super.onPause();
        //when on Pause, release camera in order to be used from other
        // applications
        releaseCamera();
        // onResume adds a new preview for the reopened camera.
        previewContainer.removeView(cameraPreview);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!hasCamera(this) && !hasFrontCamera(this)) {
            openGallery();
        } else {
            // Each resume reopens the back camera, so a front camera selection is lost across a
            // pause.
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);

        }

    }

}
