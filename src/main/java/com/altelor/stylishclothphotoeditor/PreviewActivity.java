/*
 * Reads the bitmap left in ImageHolder when the screen is created and shows it. The save button
 * writes that same bitmap out as a PNG named from the current time and, on success, starts the
 * editor with the saved location in the "filename" extra. Any failure while saving shows the error
 * toast instead of opening the editor.
 */
package com.altelor.stylishclothphotoeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.image.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the photo captured by CamFrameActivity (handed over through ImageHolder). Save stores it
 * and opens EditFramesActivity on the saved image, as GalleryImageActivity does.
 */
public class PreviewActivity extends AppCompatActivity {

    ImageView previewImage;
    Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_preview);

            previewImage = findViewById(R.id.imgPreview);
            // The bitmap is read once here; if ImageHolder is empty, the view stays blank and
            // savePhoto later reports an error.
            bitmap = ImageHolder.getInstance().getBitmap();
            if (bitmap != null) {
                previewImage.setImageBitmap(bitmap);
            }

            findViewById(R.id.btnSave).setOnClickListener(v -> savePhoto());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On Q and later the photo goes to the media store and the editor gets the content Uri
     * string; earlier versions write a file under the app folder and pass its path.
     */
    private void savePhoto() {
        if (bitmap == null) {
            Toast.makeText(this, getResources().getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // The name is the date digits, an underscore and the hour, minute and second, so a save at
        // 14:05:09 gives a name ending in 140509_Image.png.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String outImageName = timeStamp + "_Image" + ".png";
        try {
            String filename = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri result = ImageUtils.saveBitmapToGallery(this, bitmap, outImageName);
                // A null Uri from the gallery save leaves filename null, which falls through to
                // the error toast below.
                if (result != null) {
                    filename = result.toString();
                }
            } else {
                File dir = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_folder));
                // If the folder still cannot be made, opening the stream throws and the catch
                // shows the error toast.
                if (!dir.isDirectory()) {
                    dir.mkdirs();
                }
                File file = new File(dir, outImageName);
                FileOutputStream out = new FileOutputStream(file);
                // The quality value of 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                filename = file.getAbsolutePath();
            }

            if (filename != null) {
                Intent intent = new Intent(PreviewActivity.this, EditFramesActivity.class);
                intent.putExtra("filename", filename);
                startActivity(intent);
            } else {
                Toast.makeText(this, getResources().getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }
    }
}
