/*
 * Edits one photo given by the "filename" extra and lets the user erase parts of it, lay stickers
 * on it and save the result. The photo is loaded once into bitmap and shown in photoView inside
 * editContainer. Erasing shares bitmap with EraseActivity through the Global application object
 * and, on RESULT_OK, reads the same field back as the new photo. Each picked sticker is decoded
 * from its file path and added as a centered view in editContainer, and saving renders that whole
 * container, so stickers are included.
 */
package com.altelor.stylishclothphotoeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.image.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Edits a saved photo: "filename" is a content Uri string (Q and later) or a file path. Erase
 * hands the photo to EraseActivity through Global and shows the erased result; sticker lays the
 * sticker picked in StickerPackChoiceActivity over the photo; save stores the composed view.
 */
public class EditFramesActivity extends AppCompatActivity {

    /**
     * Request codes that tell the two child screens apart in onActivityResult.
     */
    private static final int ERASE_REQUEST = 21;
    private static final int STICKER_REQUEST = 22;

    FrameLayout editContainer;
    ImageView photoView;
    /**
     * The current photo; it is replaced by the eraser's output, so a second erase starts from the
     * erased image.
     */
    Bitmap bitmap;
    String filename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_edit_frames);

            editContainer = findViewById(R.id.flEditContainer);
            photoView = findViewById(R.id.imgEditPhoto);

            filename = getIntent().getStringExtra("filename");

            if (filename != null) {
                // A "content" prefix makes the path be read as a content Uri; anything else is
                // treated as a file path.
                bitmap = ImageUtils.loadBitmapSafe(filename, filename.startsWith("content"), this);
            }
            // When loading fails, photoView stays empty and openEraser returns early because
            // bitmap is null.
            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
            } else {
                Toast.makeText(this, getResources().getString(R.string.msg_failed_operation), Toast.LENGTH_SHORT).show();
            }

            findViewById(R.id.btnErase).setOnClickListener(v -> openEraser());
            findViewById(R.id.btnSticker).setOnClickListener(v -> openStickers());
            findViewById(R.id.btnSave).setOnClickListener(v -> saveImage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openEraser() {
        if (bitmap == null) {
            return;
        }
        Global app = (Global) getApplication();
        // EraseActivity reads the photo and its size from Global, and onActivityResult reads the
        // erased bitmap back from the same field.
        app.setBitmap(bitmap);
        app.setBitmapWidth(bitmap.getWidth());
        app.setBitmapHeight(bitmap.getHeight());
        startActivityForResult(new Intent(this, EraseActivity.class), ERASE_REQUEST);
    }

    private void openStickers() {
        startActivityForResult(new Intent(this, StickerPackChoiceActivity.class), STICKER_REQUEST);
    }

    private void saveImage() {
        try {
            // Renders the container with the photo and every sticker view added to it, not just
            // the loaded bitmap.
            Bitmap composed = ImageUtils.viewToBitmap(editContainer);
            if (composed == null) {
                Toast.makeText(this, getResources().getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
                return;
            }
            // Locale.ENGLISH keeps the digits ASCII; the name has one-second resolution, so two
            // saves within the same second get the same name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
            ImageUtils.saveBitmapToGallery(this, composed, timeStamp + "_Edit.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed child screens leave the photo unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        try {
            if (requestCode == ERASE_REQUEST) {
                Bitmap erased = ((Global) getApplication()).getBitmap();
                if (erased != null) {
                    // Only a non-null bitmap from Global replaces the photo.
                    bitmap = erased;
                    photoView.setImageBitmap(bitmap);
                }
            } else if (requestCode == STICKER_REQUEST && data != null) {
                // Back from the sticker screen also returns RESULT_OK, without "imgPath".
                String imgPath = data.getStringExtra("imgPath");
                if (imgPath != null) {
                    // decodeFile gives null for an unreadable or non-image file, which shows the
                    // failure toast.
                    Bitmap sticker = BitmapFactory.decodeFile(imgPath);
                    if (sticker != null) {
                        ImageView stickerView = new ImageView(this);
                        stickerView.setImageBitmap(sticker);
                        // Each sticker is a new view at its natural size, centered and stacked on
                        // top of earlier ones.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                        editContainer.addView(stickerView, params);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.msg_failed_operation), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
