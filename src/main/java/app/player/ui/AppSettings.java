/*
 * Keeps the app's settings in two stores: a JSON object saved as one string in SharedPreferences,
 * and a SQLite table "postable" with one row per path holding playback position, duration, cue
 * list, flag bits and last-modified time. getInstance builds one shared instance on its first
 * call, loading the JSON, opening the database, trimming old rows and moving older list entries
 * out of the JSON. After that it only counts callers, and release closes everything when that
 * count drops to zero. The put methods change the JSON in memory and set dirty, and save writes it
 * back. saveList and loadList keep lists as newline-separated text files in the app's files
 * directory, each with a .backup copy.
 */
package app.player.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.Surface;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;


import jp.gr.java_conf.dbit.cndplayer.ExportHistory;
import jp.gr.java_conf.dbit.cndplayer.HistoryObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {

    /**
     * Holds one table row in memory while onUpgrade rebuilds the table.
     */
    public static class PostRow {
        public PostRow(String path, int position, long modifiedDate, int duration, String cuelist, int flags) {
            this.path = path;
            this.position = position;
            this.modifiedDate = modifiedDate;
            this.duration = duration;
            this.cuelist = cuelist;
            this.flags = flags;
        }

        public String path;
        public int position;
        public long modifiedDate;
        public int duration;
        public String cuelist;
        public int flags;
    }

    /**
     * Opens the database at DB_VERSION. onCreate builds the six-column table for a fresh install,
     * and onUpgrade is left to rebuild older tables.
     */
    public static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context ctx) {
            super(ctx, "radioplayer.db",null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqldb) {
            sqldb.execSQL("create table postable ( path text PRIMARY KEY, position integer not null, modified_date integer not null, duration integer, cuelist text, flags integer);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) {
            // Only an upgrade from version 5 rebuilds the table. All rows are read first, because
            // dropping the table would lose them.
            if(oldVer==5) {
                ArrayList<PostRow> posts = new ArrayList<>();
                Cursor cursor = sqLiteDatabase.query("postable", null, null, null, null, null, null, null);
                int cnt = cursor.getCount();
                cursor.moveToFirst();
                for (int i = 0; i < cnt; i++) {
                    // Columns are read by position 0 to 4, so this depends on the version 5 table
                    // keeping path, position, modified_date, duration and cuelist in that order.
                    String path = cursor.getString(0);
                    int position = cursor.getInt(1);
                    long modifiedDate = cursor.getLong(2);
                    int duration = cursor.getInt(3);
                    String cuelist = cursor.getString(4);
                    // Rows from before the flags column exist get flags 0, so getFlags returns 0
                    // for them under any mask.
                    posts.add(new PostRow(path,position,modifiedDate,duration,cuelist,0));
                    cursor.moveToNext();
                }
                cursor.close();
                // Dropping and recreating the table adds the flags column. The rows saved above
                // are then inserted again, one by one.
                sqLiteDatabase.execSQL("drop table postable;");
                sqLiteDatabase.execSQL("create table postable ( path text PRIMARY KEY, position integer not null, modified_date integer not null, duration integer, cuelist text, flags integer);");
                for (int i = 0; i < cnt; i++) {
                    PostRow row = posts.get(i);
                    ContentValues values = new ContentValues();
                    values.put("path", row.path);
                    values.put("position", row.position);
                    values.put("modified_date", row.modifiedDate);
                    values.put("duration", row.duration);
                    values.put("cuelist", row.cuelist);
                    values.put("flags", row.flags);
                    sqLiteDatabase.insert("postable", null, values);
                }
            }
        }
    }

    private static final int DB_VERSION = 6;
    /**
     * save locks on this object while it stamps the version and writes the JSON string to the
     * preferences editor.
     */
    public static final Object lock = new Object();
    public static AppSettings instance;
    /**
     * Goes up by one on each getInstance call and down by one on each release; the instance is
     * closed only when it reaches zero.
     */
    public static int refCount = 0;
    public static Context appContext;

    /**
     * Ends with "/", so a file name can simply be appended, as saveList, loadList and readFile
     * callers do.
     */
    public static String dataDir;
    public static Surface surface = null;
    public static SurfaceView surfaceView = null;
    public static boolean surfaceReady = false;
    public static boolean playing = false;

    public SharedPreferences prefs;
    public JSONObject json;
    public boolean dirty = false;
    public SQLiteDatabase db;
    /**
     * exportJson leaves out these keys along with any key that starts with "STORAGE:" or "token:".
     */
    public String[] excludedKeys = {
            "dir_info",
            "favorite",
            "GDPR",
            "curent_tab",
            "playlist_index",
            "playlist_path",
            "playlist_mode",
            "playlist",
            "current_duration",
            "current_file",
            "current_path",
            "REWARD_OMIKUJI",
            "REWARD_EXPIRE_TIME",
            "REWARD_LOAD_COUNT",
    };

    public static AppSettings getInstance(Context ctx) {
        if(instance == null) {
            instance = new AppSettings();
            appContext = ctx;

            instance.prefs = ctx.getSharedPreferences("common_setting", Context.MODE_PRIVATE);

            // Set only when the instance is first built, so every later list file uses the same
            // directory.
            dataDir = ctx.getFilesDir().getPath()+"/";
            String txt = instance.prefs.getString("json","");
            if(txt==null || txt.isEmpty()) {
                instance.json = new JSONObject();
            }
            else {
                try {
                    instance.json = new JSONObject(txt);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unreadable text starts the settings over. Its version is unknown, so it
                    // counts as current: the move below would empty the stored lists.
                    instance.json = new JSONObject();
                    instance.putInt("version", 101);
                }
                // Loading is not a change, so a save straight after loading writes nothing unless
                // migration or a put changes the JSON.
                instance.dirty = false;
            }

            // Opening the database runs DbHelper.onCreate or onUpgrade if they are needed, before
            // the row count below is taken.
            instance.db = new DbHelper(ctx).getWritableDatabase();
            long num = DatabaseUtils.queryNumEntries(instance.db, "postable");
            // keep only the 1000 most recently modified rows once the table grows past 1100
            if(num>=1100) {
                // Example: with 1150 rows, offset 1000 gives the date of the 1001st newest row.
                // Only rows with a strictly smaller date are deleted, so that row and any rows
                // sharing its date stay.
                Cursor cursor = instance.db.rawQuery("select modified_date from postable order by modified_date desc limit 1 offset 1000", null);
                long cutoff = -1;
                boolean found = cursor.moveToFirst();
                if(found)
                    cutoff = cursor.getLong(cursor.getColumnIndex("modified_date"));
                cursor.close();

                // A cutoff of 0 or less deletes nothing. Rows inserted by updateFlags have
                // modified_date 0, so they are the first to fall below any positive cutoff.
                if(cutoff>0)
                    instance.db.delete("postable", "modified_date<"+cutoff, null);
            }
            // A missing version reads as 0. Each save stamps version 101, so after this move has
            // been saved it does not run again.
            if(instance.getInt("version", 0)<=100) {
                List<String> list = instance.getStringList("playlist");
                // The "playlist" and "favorite" arrays are handed to the fragments' own storage
                // and then removed from the JSON. An absent key gives an empty list.
                PlaylistFragment.savePlaylistData(instance, list);
                instance.remove("playlist");

                list = instance.getStringList("favorite");
                BrowserFragment.saveFavorites(instance, list);
                instance.remove("favorite");

                instance.save();
            }
        }
        // Each call, the first one included, must be matched by one release.
        refCount++;
        return instance;
    }

    /**
     * Once the count reaches zero or below, this closes the database and drops the instance so
     * that the next getInstance builds a new one. JSON changes that have not been saved are lost,
     * so save must come before the last release.
     */
    public static void release() {
        refCount--;
        if(refCount>0)
            return;
        if(instance != null) {
            instance.db.close();
            instance.db = null;
            instance.json = null;
            appContext = null;
            instance = null;
        }
    }

    /**
     * Marks the settings dirty so that the next save writes them. A JSONException clears dirty
     * instead.
     */
    public void putInt(String key, int value) {
        try {
            json.put(key, value);
            dirty = true;
        }
        catch(JSONException e) {
            dirty = false;
        }
    }

    /**
     * Writes the offset on the first line and then one item per line. Example: offset 3 with items
     * [a, b] gives "3\na\nb\n". The old file is first renamed to name.backup, which replaces any
     * older backup.
     */
    public void saveList(String filename, List<String> items, int offset) {
        File file = new File(AppSettings.dataDir + filename);
        File backup = new File(AppSettings.dataDir + filename + ".backup");
        try {
            if(file.exists()) {
                if(backup.exists())
                    backup.delete();
                file.renameTo(backup);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        try {
            // loadList returns this offset line as element 0, followed by the items.
            StringBuilder sb = new StringBuilder(Integer.toString(offset)+"\n");
            for(String path: items) {
                sb.append(path);
                sb.append("\n");
            }
            try (FileOutputStream out = new FileOutputStream(AppSettings.dataDir+filename)) {
                // getBytes uses the platform default charset, which is UTF-8 on Android. readFile
                // decodes the same way.
                out.write(sb.toString().getBytes());
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void putString(String key, String value) {
        try {
            json.put(key, value);
            dirty = true;
        }
        catch(JSONException e) {
            dirty = false;
        }
    }

    /**
     * Reads the whole file in 4096-byte chunks and decodes it with the default charset. A missing
     * file throws FileNotFoundException to the caller.
     */
    public static String readFile(String filename) throws IOException {
        String str;
        FileInputStream inputStream = null;
        try {
            byte[] buf = new byte[4096];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            inputStream = new FileInputStream(filename);
            while (true) {
                int len = inputStream.read(buf);
                if(len <= 0)
                    break;
                output.write(buf, 0, len);
            }
            inputStream.close();
            str = output.toString();
        }
        catch (Throwable th) {
            if(inputStream != null)
                inputStream.close();
            throw th;
        }
        inputStream.close();
        return str;
    }

    /**
     * Element 0 of the result is the offset line that saveList wrote. The backup is read only when
     * the main file exists but is empty. If both are empty, or any read throws (for example
     * because the main file is missing), the result is ["0"].
     */
    public List<String> loadList(String filename) {
        String text = "";
        try {
            text = readFile(AppSettings.dataDir+filename);
            if(text.length()==0)
                text = readFile(AppSettings.dataDir+filename + ".backup");
            if(text.length()==0) {
                ArrayList<String> ret = new ArrayList<>();
                ret.add("0");
                return ret;
            }
        }
        catch(Exception ignored) {
            text = "0";
        }

        try {
            // split drops trailing empty strings, so "3\na\nb\n" gives [3, a, b]. Copying into an
            // ArrayList gives the caller a list it can change.
            return new ArrayList<>(Arrays.asList(text.split("\n")));
        } catch(Exception ignored) {
            ArrayList<String> ret = new ArrayList<>();
            ret.add("0");
            return ret;
        }
    }

    public void deletePost(String path) {
        try {
            db.delete("postable", "path=?", new String[] { path });
        }
        catch (SQLException ignored) {
            //ignore
        }
    }

    /**
     * Builds a list of every table row in path order. version 6 matches DB_VERSION. A SQLException
     * returns whatever rows were gathered before it.
     */
    public ExportHistory exportHistory() {
        ExportHistory history = new ExportHistory();
        history.version = 6;
        history.list = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery("select * from postable order by path", null);
            int cnt = cursor.getCount();
            int idxPath = cursor.getColumnIndex("path");
            int idxPos = cursor.getColumnIndex("position");
            int idxDate = cursor.getColumnIndex("modified_date");
            int idxDur = cursor.getColumnIndex("duration");
            int idxCuelist = cursor.getColumnIndex("cuelist");
            int idxFlags = cursor.getColumnIndex("flags");
            cursor.moveToFirst();
            for(int i=0; i<cnt; i++) {
                HistoryObject obj = new HistoryObject();
                obj.path = cursor.getString(idxPath);
                // Positions and durations are stored as integer milliseconds and exported as float
                // seconds. Example: 90500 becomes 90.5.
                obj.position = ((float)cursor.getInt(idxPos))/1000.0f;
                obj.duration = ((float)cursor.getInt(idxDur))/1000.0f;
                obj.modified_date = cursor.getLong(idxDate);
                obj.cuelist = cursor.getString(idxCuelist);
                obj.flags = cursor.getInt(idxFlags);
                history.list.add(obj);
                cursor.moveToNext();
            }
            cursor.close();
        }
        catch(SQLException ignored) {
        }
        return history;
    }

    /**
     * Returns "" when the path is null, when the path has no row, or when the row's cue list is
     * null.
     */
    public String getCuelist(String path) {
        if(path==null)
            return "";

        String cuelist = null;
        String[] args = { path };
        Cursor cursor = db.query(
                "postable",
                new String[] { "cuelist" },
                "path=?", args, null, null, null, null
        );
        boolean found = cursor.moveToFirst();
        if(found) {
            cuelist = cursor.getString(cursor.getColumnIndex("cuelist"));
        }
        cursor.close();
        return cuelist!=null ? cuelist : "";
    }

    /**
     * values, when given, needs at least two slots and receives {position, duration}. Both are -1
     * when there is no row; the return value is the position.
     */
    public int getPositionAndDuration(String filename, int[] values) {
        // -1 is returned both for a null filename and when there is no row; in both cases values
        // is not touched if filename is null.
        int ret = -1;
        if(filename==null)
            return ret;

        int dur = -1;
        String[] args = { filename };
        Cursor cursor = db.query(
                "postable",
                new String[] { "position, duration" },
                "path=?", args, null, null, null, null
        );
        boolean found = cursor.moveToFirst();
        if(found) {
            ret = cursor.getInt(cursor.getColumnIndex("position"));
            dur = cursor.getInt(cursor.getColumnIndex("duration"));
        }
        cursor.close();

        if(values!=null) {
            values[0] = ret;
            values[1] = dur;
        }
        return ret;
    }

    /**
     * Returns the stored flags ANDed with mask, or 0 when there is no row. Example: flags 0b101
     * with mask 0b100 gives 4.
     */
    public int getFlags(String filename, int mask) {
        int ret = 0;
        if(filename==null)
            return ret;

        String[] args = { filename };
        Cursor cursor = db.query(
                "postable",
                new String[] { "flags" },
                "path=?", args, null, null, null, null
        );
        boolean found = cursor.moveToFirst();
        if(found) {
            ret = cursor.getInt(cursor.getColumnIndex("flags")) & mask;
        }
        cursor.close();
        return ret;
    }

    public void insertIfAbsent(String filename, int duration) {
        if(filename==null)
            return;

        String[] args = { filename };
        // The empty projection only tests whether a row for this path exists.
        Cursor cursor = db.query(
                "postable",
                new String[] {},
                "path=?", args, null, null, null, null
        );
        boolean found = cursor.moveToFirst();
        cursor.close();
        if(found)
            return;

        // A new row starts at position 0 with the current time as modified_date. flags is not set
        // here.
        ContentValues values = new ContentValues();
        values.put("path", filename);
        values.put("position", 0);
        values.put("modified_date", System.currentTimeMillis());
        values.put("duration", duration);
        values.put("cuelist", "");
        try {
            db.insert("postable", null, values);
        }
        catch (SQLException ignored) {
            //ignore
        }
    }

    public void insertOrUpdateCuelist(String path, String cuelist) {
        if(path==null)
            return;

        String[] args = { path };
        Cursor cursor = db.query(
                "postable",
                new String[] {},
                "path=?", args, null, null, null, null
        );
        boolean found = cursor.moveToFirst();
        cursor.close();
        // An existing row keeps its position and duration; only the cue list and modified_date
        // change.
        if(found) {
            updateCuelist(path, cuelist);
            return;
        }

        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("position", 0);
        values.put("modified_date", System.currentTimeMillis());
        values.put("duration", 0);
        values.put("cuelist", cuelist);
        try {
            db.insert("postable", null, values);
        }
        catch (SQLException ignored) {
            //ignore
        }
    }

    /**
     * Returns -1 when the path is null or has no row.
     */
    public int getPosition(String path) {
        int pos = -1;
        if(path==null)
            return pos;

        String[] args = { path };
        Cursor cursor = db.query(
                "postable",
                new String[] { "position" },
                "path=?", args, null, null, null, null
        );
        boolean found = cursor.moveToFirst();
        if(found)
            pos = cursor.getInt(cursor.getColumnIndex("position"));
        cursor.close();
        return pos;
    }

    /**
     * An existing row gets (old & mask) | bits, so mask selects which old bits are kept. Example:
     * old 0b0110, mask 0b0011, bits 0b1000 gives 0b1010.
     */
    public void updateFlags(String path, int bits, int mask) {
        if(path==null)
            return;

        ContentValues values = new ContentValues();
        String[] args = { path };
        Cursor cursor = db.query(
                "postable",
                new String[] {"flags"},
                "path = ?", args, null, null, null, null
        );
        boolean found = cursor.moveToFirst();
        if(found) {
            int flags = cursor.getInt(0);
            cursor.close();
            // Updating modified_date moves the row among the newest rows for the trim in
            // getInstance.
            values.put("modified_date", System.currentTimeMillis());
            values.put("flags", flags&mask|bits);
            db.update("postable", values, "path = ?", args);
            return;
        }
        cursor.close();
        try {
            values.put("path", path);
            // A row created here has position -1 and modified_date 0, and its flags are bits
            // alone; mask has no effect on it.
            values.put("position", -1);
            values.put("modified_date", 0);
            values.put("duration", 0);
            values.put("cuelist", "");
            values.put("flags", bits);
            db.insert("postable", null, values);
        }
        catch(SQLException ignored) {
            //ignore
        }
    }

    /**
     * Only updates a row that already exists, so a path with no row stays without one. The new
     * modified_date keeps the row out of the next trim.
     */
    public void setPosition(String path, int pos) {
        if(path==null)
            return;

        ContentValues values = new ContentValues();
        values.put("position", pos);
        values.put("modified_date", System.currentTimeMillis());
        String[] args = { path };
        db.update("postable", values, "path = ?", args);
    }

    /**
     * Like setPosition, this changes nothing if the path has no row.
     */
    public void setPositionAndDuration(String path, int pos, int duration) {
        if(path==null)
            return;

        ContentValues values = new ContentValues();
        values.put("position", pos);
        values.put("modified_date", System.currentTimeMillis());
        values.put("duration", duration);
        String[] args = { path };
        db.update("postable", values, "path = ?", args);
    }

    /**
     * insertOrUpdateCuelist calls this only after it has found a row for the path.
     */
    public void updateCuelist(String path, String cuelist) {
        ContentValues values = new ContentValues();
        values.put("modified_date", System.currentTimeMillis());
        values.put("cuelist", cuelist);
        String[] args = { path };
        db.update("postable", values, "path = ?", args);
    }

    /**
     * Returns defval when the key is missing or its value cannot be converted. org.json converts
     * compatible values, for example the string "true" to true.
     */
    public boolean getBoolean(String key, boolean defval) {
        try {
            return json.getBoolean(key);
        }
        catch(JSONException e) {
            return defval;
        }
    }

    public float getFloat(String key, float defval) {
        try {
            return (float)json.getDouble(key);
        }
        catch(JSONException e) {
            return defval;
        }
    }

    /**
     * Numbers with a fraction are truncated and numeric strings are parsed, so 7.9 gives 7 and "7"
     * gives 7.
     */
    public int getInt(String key, int defval) {
        try {
            return json.getInt(key);
        }
        catch(JSONException e) {
            return defval;
        }
    }

    public String getString(String key, String defval) {
        try {
            return json.getString(key);
        }
        catch(JSONException e) {
            return defval;
        }
    }

    /**
     * A missing key or a value that is not an array gives a new empty list.
     */
    public List<String> getStringList(String key) {
        try {
            JSONArray array = json.getJSONArray(key);
            ArrayList<String> ret = new ArrayList<>();
            for(int i=0; i<array.length(); i++) {
                ret.add(array.getString(i));
            }
            return ret;
        }
        catch(JSONException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Returns true when value differs from the current value, or from defval if the key is absent.
     * Example: key absent, defval false, value true returns true.
     */
    public boolean putBoolean(String key, boolean value, boolean defval) {
        boolean isChanged = getBoolean(key, defval) != value;
        try {
            json.put(key, value);
            dirty = true;
        }
        catch(JSONException e) {
            dirty = false;
        }
        return isChanged;
    }

    public void putFloat(String key, float value) {
        try {
            // A NaN or infinite value makes put throw JSONException, which clears dirty.
            json.put(key, (double)value);
            dirty = true;
        }
        catch(JSONException e) {
            dirty = false;
        }
    }

    /**
     * Sets dirty even when the key was not present.
     */
    public void remove(String key) {
        try {
            json.remove(key);
            dirty = true;
        } catch(Exception ignored) {}
    }

    /**
     * Writes nothing unless a put or remove has run since the last save. apply returns at once and
     * the preferences are written to disk later.
     */
    public void save() {
        if(!dirty)
            return;
        synchronized (lock) {
            putInt("version", 101);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("json", json.toString());
            editor.apply();
        }
        dirty = false;
    }

    /**
     * Returns "" once release has cleared json. Otherwise it copies the top-level values into a
     * new object, without the excluded keys and prefixes.
     */
    public String exportJson() {
        if(json==null)
            return "";
        JSONObject newjson = new JSONObject();
        Iterator<String> it = json.keys();
        while(it.hasNext()) {
            String key = it.next();
            if (Arrays.asList(excludedKeys).contains(key))
                continue;
            if (key.startsWith("STORAGE:") || key.startsWith("token:"))
                continue;
            try {
                newjson.putOpt(key, json.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newjson.toString();
    }

}
