/*
 * Reads every artist row once, at construction, into Artist objects. simple_list_item_1 shows each
 * object's toString, which is the alias.
 */
package evlaro.bekazon.bekazon;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

/**
 * Every stored artist, a plain text row each.
 */
public class SimpleArtistAdapter extends ArrayAdapter<Artist> {

    public SimpleArtistAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);

        TableArtist tableArtist = new TableArtist(context);
        // false leaves out the downloaded-chapter filter, so every artist is listed.
        Cursor c = tableArtist.listOfArtists(false);
        while (c.moveToNext()) {
            add(new Artist(
                    c.getString(c.getColumnIndex("_id")),
                    c.getString(c.getColumnIndex("artist_alias")),
                    c.getString(c.getColumnIndex("artist_thumbnail"))));
        }
        c.close();
        // The cursor is closed before the helper that owns its database.
        tableArtist.close();
    }
}
