/*
 * Keeps a list of artist rows read from the artist table and fills each reused row view with its
 * alias, a read or unread folder icon and a thumbnail. The constructor sets the storage folder and
 * then loads the rows. getView takes the thumbnail from the thumbnails folder when a file of the
 * same name is there, and otherwise hands the address to ImageLoad, which sets the image later.
 */
package evlaro.bekazon.bekazon;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Rows of TableArtist.listOfArtists(saved); an item is {id, alias, thumbnail, has_read}. A row
 * shows the alias, the thumbnail (the cached file under Bekazon/thumbnails, else downloaded) and
 * the read or unread folder icon.
 */
public class ArtistAdapter extends ArrayAdapter<String[]> {
    /**
     * The app's root under external storage. getView looks for cached thumbnails in its thumbnails
     * subfolder.
     */
    File folder;

    public ArtistAdapter(Context context, boolean saved) {
        super(context, R.layout.each_artist);
        folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Bekazon");
        reloadList(context, saved);
    }

    /** Reads the rows again. */
    public void reloadList(Context context, boolean saved) {
        // Emptying the list first makes a reload replace the rows rather than append to them.
        clear();
        TableArtist tableArtist = new TableArtist(context);
        Cursor c = tableArtist.listOfArtists(saved);
        while (c.moveToNext()) {
            // getView reads these by index (0 id, 1 alias, 2 thumbnail address, 3 has_read), so
            // this order and getView must change together.
            add(new String[] {
                    c.getString(c.getColumnIndex("_id")),
                    c.getString(c.getColumnIndex("artist_alias")),
                    c.getString(c.getColumnIndex("artist_thumbnail")),
                    c.getString(c.getColumnIndex("has_read"))
            });
        }
        // The cursor is closed before the helper, because closing the helper closes the database
        // the cursor reads from.
        c.close();
        tableArtist.close();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as it is; only a new one is inflated, and it is not attached
        // because the list adds it itself.
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.each_artist, parent, false);
        }
        String[] artist = getItem(position);

        TextView artistName = (TextView) v.findViewById(R.id.artistName);
        artistName.setText(artist[1]);

        ImageView hasRead = (ImageView) v.findViewById(R.id.hasRead);
        // has_read is an INTEGER column read as a string, so a read artist gives "1" and shows the
        // open folder; 0 or anything else shows the closed one.
        if (artist[3].equals("1")) {
            hasRead.setImageResource(R.drawable.ic_folder_open_black_24dp);
        } else {
            hasRead.setImageResource(R.drawable.ic_folder_black_24dp);
        }

        ImageView img = (ImageView) v.findViewById(R.id.imageView);
        String thumbnail = artist[2];
        // Only the part from the last slash is kept; for example ".../images/artist1.png" gives
        // "/artist1.png", so the file looked for is Bekazon/thumbnails/artist1.png.
        File file = new File(folder, "thumbnails" + File.separator + thumbnail.substring(thumbnail.lastIndexOf("/")));
        if (file.exists()) {
            img.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        } else {
            // On a cache miss the image is fetched from the thumbnail address and set on this
            // row's ImageView when it arrives. Nothing is written to the cache here.
            new ImageLoad(thumbnail, img).execute();
        }

        return v;
    }
}
