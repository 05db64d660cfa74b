package com.altelor.stylishclothphotoeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.altelor.stylishclothphotoeditor.eraser.EraseImageView;
import com.altelor.stylishclothphotoeditor.eraser.TouchImageView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.image.ImageUtils;
import app.image.NetworkChecker;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Erases parts of the image handed over through Global by drawing transparent strokes onto a mask;
 * it returns the result to the caller through Global and RESULT_OK.
 */
public class EraseActivity extends Activity {

    private TouchImageView drawingView;

    /**
     * undoPaths and undoWidths are parallel: the width at index i belongs to the path at index i.
     * Every push, pop and clear must touch both lists, and the same holds for the redo pair.
     */
    private ArrayList<Path> undoPaths = new ArrayList<Path>();
    private ArrayList<Path> redoPaths = new ArrayList<Path>();
    private Path currentPath;

    private Vector<Integer> undoWidths = new Vector<Integer>();
    private Vector<Integer> redoWidths = new Vector<Integer>();
    private int strokeWidth;

    private Canvas maskCanvas;

    private LinearLayout topBar;
    private RelativeLayout imageContainer;

    private EraseImageView brushView;

    private SeekBar offsetSeekBar; // above finger

    /**
     * Caps how many move events count toward maxPointsReached; it does not limit the number of
     * points drawn.
     */
    private int maxPointCount = 20; // we only use a max number of points per line
    private int pointCount;	 // how many points we've used
    /**
     * Screen pixels subtracted from the touch y before mapping into the bitmap, so the stroke
     * lands above the finger. Range is 0..350 from offsetSeekBar.
     */
    private int verticalOffset = 250; // brush offset
    /**
     * At most this many strokes stay undoable; older ones are baked into baseBitmap by
     * applyFirstStroke.
     */
    private int maxUndoSteps = 10; // keep track of max number of undo steps
    /**
     * On-screen brush diameter in pixels, 20..170 from widthSeekBar.
     */
    private float brushWidth = 70;
    private boolean maxPointsReached;
    /**
     * Set once any moved point of the current stroke falls inside the mask bitmap; strokes that
     * never enter it are not saved.
     */
    private boolean strokeInBounds;

    private SeekBar widthSeekBar; // brush width

    NetworkChecker networkChecker = null;
    Global app;

    String adKeySuffix = "EraseActivity";
    Context context;

    private AdView bannerAdView = null;
    String adUnitId;
    int adFailCount = 0;

    /**
     * 0 = idle, 1 = drawing a stroke, 2 = pan/zoom handed to drawingView.
     */
    private int touchState;
    private float touchX;
    private float touchY;

    private Bitmap maskBitmap;      // bitmap shown in the drawing view, strokes are erased from it
    private Bitmap fittedBitmap;
    private Bitmap resultBitmap;    // stores the final result bitmap
    private Bitmap baseBitmap;      // fitted image that the strokes are redrawn on top of
    private Bitmap originalBitmap;  // stores the original bitmap to be erased

    private Point screenSize;

    private int viewWidth;
    private int viewHeight;
    /**
     * True only when fitBitmapToView produced a smaller copy; prepareResult then rescales the mask
     * to the original size.
     */
    private boolean scaled;

    /*
        - Called by the application to repeat a previously undone stroke
        - Adds the top stroke path from the redo stack to the undo stack
    */
    public void redo() {
        int listSize = redoPaths.size();
        if (listSize != 0) {
            if(listSize == 1)
                redoButton.setEnabled(false);
            // Both removals use the redoPaths size, so the two redo lists must always have equal
            // length.
            undoPaths.add(redoPaths.remove(listSize - 1));
            undoWidths.add(redoWidths.remove(listSize - 1));
            if(!undoButton.isEnabled())
                undoButton.setEnabled(true);
            redrawStrokes();
        }
    }


    /*
        - called by resetCanvas() to clear all stroke history
        - Clears both undo and redo stacks
    */
    public void clearHistory() {
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);
        undoPaths.clear();
        undoWidths.clear();
        redoPaths.clear();
        redoWidths.clear();
    }


    /*
        - Scales and fits the reference image to the viewing area.
        - image fitted depending on its orientation (tall or broad)
    */
    public Bitmap fitBitmapToView() {
        // Fits the longer side to the view. Example: 2000x1000 in a 1080x1500 view gives 1080x540
        // with scaleFactor 0.54.
        float width = originalBitmap.getWidth(), height = originalBitmap.getHeight();
        float newWidth, newHeight;
        if (width > height) {
            newWidth = viewWidth;
            newHeight = (viewWidth * height) / width;
        }
        else {
            newHeight = viewHeight;
            newWidth = (viewHeight * width) / height;
        }

        // The image is never upscaled. If either fitted side would exceed the source, the original
        // is used unchanged and scaled stays false.
        if (newWidth > width || newHeight > height)
            return originalBitmap;

        Bitmap newBitmap = Bitmap.createBitmap((int) newWidth, (int) newHeight, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(newBitmap);
        float scaleFactor = newWidth / width;                   //scale value
        Matrix transform = new Matrix();
        // The scale is applied first and the translate after it. Both branches keep the aspect
        // ratio, so this offset works out to 0 (540 - 1000*0.54 = 0 in the example above).
        transform.postTranslate(0, (newHeight - (height * scaleFactor)) / 2);
        transform.preScale(scaleFactor, scaleFactor);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        newCanvas.drawBitmap(originalBitmap, transform, paint);
        scaled = true;
        return newBitmap;
    }

    /*
        - called by application to completely restore work area to its initial state
        - Creates and initializes the drawing canvas to use with the drawing
        view
    */
    public void resetCanvas() {
        // Must be cleared before fitting, because fitBitmapToView only ever sets it to true.
        scaled = false; //reset the canvas
        maskCanvas = null;
        fittedBitmap = fitBitmapToView();
        // A mutable copy is needed because applyFirstStroke draws into baseBitmap. fittedBitmap
        // may be originalBitmap itself, which must stay unerased for prepareResult.
        baseBitmap = fittedBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // The mask is the visible, editable layer. It always has the same size as baseBitmap so
        // that redrawStrokes can rebuild it from the base at 0,0.
        maskBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(maskBitmap); // wrap canvas around blank bitmap
        maskCanvas.drawBitmap(baseBitmap, 0, 0, null); // draw base onto mask

        drawingView.setImageBitmap(maskBitmap); // add mask to drawingView

        // Old paths are in the previous mask's coordinates, so the history is dropped along with
        // it.
        clearHistory();
        drawingView.setPan(false); // reset drawingView
        brushView.invalidate();
    }

    private void onUndoClick(View view) {
        undo();
    }

    /**
     * Mirror of redo: moves the newest stroke to the redo lists and rebuilds the mask without it.
     */
    public void undo() {
        int listSize = undoPaths.size();
        if (listSize != 0) {
            if(listSize == 1)
                undoButton.setEnabled(false);
            redoPaths.add(undoPaths.remove(listSize - 1));
            redoWidths.add(undoWidths.remove(listSize - 1));
            if(!redoButton.isEnabled())
                redoButton.setEnabled(true);
            redrawStrokes();
        }
    }

    private void onRedoClick(View view) {
        redo();
    }

    private void onDoneClick(View view) {
        saveAndFinish();
    }

    /*
        - Initializes the various components of the application
        - used to initialize all of the GUI and image processing components of the
        application
    */
    public void initViews() {
        drawingView = findViewById(R.id.drawingImageView);
        brushView = findViewById(R.id.brushContainingView);
        topBar = findViewById(R.id.ll_top_bar);
        imageContainer = findViewById(R.id.rl_image_view_container);
        undoButton = findViewById(R.id.iv_undo);
        redoButton = findViewById(R.id.iv_redo);
        doneButton = findViewById(R.id.iv_done);
        offsetSeekBar = findViewById(R.id.sb_offset);
        widthSeekBar = findViewById(R.id.sb_width);

        // The image area is the screen height minus the top bar. viewWidth and viewHeight set here
        // are the bounds that fitBitmapToView fits to, so initViews must run before resetCanvas.
        imageContainer.getLayoutParams().height = screenSize.y - topBar.getLayoutParams().height;
        viewWidth = screenSize.x;
        viewHeight = imageContainer.getLayoutParams().height;

        undoButton.setOnClickListener(view -> onUndoClick(view));
        redoButton.setOnClickListener(view -> onRedoClick(view));
        doneButton.setOnClickListener(view -> onDoneClick(view));
        drawingView.setOnTouchListener(new EraseTouchListener());

        //// initial settings for width and offset
        widthSeekBar.setMax(150);
        // Progress is brushWidth - 20, so the range 0..150 maps to a brush of 20..170; the initial
        // 70 gives progress 50.
        widthSeekBar.setProgress((int) (brushWidth - 20));
        widthSeekBar.setOnSeekBarChangeListener(new WidthSeekListener());
        offsetSeekBar.setMax(350);
        offsetSeekBar.setProgress(verticalOffset);

        offsetSeekBar.setOnSeekBarChangeListener(new OffsetSeekListener());
    }

    private AppCompatImageView undoButton, redoButton, doneButton;

    /*
        - Called when the user has finished drawing
        - used to save changes and return the resulting image to the caller
    */
    private void saveAndFinish() {
        // The result is built on the UI thread before the task starts, so resultBitmap is ready
        // when doInBackground stores it.
        prepareResult();
        new SaveImageTask().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception below (such as no bitmap handed over) skips the remaining setup and
        // closes the screen, as it can't erase without a canvas.
        try {

            setContentView(R.layout.activity_erase);
            // The simple class name is part of the lookup key for the banner unit id, so renaming
            // the class changes which stored value is read.
            adKeySuffix = EraseActivity.class.getSimpleName();
            context = EraseActivity.this;

            LinearLayout llAds = findViewById(R.id.llAds);
            networkChecker = new NetworkChecker(this);
            if (networkChecker.isConnected()) {
                if (Global.adConfig != null) {
                    loadBannerAd(llAds);
                }
            }

            app = ((Global) getApplicationContext());

            currentPath = new Path();

            //screen size
            screenSize = new Point();
            Display display = getWindowManager().getDefaultDisplay();
            display.getSize(screenSize);

            initViews();

            int w = app.getBitmapWidth();
            int h = app.getBitmapHeight();

            Bitmap savedBitmap = app.getBitmap();
            // The bitmap is sized w x h and the saved bitmap is drawn at 0,0, so it is cropped or
            // padded with transparency to that size.
            Bitmap bmp = Bitmap.createBitmap(w, h, savedBitmap.getConfig());
            Canvas savedCanvas = new Canvas(bmp);
            savedCanvas.drawBitmap(savedBitmap, 0, 0, null);

            Matrix mat = new Matrix();
            originalBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                    bmp.getHeight(), mat, true);

            // Needs originalBitmap from above and viewWidth/viewHeight from initViews.
            resetCanvas();

            // Starts the brush cursor at the screen centre.
            updateBrushCursor(screenSize.x/2, screenSize.y/2);

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    public void updateBrushCursor(float x, float y) {
        brushView.offset = verticalOffset;
        brushView.centerX = x;
        brushView.centerY = y;
        brushView.radius = brushWidth / 2;
        brushView.invalidate();
    }

//based on offset

    public void updateBrushOffset() {
        // Shifts the cursor by the change in offset only. Example: an offset going from 250 to 300
        // moves centerY by +50.
        float offsetAmount = verticalOffset - brushView.offset;
        brushView.centerY += offsetAmount;
        brushView.offset = verticalOffset;
        brushView.invalidate();
    }

    public PointF getTranslation() {
        return drawingView.getTransForm();
    }

    public float getZoom() {
        return drawingView.getCurrentZoom();
    }

    /**
     * One finger draws and more fingers pan and zoom. Once maxPointCount moves have been drawn,
     * extra fingers no longer interrupt the stroke.
     */
    private class EraseTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //get motion event action
            int action = event.getAction();
            // Rebuilding the mask from history wipes the partly drawn stroke; the path is then
            // reset so it is never saved.
            if (event.getPointerCount() != 1 && !maxPointsReached) { //if multitouch
                if (pointCount > 0) {
                    redrawStrokes();
                    currentPath.reset();
                    pointCount = 0;
                }
                drawingView.onTouchEvent(event);
                touchState = 2; //set state for multitouch
            } else if (action == MotionEvent.ACTION_DOWN) {
                strokeInBounds = false; //reset flag
                // drawingView also sees the down event, so a following second finger can start
                // pan/zoom from a known state.
                drawingView.onTouchEvent(event);
                touchState = 1;
                pointCount = 0;
                maxPointsReached = false;
                startStroke(event.getX(), event.getY());
                updateBrushCursor(event.getX(), event.getY());
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Moves are drawn only while a single-finger stroke is active; after a pan/zoom
                // they are ignored until the next down.
                if (touchState == 1) {
                    touchX = event.getX();
                    touchY = event.getY();
                    updateBrushCursor(touchX, touchY);
                    addLinePoint(maskBitmap, touchX, touchY);
                    drawCurrentStroke();
                }
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_POINTER_UP) {
                if (touchState == 1) {
                    // A stroke drawn entirely outside the bitmap leaves no history entry and keeps
                    // the redo stack empty; its path is dropped.
                    if (strokeInBounds)
                        saveStroke();
                    else
                        currentPath.reset();
                }
                maxPointsReached = false;
                pointCount = 0;
                touchState = 0;
            }
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_POINTER_UP)
                touchState = 0;
            return true;
        }
    }

    private class WidthSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Seek progress 0..150 becomes a brush width of 20..170.
            brushWidth = i + 20;
            updateBrushSize();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class OffsetSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            verticalOffset = i;
            updateBrushOffset();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    public void updateBrushSize() {
        brushView.radius = brushWidth / 2;
        brushView.invalidate();
    }

    @Override
    public void onDestroy() {
        // bannerAdView stays null when no banner was requested.
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    public void retryBannerAd(LinearLayout llAds) {
        try {
            boolean isRetry = false;
            if (networkChecker.isConnected()) {
                // Once the failures reach the configured limit, the counter resets and no further
                // request is made from this chain.
                if (adFailCount >= Global.adConfig.getTotal()) {
                    adFailCount = 0;
                    isRetry = false;
                } else {
                    isRetry = true;
                }
                if (isRetry) {
                    if (Global.adConfig.getEnabled()) {
                        if (Global.adConfig.getVisible()) {
                            // The unit id is read from stored strings keyed by a resource string
                            // plus adKeySuffix. An empty value means no banner is requested.
                            adUnitId = getResources().getString(R.string.admob_banner) + adKeySuffix;
                            adUnitId = ImageUtils.getStoredString(adUnitId);
                            if (!ImageUtils.isEmptyText(adUnitId))
                                loadBannerWithListener(llAds);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadBannerAd(LinearLayout llAds) {
        try {
            if (networkChecker.isConnected()) {
                if (Global.adConfig.getEnabled()) {
                    if (Global.adConfig.getVisible()) {
                        adUnitId = getResources().getString(R.string.admob_banner) + adKeySuffix;
                        adUnitId = ImageUtils.getStoredString(adUnitId);
                        // Without a unit id, the banner container is hidden instead of leaving
                        // empty space.
                        if (!ImageUtils.isEmptyText(adUnitId))
                            loadAdaptiveBanner(llAds);
                        else
                            findViewById(R.id.llShowBanner).setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback fixed-size banner. Each failure increments adFailCount, which retryBannerAd uses to
     * bound the retries.
     */
    public void loadBannerWithListener(final LinearLayout llAds) {
        llAds.removeAllViews();
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        bannerAdView = new AdView(EraseActivity.this);
        AdSize adSize = AdSize.BANNER;
        bannerAdView.setAdSize(adSize);
        bannerAdView.setAdUnitId(adUnitId);
        llAds.addView(bannerAdView);
        AdRequest.Builder builder;
        // Non-personalized requests carry the extras bundle through AdMobAdapter.
        if (Global.nonPersonalizedAds) {
            Bundle extras = Global.getAdRequestExtras();
            builder =
                    new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            builder =
                    new AdRequest.Builder();
        }
        // Start loading the ad in the background.
        AdRequest adRequest = builder.build();
        bannerAdView.loadAd(adRequest);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(adError);
                ++adFailCount;
                retryBannerAd(llAds);
            }

            @Override
            public void onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        });

    }

    /**
     * First-choice banner sized to the screen width.
     */
    public void loadAdaptiveBanner(final LinearLayout llAds) {
        llAds.removeAllViews();
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        bannerAdView = new AdView(context);
        AdSize adSize = getAdSize();
        bannerAdView.setAdSize(adSize);
        bannerAdView.setAdUnitId(adUnitId);
        llAds.addView(bannerAdView);
        AdRequest.Builder builder;
        if (Global.nonPersonalizedAds) {
            Bundle extras = Global.getAdRequestExtras();
            builder =
                    new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            builder =
                    new AdRequest.Builder();
        }
        // Start loading the ad in the background.
        AdRequest adRequest = builder.build();
        bannerAdView.loadAd(adRequest);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(adError);
                // A no-fill result goes to the bounded fixed-size retry; any other error requests
                // the adaptive banner again, until the failures reach the configured total.
                if (adError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    retryBannerAd(llAds);
                } else if (++adFailCount >= Global.adConfig.getTotal()) {
                    adFailCount = 0;
                } else {
                    loadBannerAd(llAds);
                }
            }

            @Override
            public void onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        });
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The adaptive size expects dp. Example: 1080 px at density 2.75 gives 392.
        int adWidth = (int) (widthPixels / density);
        // Return the optimal size depending on the orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    /**
     * Appends one screen touch to currentPath in bitmap coordinates and counts it toward
     * maxPointCount.
     */
    private void addLinePoint(Bitmap lineBitmap, float touchX, float touchY) {
        //pan and zoom
        if (pointCount < maxPointCount) {
            pointCount++;
            if (pointCount == maxPointCount)
                maxPointsReached = true;
        }
        float zoom = getZoom();
        // Offset first, then pan and zoom are undone. Example: touch (500,650), offset 250,
        // translation (100,50), zoom 2 gives (200,175).
        touchY = touchY - verticalOffset;
        PointF translation = getTranslation();
        int touchX_adjust = (int) ((touchX - translation.x) / zoom);
        int touchY_adjust = (int) ((touchY - translation.y) / zoom);

        // The bounds are strict, so a point on row or column 0 does not mark the stroke as inside.
        if ( !strokeInBounds
                && touchX_adjust > 0 && touchX_adjust < lineBitmap.getWidth()
                && touchY_adjust > 0	&& touchY_adjust < lineBitmap.getHeight() )
            strokeInBounds = true;
        currentPath.lineTo(touchX_adjust, touchY_adjust);
    }

    private void startStroke(float touchX, float touchY) {
        float zoom = getZoom();
        touchY = touchY - verticalOffset;

        // A new stroke invalidates anything that was undone.
        if (redoPaths.size() > 0)
            clearRedoHistory();

        PointF translation = getTranslation();
        int touchX_adjust = (int) ((touchX - translation.x) / zoom);
        int touchY_adjust = (int) ((touchY - translation.y) / zoom);
        currentPath.moveTo(touchX_adjust, touchY_adjust);
        // Width is fixed in bitmap pixels at stroke start, so it keeps its on-screen size at the
        // current zoom. Example: brush 70 at zoom 2 gives 35; later zoom changes do not alter it.
        strokeWidth = (int) (brushWidth / zoom);
    }


    /*
        - Called when the edit is finished and being saved

    */
    private class SaveImageTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Only stores the bitmap in Global; the window stays untouchable meanwhile.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                app.setBitmap(resultBitmap);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Intent i = new Intent();
            // RESULT_OK is set whatever doInBackground returned.
            setResult(Activity.RESULT_OK, i);
            finish();
        }

        @Override
        protected void onPreExecute() {
            // Blocks touches so no stroke or second save starts while the result is handed over.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }


    public void clearRedoHistory() {
        redoButton.setEnabled(false);
        redoPaths.clear();
        redoWidths.clear();
    }

    /**
     * Rebuilds the mask from baseBitmap plus every undoable stroke. A transparent colour with SRC
     * writes fully transparent pixels, which is what erases.
     */
    public void redrawStrokes() {
        // clear current mask
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //copy base bitmap back onto mask
        maskCanvas.drawBitmap(baseBitmap, 0, 0, null);
        //redraw
        for (int i = 0; i < undoPaths.size(); i++) {
            int width = undoWidths.get(i); // stroke width
            Paint paint = new Paint();
            paint.setColor(Color.TRANSPARENT);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            paint.setStrokeWidth(width);
            maskCanvas.drawPath(undoPaths.get(i), paint);
        }
        drawingView.invalidate();
    }

    /**
     * Permanently erases the oldest stroke into baseBitmap, so it can no longer be undone.
     * Requires at least one stroke in undoPaths.
     */
    public void applyFirstStroke() {
        Canvas eraseCanvas = new Canvas(baseBitmap); // wrap new canvas
        // around base

        for (int i = 0; i < 1; i++) { // erase the oldest stroke
            int width = undoWidths.get(i); // stroke width
            Paint paint = new Paint();
            paint.setColor(Color.TRANSPARENT);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            paint.setStrokeWidth(width);
            eraseCanvas.drawPath(undoPaths.get(i), paint); // erase from base
        }
    }

    private void saveStroke() {
        // Keeps history at maxUndoSteps; the oldest stroke is folded into the base before its
        // entry is removed from both lists.
        if (undoPaths.size() >= maxUndoSteps) {
            applyFirstStroke();
            undoPaths.remove(0);
            undoWidths.remove(0);
        }
        // The first stroke in history enables undo.
        if (undoPaths.size() == 0) {
            undoButton.setEnabled(true);
            redoButton.setEnabled(false);
        }
        undoWidths.add(strokeWidth);
        undoPaths.add(currentPath);
        // A fresh Path is needed because the saved object now belongs to the undo list; resetting
        // it would change history.
        currentPath = new Path();
    }

    private void prepareResult() {
        // The mask is at fitted size here, so it is stretched to the original size and applied to
        // the full-resolution image.
        if (scaled) {
            Bitmap bitmapToEdit = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig()); // stores resulting bitmap
            Canvas eraseCanvas = new Canvas(bitmapToEdit);  // wraps canvas around new bitmap
            Paint erasePaint = new Paint();
            // White starts fully opaque. DST_OUT with the mask leaves white where the mask was
            // erased. Example: mask alpha 1 gives 0, alpha 0 gives 1, and 0.5 gives 0.5.
            erasePaint.setColor(Color.WHITE); // opaque white
            Rect maskRect = new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()); // mask bitmap area
            Rect newRect = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()); // new bitmap area
            eraseCanvas.drawRect(newRect, erasePaint);
            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            eraseCanvas.drawBitmap(maskBitmap, maskRect, newRect, erasePaint); // create final mask
            // mask is created here

            // apply the mask to the full scale picture
            resultBitmap = null;
            resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig()); // stores resulting bitmap
            Canvas resultCanvas = new Canvas(resultBitmap);
            resultCanvas.drawBitmap(originalBitmap, 0, 0, null);

            Paint resultPaint = new Paint();
            // Cutting the inverted mask out of the original keeps each original pixel's alpha
            // multiplied by the mask alpha, including soft stroke edges.
            resultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            resultCanvas.drawBitmap(bitmapToEdit, 0, 0,resultPaint);

            if (bitmapToEdit != null && !bitmapToEdit.isRecycled()){
                bitmapToEdit.recycle();
            }
        } else {
            resultBitmap = null;
            // Unscaled, the mask already has the original's size and content, so it is the result.
            resultBitmap = maskBitmap.copy(maskBitmap.getConfig(), true);
        }

    }

    /**
     * Redraws the whole current path on every move. Transparent SRC drawing makes repeated passes
     * over the same pixels harmless.
     */
    private void drawCurrentStroke() {
        Paint paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        maskCanvas.drawPath(currentPath, paint);
        drawingView.invalidate();
    }
}
