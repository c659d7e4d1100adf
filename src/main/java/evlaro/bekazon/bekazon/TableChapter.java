/*
 * Reads and writes chapter rows in the shared database. Chapters are keyed by their own _id, and
 * their owner is found through artist_id. A chapter counts as saved once its date_downloaded is
 * set, and both listOfChapters here and TableArtist.listOfArtists filter on that.
 */
package evlaro.bekazon.bekazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class TableChapter extends BekazonDatabase {

    public TableChapter(Context context) {
        super(context);
    }

    /** s holds artist_id, id, name, alias, thumbnail and date_added, in that order. */
    public void addChapter(String[] s) {
        ContentValues cv = new ContentValues();
        cv.put("artist_id", s[0]);
        cv.put("_id", s[1]);
        cv.put("chapter_name", s[2]);
        cv.put("chapter_alias", s[3]);
        cv.put("chapter_thumbnail", s[4]);
        cv.put("date_added", s[5]);
        // A duplicate _id makes insert return -1, so the stored row stays unchanged.
        getWritableDatabase().insert("chapter", null, cv);
    }

    /** The artist's chapters, or when saved only the downloaded ones. */
    public Cursor listOfChapters(String artistId, boolean saved) {
        // The filter keeps a chapter only when date_downloaded is not null, whatever its value.
        return getReadableDatabase().rawQuery("SELECT * FROM chapter WHERE artist_id = ?"
                + (saved ? " AND date_downloaded IS NOT NULL" : ""), new String[] {artistId});
    }

    public void updateChapter(String id, ContentValues cv) {
        // Only the columns in cv change; for example, setting date_downloaded marks the chapter as
        // saved.
        getWritableDatabase().update("chapter", cv, "_id = ?", new String[] {id});
    }

    public void removeChapterById(String id) {
        // Deletes the chapter row only; its artwork rows stay until removeArtworkByChapterId
        // removes them.
        getWritableDatabase().delete("chapter", "_id = ?", new String[] {id});
    }

    public Chapter findById(String id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM chapter WHERE _id = ?", new String[] {id});
        Chapter chapter = null;
        if (c.moveToFirst()) {
            // Chapter's constructor takes the id, name and thumbnail; the alias, read flag and
            // download date are set afterwards.
            chapter = new Chapter(id,
                    c.getString(c.getColumnIndex("chapter_name")),
                    c.getString(c.getColumnIndex("chapter_thumbnail")));
            chapter.alias = c.getString(c.getColumnIndex("chapter_alias"));
            chapter.hasRead = c.getInt(c.getColumnIndex("has_read"));
            // null while the chapter is not downloaded.
            chapter.downloadDate = c.getString(c.getColumnIndex("date_downloaded"));
        }
        c.close();
        return chapter;
    }

    public String getLatestDateAdded() {
        return firstValue("SELECT MAX(date_added) FROM chapter");
    }
}
