/*
 * Static Android helpers for loading, scaling, rotating, capturing and saving bitmaps, plus small
 * preference and text utilities. File-path loads run from loadBitmapSafe to loadScaledBitmap,
 * which picks a sample size from getFileSize, and then to decodeRotatedBitmap, which applies the
 * EXIF rotation. Content-Uri loads go to decodeScaledBitmap instead, which takes its sample size
 * from floorPowerOfTwo. saveBitmapToGallery and listAppImages both build their MediaStore relative
 * path from the Pictures directory and the app_folder string. getPrefInt and savePrefInt share the
 * preferences file named by prefsName, and network images reach views or files through Ion.
 */
package app.image;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.altelor.stylishclothphotoeditor.Global;
import com.altelor.stylishclothphotoeditor.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

public class ImageUtils {
    /**
     * Name of the SharedPreferences file that getPrefInt and savePrefInt both use, so a value
     * saved by one is found by the other.
     */
    private static String prefsName = "altelor";
    public static String appBgKey = "is_app_bg";
    public static String chooseFrameTypeKey = "choose_frm_type";
    /**
     * Type codes that loadPreviewImage and loadFitImage compare against to choose a placeholder;
     * any other int falls back to the logo.
     */
    public static int typePreview = 1,  typeStatus = 3;

    /**
     * Renders a view into a fixed 1080x1920 ARGB bitmap, stretching each axis on its own; returns
     * null if any step throws.
     */
    public static Bitmap viewToBitmap(View v) {
        Bitmap image = null;
        try {
            // Re-measures the view at its current measured size and lays it out at its current
            // position, so getWidth and getHeight below reflect that measured size.
            v.measure(View.MeasureSpec.makeMeasureSpec(v.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(v.getMeasuredHeight(), View.MeasureSpec.EXACTLY));

            v.layout(v.getLeft(), v.getTop(), v.getMeasuredWidth() + v.getLeft(), v.getMeasuredHeight() + v.getTop());
            // Per-axis factors map the view onto the 1080x1920 canvas: a 540x960 view gets 2.0 on
            // both axes, while a 540x1280 view gets 2.0 across and 1.5 down and is distorted.
            float scaleHeight = 1920f / v.getHeight();
            float scaleWidth = 1080f / v.getWidth();
            image = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(image);
            // CLEAR mode ignores the colour and makes every pixel transparent, so areas the view
            // does not paint stay see-through.
            c.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
            c.scale(scaleWidth, scaleHeight);
            v.draw(c);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return image;
    }


    /**
     * @param f file
     * @return 获取指定文件或者指定目录的大小
     */
    public static long getFileSize(final File f) {
        long size = 0;
        // A null or missing file gives 0 rather than an exception.
        if (null == f || !f.exists()) {
            return size;
        }

        if (!f.isDirectory()) {
            size = f.length();
        } else {
            // Breadth-first walk: directories are taken from the front of the queue and each
            // subdirectory found is appended, with no recursion. Every child adds its own
            // length(), subdirectories included, so files of 100 and 200 bytes give 300 plus
            // whatever length the platform reports for the folders.
            final LinkedList<File> dirs = new LinkedList<>();
            dirs.add(f);
            while (!dirs.isEmpty()) {
                final File dir = dirs.remove(0);
                if (!dir.exists()) {
                    continue;
                }
                final File[] listFiles = dir.listFiles();
                // A directory whose listing is null, such as an unreadable one, adds nothing, and
                // so does an empty one.
                if (null == listFiles || listFiles.length == 0) {
                    continue;
                }
                for (File child : listFiles) {
                    size += child.length();
                    if (child.isDirectory()) {
                        dirs.add(child);
                    }
                }
            }
        }
        return size;
    }


    /**
     * Reads an int from the shared preferences file and returns the caller's default when the key
     * has never been saved.
     */
    public static int getPrefInt(String key, int value, Context mCxt) {
        SharedPreferences prefs = mCxt.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        if (prefs.contains(key)) {
            return (prefs.getInt(key, value));
        } else {
            return (value);
        }
    }

    /**
     * Looks up a TextValue through Global.configManager and returns its trimmed value. A missing
     * record or an empty value yields "", and a value of "  " passes the check but trims to "".
     */
    public static String getStoredString(String code) {
        String value = "";
        TextValue record = Global.configManager.getTextValue(code);
        if (record != null && !record.getValue().equalsIgnoreCase("")) {
            value = record.getValue().trim();

        }
        return value;
    }

    /**
     * Gives the largest power of two not above floor(value), and at least 1: 3.7 floors to 3 and
     * gives 2, 8.0 gives 8, and 0.4 floors to 0 and gives 1.
     */
    private static int floorPowerOfTwo(double value) {
        int result = Integer.highestOneBit((int) Math.floor(value));
        if (result == 0) {
            return 1;
        } else {
            return result;
        }
    }


    /**
     * Decodes an image from a content Uri, downsampling by a power of two toward maxWidth on the
     * longer side. Returns null when the bounds cannot be read or when anything throws.
     */
    public static Bitmap decodeScaledBitmap(Uri photoUri, Context mCxt, int maxWidth) {
        Bitmap bmp = null;
        try {
            InputStream is = mCxt.getContentResolver().openInputStream(photoUri);

            //two pass decoding
            //1st pass: decodeStream with no scaling to get image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: no pixels are allocated and only outWidth and outHeight are filled
            // in; they stay -1 when the data cannot be decoded.
            options.inJustDecodeBounds = true;
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeStream(is, null, options);
            is.close();

            //original image size
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            if (imageWidth != -1 && imageHeight != -1) {
                // The longer side, not the width alone, is compared with maxWidth.
                int originalSize = (imageHeight > imageWidth) ? imageHeight : imageWidth;

                //decode scaled image
                double ratio = 1.0d; //bitmap scaling ratio
                if (originalSize > maxWidth) {
                    // The division is done on ints before widening to double: 4000/1000 gives 4.0
                    // and a sample size of 4 (1000 px), while 2500/1000 gives 2.0 and a sample
                    // size of 2 (1250 px).
                    ratio = originalSize / maxWidth;
                }
                //2nd pass: decode again to get scaled bitmap
                BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
                scaleOptions.inSampleSize = floorPowerOfTwo(ratio);//don't miss this step
                scaleOptions.inDither = true;
                scaleOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                is = mCxt.getContentResolver().openInputStream(photoUri);
                bmp = BitmapFactory.decodeStream(is, null, scaleOptions);
                is.close();
            }
        } catch (Exception e) {
            bmp = null;
        }
        return bmp;
    }

    /**
     * Takes the first row whose display name matches; LIKE treats % and _ in the name as
     * wildcards. The URI is built by appending the row id to the "external" images URI. Null when
     * no row matches.
     */
    public static Uri getMediaUriByName(String displayName, Context mCxt) {
        Uri photoUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        ContentResolver resolver = mCxt.getContentResolver();
        String[] projection = {MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?";
        String[] selectionArgs = {displayName};

        Cursor cursor = resolver.query(photoUri, projection, selection, selectionArgs, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        int idColumn = cursor.getColumnIndex(projection[0]);

        long id = cursor.getLong(idColumn);
        cursor.close();
        Uri photoSelected = Uri.parse(photoUri.toString() + "/" + id);
        return photoSelected;
    }


    /**
     * Chooses an inSampleSize from the file's byte count, then decodes the file and rotates it by
     * its EXIF tag through decodeRotatedBitmap.
     */
    public static Bitmap loadScaledBitmap(String path) {

        long fileSize = getFileSize(new File(path));

        // Size in units of 10,000 bytes: 300,000 bytes gives 30 and scale 1, 2 MB gives 200 and 2,
        // 8 MB gives 800 and 4, 20 MB gives 2000 and 8, 40 MB gives 4000 and 12, and above 45 MB
        // the scale is 16. A path that does not exist has size 0 and gets scale 1.
        long resolution = fileSize / 10000;
        int scale;
        if (resolution <= 50) {
            scale = 1;
        } else if (resolution > 50 && resolution <= 250) {
            scale = 2;
        } else if (resolution > 250 && resolution < 1500) {
            scale = 4;
        } else if (resolution >= 1500 && resolution < 3000) {
            scale = 8;
        } else if (resolution >= 3000 && resolution <= 4500) {
            scale = 12;
        } else {
            scale = 16;
        }


        return decodeRotatedBitmap(path, scale);
    }

    /**
     * True for null, empty or all-whitespace text and for the exact, case-sensitive string "null".
     */
    public static boolean isEmptyText(String value) {

        if (TextUtils.isEmpty(value)) {
            return true;
        }

        if (value.trim().equalsIgnoreCase("")) {
            return true;
        }

        if (value == null) {
            return true;
        }
        if (value.isEmpty()) {
            return true;
        }
        if (value.equals("null")) {
            return true;
        }
        return false;
    }


    /**
     * Loads image_url into the view asynchronously through Ion, showing a type-based placeholder
     * while loading and img_no_image if the load fails.
     */
    public static void loadPreviewImage(Context mcxt, int type, ImageView icImageView, String image_url) {
        int res;
        // typePreview and typeStatus each have their own placeholder; every other type shows the
        // logo.
        if (type == typePreview) {
            res = R.drawable.img_preview;
        } else if (type == typeStatus) {
            res = R.drawable.img_preview_status;
        } else {
            res = R.drawable.logo;
        }
        Ion.with(icImageView)
                .placeholder(res)
                .error(R.drawable.img_no_image)
                .smartSize(false)
                .load(image_url);
    }

    /**
     * Same placeholder and error handling as loadPreviewImage, but fitXY stretches the image to
     * fill the view in place of the smartSize(false) option.
     */
    public static void loadFitImage(Context mcxt, int type, ImageView icImageView, String image_url) {
        int res;
        if (type == typePreview) {
            res = R.drawable.img_preview;
        } else if (type == typeStatus) {
            res = R.drawable.img_preview_status;
        } else {
            res = R.drawable.logo;
        }
        Ion.with(icImageView)
                .placeholder(res)
                .error(R.drawable.img_no_image)
                .fitXY()
                .load(image_url);
    }


    /**
     * On Android 10 (Q) and later, isUri sends the string to decodeScaledBitmap with a 1000 px
     * limit; otherwise the file goes to loadScaledBitmap if it exists. Before Q the string is
     * always treated as a file path. A missing file gives null, and so does any exception, which
     * is first reported to Crashlytics.
     */
    public static Bitmap loadBitmapSafe(String imagePath, boolean isUri, Context mCxt) {
        Bitmap image = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (isUri) {
                    image = decodeScaledBitmap(Uri.parse(imagePath), mCxt, 1000);
                } else {
                    if (new File(imagePath).exists()) {
                        image = loadScaledBitmap(imagePath);
                    }
                }
            } else {
                if (imagePath != null) {
                    if (new File(imagePath).exists()) {
                        image = loadScaledBitmap(imagePath);
                    }
                }
            }

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return image;
    }

    /**
     * Lists the MediaStore images under Pictures/<app_folder>/, newest DATE_ADDED first, as
     * MediaItem objects carrying name, size, id and a content Uri.
     */
    public static ArrayList<MediaItem> listAppImages(Context mCxt){
        ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();
        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.RELATIVE_PATH,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATE_ADDED
        };

        // Show only images that are in a specific directory
        String selection = MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?";
        // When this argument has no % or _ characters, LIKE matches the whole relative path, so
        // images in deeper subfolders are left out.
        String[] selectionArgs = new String[] {
                Environment.DIRECTORY_PICTURES + "/" + mCxt.getResources().getString(R.string.app_folder) + "/"
        };

        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        Cursor query = mCxt.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );

        // getColumnIndexOrThrow throws IllegalArgumentException for an absent column before any
        // row is read.
        int idColumn = query.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        int nameColumn = query.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
        int sizeColumn = query.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
        while (query.moveToNext()) {
            long id = query.getLong(idColumn);
            String name = query.getString(nameColumn);
            int size = query.getInt(sizeColumn);
            // Each row's content Uri is made by appending its id to the external images
            // collection, so it can be opened through the content resolver.
            Uri contentUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    id
            );
            MediaItem one_media_item = new MediaItem();
            one_media_item.setName(name);
            one_media_item.setSize(size);
            one_media_item.setId(id);
            one_media_item.setUri(contentUri);

            mediaList.add(one_media_item);

        }
        query.close();



        return mediaList;
    }


    /**
     * Decodes a file with the given inSampleSize, then turns the result upright according to its
     * EXIF orientation tag.
     */
    public static Bitmap decodeRotatedBitmap(String file_path, int scale) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        Bitmap scaledBitmap = BitmapFactory.decodeFile(file_path, options);

        // If this constructor throws IOException, orientation falls back to normal and no rotation
        // is applied.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file_path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String orientString = exif != null ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
        // A missing orientation tag counts as normal orientation.
        int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

        // Only the three pure rotations set an angle. Normal, flipped or transposed orientations
        // leave it at 0, so createBitmap runs with no turn.
        int rotationAngle = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

        Matrix matrix = new Matrix();
        matrix.setRotate(rotationAngle, scaledBitmap.getWidth(), scaledBitmap.getHeight());
        // The result takes the size of the transformed bounds, so a 400x300 bitmap turned 90
        // degrees comes back 300x400; filtering is on.
        Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                matrix, true);

        return rotatedBitmap;
    }

    /**
     * Starts an Ion download of fileUrl into outputFile and returns at once, without waiting;
     * nothing tells the caller whether the write succeeded.
     */
    public static void downloadToFile(Context act, String flag, File outputFile, String fileUrl) {

        Ion.with(act)
                .load(fileUrl)

                .write(outputFile);

    }

    /**
     * Writes one int synchronously with commit. Returns false only when an exception is thrown,
     * and that exception is also sent to Crashlytics.
     */
    public static boolean savePrefInt(String key, int value, Context mCxt) {
        boolean res = true;
        try {
            SharedPreferences preferences = mCxt.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt(key, value);
            edit.commit();
        } catch (Exception e) {
            res = false;
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return res;

    }

    /**
     * Saves the bitmap as a PNG under Pictures/<app_folder> on primary external storage, shows a
     * toast for each outcome and returns the new content Uri.
     */
    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap, String displayName) {

        ContentValues values = new ContentValues();

        //this is the way where scoped storage implement
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/" + context.getResources().getString(R.string.app_folder));
        // IS_PENDING 1 keeps the new row hidden from other apps until the bytes are written and
        // the flag is cleared below.
        values.put(MediaStore.Images.Media.IS_PENDING,1);


        //get the uri of the primary external storage
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        //create new Photo on Mediastore
        Uri uri = context.getContentResolver().insert(collection,values);
        if (uri == null) {
            Toast.makeText(context, "Failed to create new MediaStore record", Toast.LENGTH_SHORT).show();
        } else {
            try {
                //place the bitmap into mediastore
                try (OutputStream stream = context.getContentResolver().openOutputStream(uri)) {
                    // A false result from compress is turned into an exception, so the catch block
                    // below removes the half-made row.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                        throw new IOException("Failed to write the bitmap");
                    }
                }
                values.clear();
                // Clearing the pending flag publishes the finished image.
                values.put(MediaStore.Images.Media.IS_PENDING,0);
                context.getContentResolver().update(uri,values,null,null);
                Toast.makeText(context, "Photo created" , Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
                // The row that could not be written is removed, and no Uri is handed back.
                context.getContentResolver().delete(uri, null, null);
                uri = null;
                Toast.makeText(context, "Failed to store photo", Toast.LENGTH_SHORT).show();
            }
        }

        // Null when the insert or the write fails.
        return uri;
    }
    /**
     * Mirrors the bitmap left to right with an x-scale of -1 and keeps its width and height.
     * Unlike the other helpers it is an instance method, so it needs an ImageUtils object.
     */
    public Bitmap flipHorizontal(Bitmap in) {

        // Setup matrix for in scale
        Matrix matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);

        // Create out bitmap with the new settings
        Bitmap out = Bitmap.createBitmap(
                in, 0, 0, in.getWidth(), in.getHeight(), matrix, true);

        return out;
    }

}
