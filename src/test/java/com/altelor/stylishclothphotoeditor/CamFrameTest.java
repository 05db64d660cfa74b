/*
 * Drives the camera-with-frame screen through capture, preview and save, frame swipes, camera
 * switching, the frame picker, and cases with a busy or missing camera. The JpegCamera shadow
 * hands the capture callback a real JPEG and can make opening fail. Before each test
 * camerasAndFrames resets camera features, the busy flag and the static ScreenSize frame state.
 * Helpers fake camera hardware, locate frame files in the cache under Global.framesDir, send swipe
 * gestures and redraw views until asynchronous loads finish. Frames missing from the cache are
 * downloaded from the local backend, and tests wait on the cached file lengths.
 */
package com.altelor.stylishclothphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.BackendServer;

@Config(shadows = CamFrameTest.JpegCamera.class)
public class CamFrameTest extends AppTestBase {

    /**
     * Robolectric's camera gives the JPEG callback an empty array; this one gives a 640x480 JPEG.
     * While busy, opening it fails as a camera in use by another app does.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, so it outlives a test unless camerasAndFrames clears it.
         */
        static boolean busy;
        /**
         * Robolectric injects the shadowed Camera, which is passed to the callback as its camera
         * argument.
         */
        @RealObject
        Camera real;

        @Implementation
        protected static Camera open(int cameraId) {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Otherwise defers to ShadowCamera's own open.
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Encodes a black 640x480 RGB image; any encoding error becomes a test failure.
                ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Only the JPEG callback is called here; the shutter and raw callbacks get nothing.
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    @Before
    public void camerasAndFrames() {
        setOnline(true);
        cameras(true, true);
        JpegCamera.busy = false;
        // With preview size 240, the first test expects a 320x240 preview container.
        ScreenSize.previewSize = 240;
        listFramesOfSet1();
        // As FrameChoiceActivity's tap on the second frame leaves it.
        ScreenSize.frameName = "f2.png";
        ScreenSize.framePath = "/set1/f2.png";
        ScreenSize.position = 1;
    }

    private void cameras(boolean back, boolean front) {
        // Sets the system features and the camera info list together, so feature checks and camera
        // enumeration agree.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", back);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.front", front);
        ShadowCamera.clearCameraInfo();
        // facing is set to the id, so id 0 is the back camera (CAMERA_FACING_BACK is 0) and id 1
        // the front camera (CAMERA_FACING_FRONT is 1).
        for (int id = 0; id < 2; id++) {
            if (id == 0 ? back : front) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                info.facing = id;
                ShadowCamera.addCameraInfo(id, info);
            }
        }
    }

    private static File cached(String name) {
        // The path is framesDir, then a dot-prefixed folder for set1, then the frame's file name.
        return new File(Global.framesDir + "/.set1/" + name);
    }

    private static void fling(View v, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        // Six events 5 ms apart: DOWN at 150,150, four MOVEs, then UP at the full offset. For dx
        // -200 the x values are 150, 110, 70, 30, -10 and -50.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 5, action, 150 + dx * i / 5, 150 + dy * i / 5, 0));
        }
    }

    private static String lastToast() {
        // Reads the toast's text from its custom view by the toastText id.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    private static void drawUntil(View v, BooleanSupplier condition) throws InterruptedException {
        // Redraws the view into an offscreen 400x800 canvas before each check of the condition.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        idleUntil(() -> {
            v.draw(canvas);
            return condition.getAsBoolean();
        });
    }

    private static CamFrameActivity openCamera() {
        // setup runs create through resume before the activity is returned.
        return Robolectric.buildActivity(CamFrameActivity.class).setup().get();
    }

    @Test
    public void cameraWithFrameCaptureThenPreviewAndSave() throws Exception {
        ActivityController<CamFrameActivity> controller = Robolectric.buildActivity(CamFrameActivity.class).setup();
        CamFrameActivity cam = controller.get();
        ViewGroup container = cam.findViewById(R.id.camera_preview1);
        assertTrue(container.getChildAt(0) instanceof CameraPreview);
        // Leaving and coming back swaps the preview for one of the reopened camera.
        View firstPreview = container.getChildAt(0);
        // After a pause and resume, the container holds the new preview plus one other child, two
        // in all.
        controller.pause().resume();
        assertEquals(2, container.getChildCount());
        assertNotSame(firstPreview, container.getChildAt(0));
        assertTrue(container.getChildAt(0) instanceof CameraPreview);
        assertEquals(320, container.getLayoutParams().width);
        assertEquals(240, container.getLayoutParams().height);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Not cached: shown from the server and downloaded to the cache.
        drawUntil(cam.findViewById(R.id.imageViewCloth), () -> cached("f2.png").length() == 1382);
        // The server received a download request whose path is frames/ plus the set and file name.
        assertEquals("frames/set1/f2.png", server.lastParams(BackendServer.FILE).get("path"));

        cam.findViewById(R.id.llCapturePhoto).performClick();
        View imageLayout = cam.findViewById(R.id.imageLayout);
        // Capture runs synchronously through JpegCamera's callback, so the result is ready right
        // after the click.
        Bitmap captured = ImageHolder.getInstance().getBitmap();
        assertEquals(imageLayout.getWidth() + "x" + imageLayout.getHeight(), captured.getWidth() + "x" + captured.getHeight());
        // The photo behind the frame: decoded at the container's width (1/2) and turned upright.
        Bitmap photo = ((BitmapDrawable) cam.findViewById(R.id.imageViewImage).getBackground()).getBitmap();
        // Worked size: the 640x480 JPEG is halved to 320x480 / 2 = 320x240, then turned to
        // 240x320.
        assertEquals("240x320", photo.getWidth() + "x" + photo.getHeight());
        Intent toPreview = shadowOf(cam).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), toPreview.getComponent().getClassName());
        assertTrue(cam.isFinishing());

        // Saving goes through MediaStore, so the provider is registered before PreviewActivity
        // starts.
        registerMediaStore();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, toPreview).setup().get();
        assertSame(captured, ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.imgPreview)).getDrawable()).getBitmap());
        preview.findViewById(R.id.btnSave).performClick();
        Intent toEdit = shadowOf(preview).getNextStartedActivity();
        assertEquals(EditFramesActivity.class.getName(), toEdit.getComponent().getClassName());
        assertEquals("Photo created", ShadowToast.getTextOfLatestToast());
        Cursor row = app.getContentResolver().query(Uri.parse(toEdit.getStringExtra("filename")),
                new String[]{MediaStore.Images.Media.SIZE, MediaStore.Images.Media.IS_PENDING}, null, null, null);
        // The saved row must have a positive size and IS_PENDING 0.
        assertTrue(row.moveToFirst() && row.getLong(0) > 0 && row.getInt(1) == 0);
        row.close();
    }

    @Test
    public void swipesClampWithHintsAndFrameCacheBranches() throws Exception {
        // f2 cached at 1 KB or more shows from the file; f1 cached under 1 KB is fetched again.
        BufferedImage noise = new BufferedImage(30, 30, BufferedImage.TYPE_INT_ARGB);
        // Fills the 30x30 image with varied pixels so the PNG stays at 1 KB or more, as the next
        // assert checks.
        for (int i = 0; i < 900; i++) {
            noise.setRGB(i % 30, i / 30, i * 0x9E3779B1);
        }
        cached("f2.png").getParentFile().mkdirs();
        ImageIO.write(noise, "png", cached("f2.png"));
        assertTrue(cached("f2.png").length() >= 1024);
        // 100 zero bytes, under 1 KB, so the cached f1 gets downloaded again.
        Files.write(cached("f1.png").toPath(), new byte[100]);

        CamFrameActivity cam = openCamera();
        ImageView cloth = cam.findViewById(R.id.imageViewCloth);
        drawUntil(cloth, () -> cloth.getDrawable().getIntrinsicWidth() == 30);
        // f2 was shown from the cache, so no file request reached the server.
        assertEquals(0, server.count(BackendServer.FILE));

        fling(cloth, 0, 200); // not to the right: next
        // Starting at position 1 (f2), the downward fling moved on to f3.
        assertEquals("f3.png", ScreenSize.frameName);
        fling(cloth, -200, 0);
        // At the last frame, two more left flings stay on f3 and show a single hint toast.
        fling(cloth, -200, 0);
        assertEquals("f3.png", ScreenSize.frameName);
        assertEquals("Swipe Left", lastToast());
        assertEquals(1, ShadowToast.shownToastCount());
        fling(cloth, 200, 0);
        fling(cloth, 200, 0);
        // Two right flings go from f3 to f2 to f1, and f1's short cached file is rewritten by a
        // download.
        assertEquals("/set1/f1.png", ScreenSize.framePath);
        drawUntil(cloth, () -> cached("f1.png").length() == 1382);
        fling(cloth, 200, 0);
        fling(cloth, 200, 0);
        // At the first frame, further right flings stay on f1 and add a second toast.
        assertEquals("f1.png", ScreenSize.frameName);
        assertEquals("Swipe Right", lastToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void switchFramesPickerAndNoCamera() throws Exception {
        CamFrameActivity cam = openCamera();
        ViewGroup container = cam.findViewById(R.id.camera_preview1);
        View switchButton = cam.findViewById(R.id.llSwitchCamera);
        switchButton.performClick();
        // The first switch opened camera 1, the front one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CamFrameActivity.cameraFacing);
        switchButton.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // With the front camera removed, the next switch keeps camera 0 and shows a toast.
        cameras(true, false);
        switchButton.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CamFrameActivity.cameraFacing);
        assertEquals("No front camera on this device", lastToast());
        assertEquals(2, container.getChildCount()); // one preview under the photo view

        // The frames picker's OK result shows the picked frame, and swipes go on from it.
        cam.findViewById(R.id.llFrames).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(cam).getNextStartedActivityForResult();
        // Request code 3 is the one the picker result is delivered with below.
        assertEquals(3, pick.requestCode);
        // Sets the frame set and frame count that the picker is opened with.
        ScreenSize.packageName = "set1";
        ScreenSize.totalFrame = "4";
        FrameChoiceInsideActivity picker = Robolectric.buildActivity(FrameChoiceInsideActivity.class, pick.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recycler_view_frames);
        idleUntil(() -> grid.getAdapter() != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Hands the picker's result code and intent to the camera screen as the answer to the
        // request.
        shadowOf(cam).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        drawUntil(cam.findViewById(R.id.imageViewCloth), () -> cached("f1.png").length() == 1382);
        fling(cam.findViewById(R.id.imageViewCloth), -200, 0);
        // After picking position 0 (f1), a left fling moves on to f2.
        assertEquals("f2.png", ScreenSize.frameName);

        // A camera in use elsewhere: no preview, and capture goes to the gallery.
        JpegCamera.busy = true;
        CamFrameActivity busy = openCamera();
        // A single child: no preview is added when open throws.
        assertEquals(1, ((ViewGroup) busy.findViewById(R.id.camera_preview1)).getChildCount());
        busy.findViewById(R.id.llCapturePhoto).performClick();
        assertEquals(GalleryImageActivity.class.getName(), shadowOf(busy).getNextStartedActivity().getComponent().getClassName());
        JpegCamera.busy = false;

        // No camera at all: the dialog shows and the gallery opens on the picked frame.
        cameras(false, false);
        CamFrameActivity none = openCamera();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Intent gallery = shadowOf(none).getNextStartedActivity();
        assertEquals(GalleryImageActivity.class.getName(), gallery.getComponent().getClassName());
        // Position 0 matches the frame picked earlier, which updated the static frame state.
        assertEquals(0, gallery.getIntExtra("position", -1));
    }
}
