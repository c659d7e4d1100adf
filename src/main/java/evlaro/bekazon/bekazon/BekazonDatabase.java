package evlaro.bekazon.bekazon;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one database that holds the artist, chapter, artwork and update_log tables; each table's
 * class opens it on its own and closes it with close().
 */
public class BekazonDatabase extends SQLiteOpenHelper {

    public BekazonDatabase(Context context) {
        super(context, "bekazon.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE artist (_id TEXT PRIMARY KEY, artist_name TEXT, artist_alias TEXT,"
                + " artist_thumbnail TEXT, date_added TEXT, has_read INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE chapter (_id TEXT PRIMARY KEY, artist_id TEXT, chapter_name TEXT,"
                + " chapter_alias TEXT, chapter_thumbnail TEXT, date_added TEXT,"
                + " has_read INTEGER NOT NULL DEFAULT 0, date_downloaded TEXT)");
        db.execSQL("CREATE TABLE artwork (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist_id TEXT,"
                + " chapter_id TEXT, name TEXT)");
        db.execSQL("CREATE TABLE update_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, date_checked TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The first column of the query's first row, or null. */
    String firstValue(String sql) {
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }
}
