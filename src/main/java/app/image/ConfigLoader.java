/*
 * Keeps the app's remote config, "our apps" list, cached frames, sticker packs and stickers in one
 * SQLite database. Config values sit in a code/value table. putValue upserts them, and getText and
 * getInt read them back with defaults, which is how buildAdConfig fills a Preferences. The list
 * tables are written one JSON object at a time. Each table's key or UNIQUE constraint decides
 * whether a repeated item replaces the stored row or is dropped. Every public method catches its
 * own exceptions, so a failed write stores nothing and a failed read returns whatever was built
 * before the failure.
 */
package app.image;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The app's local store: remote config text values, the "our apps" list, cached frames, sticker
 * packs and stickers. All values go in through ContentValues and selection arguments.
 */
public class ConfigLoader extends SQLiteOpenHelper {
    /**
     * Raising DB_VERSION makes onUpgrade run, which drops every table and all stored data.
     */
    private static final String DB_NAME = "altelor.db";
    private static final int DB_VERSION = 1;

    /**
     * These table names are shared by onCreate, onUpgrade and every query, so renaming one means
     * changing it everywhere it is used.
     */
    private static final String T_CONFIG = "config";
    private static final String T_APPS = "apps";
    private static final String T_FRAMES = "frames";
    private static final String T_PACKS = "sticker_packs";
    private static final String T_STICKERS = "stickers";

    public ConfigLoader(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // code is the primary key, so there is at most one row per code and putValue's
        // CONFLICT_REPLACE overwrites it.
        db.execSQL("CREATE TABLE " + T_CONFIG + " (code TEXT PRIMARY KEY, value TEXT)");
        // apps has no uniqueness constraint, so addApp adds a duplicate row unless clearApps has
        // emptied the table first.
        db.execSQL("CREATE TABLE " + T_APPS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, icon TEXT,"
                + " package_name TEXT, sort_order INTEGER)");
        // UNIQUE(type, folder, frame_id) is what lets cacheFrame's CONFLICT_IGNORE keep the first
        // copy of a frame.
        db.execSQL("CREATE TABLE " + T_FRAMES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, folder TEXT,"
                + " frame_id INTEGER, frame_name TEXT, frame_path TEXT, UNIQUE(type, folder, frame_id))");
        // id is the server's pack id, not autoincremented, so saving the same pack again replaces
        // its row.
        db.execSQL("CREATE TABLE " + T_PACKS + " (id INTEGER PRIMARY KEY, name TEXT, code TEXT, count INTEGER, icon TEXT)");
        // UNIQUE(pack_id, sticker_id) makes a repeated sticker of the same pack a no-op in
        // saveSticker.
        db.execSQL("CREATE TABLE " + T_STICKERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pack_id INTEGER,"
                + " sticker_id INTEGER, name TEXT, file TEXT, UNIQUE(pack_id, sticker_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is done: all five tables are dropped and recreated empty, so config, apps
        // and caches must be fetched again.
        db.execSQL("DROP TABLE IF EXISTS " + T_CONFIG);
        db.execSQL("DROP TABLE IF EXISTS " + T_APPS);
        db.execSQL("DROP TABLE IF EXISTS " + T_FRAMES);
        db.execSQL("DROP TABLE IF EXISTS " + T_PACKS);
        db.execSQL("DROP TABLE IF EXISTS " + T_STICKERS);
        onCreate(db);
    }

    // ---- config text values ----

    private void putValue(String code, String value) {
        ContentValues cv = new ContentValues();
        cv.put("code", code);
        cv.put("value", value);
        // An upsert by code, so a later call with the same code wins; errors here reach the try
        // blocks of applyConfig and addPlacement.
        getWritableDatabase().insertWithOnConflict(T_CONFIG, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored value for code, or null when there is none. */
    public TextValue getTextValue(String code) {
        // Stays null when no row matches, which getText turns into "".
        TextValue record = null;
        Cursor c = null;
        try {
            c = getReadableDatabase().query(T_CONFIG, new String[]{"value"}, "code = ?",
                    new String[]{code}, null, null, null);
            // Only the first row is read, and the primary key allows no second one.
            if (c.moveToFirst()) {
                record = new TextValue();
                record.setValue(c.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released even when the query or read throws.
            if (c != null) c.close();
        }
        return record;
    }

    /** Stores every scalar value of the config result by its key, plus "sync_time". */
    public void applyConfig(JSONObject result, String syncTime) {
        try {
            Iterator<String> keys = result.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = result.get(key);
                // Nested arrays, objects and JSON null are skipped; everything else is stored as
                // text.
                if (value instanceof JSONArray || value instanceof JSONObject || value == JSONObject.NULL) {
                    continue;
                }
                // String.valueOf turns the number 1 into "1" and the boolean true into "true".
                // buildAdConfig treats only "1" as on, so flags must arrive as 1 or "1".
                putValue(key, String.valueOf(value));
            }
            // Written after the loop, so an exception partway through keeps the keys stored so far
            // but no new sync_time.
            putValue("sync_time", syncTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Stores a placement's unit id under its placement code. */
    public void addPlacement(JSONObject placement) {
        try {
            // Goes into the same config table, so a placement code equal to a config key
            // overwrites that value; a missing key throws before anything is stored.
            putValue(placement.getString("placement_code"), placement.getString("unit_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing rows and null values both read as "", and surrounding whitespace is trimmed, so " 1
     * " reads as "1".
     */
    private String getText(String code) {
        TextValue record = getTextValue(code);
        if (record == null || record.getValue() == null) {
            return "";
        }
        return record.getValue().trim();
    }

    /**
     * "" and non-integers such as "15.0" fail to parse and give 0, while "15" gives 15.
     */
    private int getInt(String code) {
        try {
            return Integer.parseInt(getText(code));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Ad config from the stored values; missing values read as "", 0 and false. */
    public Preferences buildAdConfig() {
        Preferences config = new Preferences();
        config.setLastSyncTime(getText("sync_time"));
        config.setSyncInterval(getInt("sync_interval"));
        // Only the exact text "1" enables; "0", "true" or a missing value gives false.
        config.setEnabled(getText("ads_enabled").equals("1"));
        config.setVisible(getText("banner_enabled").equals("1"));
        config.setTotal(getInt("banner_retry"));
        return config;
    }

    // ---- our apps ----

    public void clearApps() {
        try {
            // Deletes every row; addApp is then called once per app to rebuild the list.
            getWritableDatabase().delete(T_APPS, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * order becomes sort_order; if any of the three keys is missing, getString throws before the
     * insert and that app is skipped.
     */
    public void addApp(JSONObject app, int order) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("name", app.getString("app_name"));
            cv.put("icon", app.getString("app_icon"));
            cv.put("package_name", app.getString("app_package"));
            cv.put("sort_order", order);
            getWritableDatabase().insert(T_APPS, null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The stored apps in their order; empty when there are none. */
    public ArrayList<AppItem> getAppList() {
        ArrayList<AppItem> list = new ArrayList<>();
        Cursor c = null;
        try {
            // Sorted by sort_order, then _id, so apps with equal order keep their insertion order.
            c = getReadableDatabase().query(T_APPS, new String[]{"name", "icon", "package_name"},
                    null, null, null, null, "sort_order, _id");
            while (c.moveToNext()) {
                AppItem item = new AppItem();
                item.setName(c.getString(0));
                item.setIcon(c.getString(1));
                item.setPackageName(c.getString(2));
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    // ---- frames ----

    /** The frames cached for (type, folder) in the order they were cached, or null when none. */
    public ArrayList<FrameItem> getCachedFrames(int type, String folder) {
        // Remains null when the query returns no rows or fails before the first one, which callers
        // must check for.
        ArrayList<FrameItem> list = null;
        Cursor c = null;
        try {
            c = getReadableDatabase().query(T_FRAMES, new String[]{"frame_id", "frame_name", "frame_path"},
                    "type = ? AND folder = ?", new String[]{String.valueOf(type), folder}, null, null, "_id");
            while (c.moveToNext()) {
                if (list == null) list = new ArrayList<>();
                FrameItem item = new FrameItem();
                item.setFrameId(c.getInt(0));
                item.setFrameName(c.getString(1));
                item.setFramePath(c.getString(2));
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    /** Caches a frame for (type, folder); a frame id already cached there is left as it is. */
    public void cacheFrame(JSONObject frame, int type, String folder) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("type", type);
            cv.put("folder", folder);
            cv.put("frame_id", frame.getInt("frame_id"));
            cv.put("frame_name", frame.getString("frame_name"));
            cv.put("frame_path", frame.getString("frame_path"));
            // A frame already cached under the same type, folder and frame_id keeps its old name
            // and path; the new values are dropped.
            getWritableDatabase().insertWithOnConflict(T_FRAMES, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- sticker packs ----

    /** Saves one item of the packs list, replacing a pack with the same id. */
    public void saveStickerPack(JSONObject pack) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", pack.getInt("sticker_pkg_id"));
            cv.put("name", pack.getString("sticker_pkg_name"));
            cv.put("code", pack.getString("sticker_pkg"));
            cv.put("count", pack.getInt("sticker_count"));
            cv.put("icon", pack.getString("sticker_pkg_icon"));
            // Replaces the whole row for an existing id, so changed names, counts or icons
            // overwrite the old ones.
            getWritableDatabase().insertWithOnConflict(T_PACKS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The saved packs (code = id, name, label = pack code, count, color = icon URL), or null when none. */
    public ArrayList<ProductInfo> getStickerPacks() {
        // null rather than empty when there are no packs; getStickersByPackage, by contrast,
        // returns an empty list.
        ArrayList<ProductInfo> list = null;
        Cursor c = null;
        try {
            c = getReadableDatabase().query(T_PACKS, new String[]{"id", "name", "code", "count", "icon"},
                    null, null, null, null, "id");
            while (c.moveToNext()) {
                if (list == null) list = new ArrayList<>();
                ProductInfo pack = new ProductInfo();
                pack.setCode(c.getInt(0));
                pack.setName(c.getString(1));
                pack.setLabel(c.getString(2));
                pack.setCount(c.getInt(3));
                pack.setColor(c.getString(4));
                list.add(pack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    // ---- stickers ----

    /** Saves a sticker of the pack; a sticker id already stored for the pack is left as it is. */
    public void saveSticker(JSONObject sticker, Integer packId) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("pack_id", packId);
            cv.put("sticker_id", sticker.getInt("sticker_id"));
            cv.put("name", sticker.getString("sticker_name"));
            cv.put("file", sticker.getString("sticker_file"));
            // A sticker already stored for the pack keeps its old name and file.
            getWritableDatabase().insertWithOnConflict(T_STICKERS, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The pack's stickers (code = id, name = URL path, label = file name); empty when none. */
    public ArrayList<ItemRecord> getStickersByPackage(Integer packId) {
        // Starts empty, so callers get an empty list both when there are no stickers and when the
        // query fails.
        ArrayList<ItemRecord> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().query(T_STICKERS, new String[]{"sticker_id", "name", "file"},
                    "pack_id = ?", new String[]{String.valueOf(packId)}, null, null, "_id");
            while (c.moveToNext()) {
                ItemRecord record = new ItemRecord();
                record.setCode(c.getInt(0));
                record.setName(c.getString(1));
                record.setLabel(c.getString(2));
                list.add(record);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return list;
    }
}
