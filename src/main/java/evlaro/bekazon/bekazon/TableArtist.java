/*
 * Reads and writes the artist table through the shared database helper. Each call opens the
 * database when it is needed, and the caller closes it with close().
 */
package evlaro.bekazon.bekazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class TableArtist extends BekazonDatabase {

    public TableArtist(Context context) {
        super(context);
    }

    /** s holds id, name, alias, thumbnail and date_added, in that order. */
    public void addArtist(String[] s) {
        ContentValues cv = new ContentValues();
        cv.put("_id", s[0]);
        cv.put("artist_name", s[1]);
        cv.put("artist_alias", s[2]);
        cv.put("artist_thumbnail", s[3]);
        cv.put("date_added", s[4]);
        // If the _id is already stored, SQLiteDatabase.insert returns -1 instead of throwing, so
        // the existing row stays and the new one is dropped.
        getWritableDatabase().insert("artist", null, cv);
    }

    public Artist findById(String id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM artist WHERE _id = ?", new String[] {id});
        Artist artist = null;
        if (c.moveToFirst()) {
            // Built with the id that was asked for; name and date_added are not read.
            artist = new Artist(id,
                    c.getString(c.getColumnIndex("artist_alias")),
                    c.getString(c.getColumnIndex("artist_thumbnail")));
        }
        c.close();
        return artist;
    }

    public void updateArtist(String id, ContentValues cv) {
        getWritableDatabase().update("artist", cv, "_id = ?", new String[] {id});
    }

    /** Every artist, or when saved only those with a downloaded chapter. */
    public Cursor listOfArtists(boolean saved) {
        // With saved set, only artists with at least one chapter whose date_downloaded is set are
        // kept.
        return getReadableDatabase().rawQuery("SELECT * FROM artist" + (saved
                ? " WHERE _id IN (SELECT artist_id FROM chapter WHERE date_downloaded IS NOT NULL)"
                : ""), null);
    }

    public String getLatestDateAdded() {
        // MAX compares the TEXT values as strings, which orders "yyyy-MM-dd HH:mm:ss" values by
        // time. It gives null when the table is empty.
        return firstValue("SELECT MAX(date_added) FROM artist");
    }
}
