/*
 * Stores each chapter's artwork addresses as rows tied to the artist and chapter ids, and lists or
 * deletes them.
 */
package evlaro.bekazon.bekazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class TableArtwork extends BekazonDatabase {

    public TableArtwork(Context context) {
        super(context);
    }

    /** name is the artwork's address. */
    public void addArtwork(String artistId, String chapterId, String name) {
        ContentValues cv = new ContentValues();
        cv.put("artist_id", artistId);
        cv.put("chapter_id", chapterId);
        cv.put("name", name);
        // The AUTOINCREMENT _id grows with each insert, and listOfArtworks orders by it to return
        // the pages in the order they were added.
        getWritableDatabase().insert("artwork", null, cv);
    }

    /** The chapter's artworks in the order they were added. */
    public Cursor listOfArtworks(String artistId, String chapterId) {
        return getReadableDatabase().rawQuery(
                "SELECT * FROM artwork WHERE artist_id = ? AND chapter_id = ? ORDER BY _id",
                new String[] {artistId, chapterId});
    }

    public void removeArtworkByChapterId(String chapterId) {
        // Matches on chapter id alone, so the rows go whatever artist they belong to.
        getWritableDatabase().delete("artwork", "chapter_id = ?", new String[] {chapterId});
    }
}
