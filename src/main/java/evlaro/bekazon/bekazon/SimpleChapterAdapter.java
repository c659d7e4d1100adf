/*
 * Lists one artist's chapters; each row shows the name, the thumbnail text and the artwork names,
 * and has a button that deletes the chapter. The constructor loads everything at once: it reads a
 * chapter cursor and then runs a separate artwork query for each chapter. All data therefore sits
 * in the chapters list before the ListView asks for rows. Deleting removes the chapter and its
 * artwork rows from the tables and from the list, then redraws.
 */
package evlaro.bekazon.bekazon;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SimpleChapterAdapter extends BaseAdapter implements ListAdapter
{
    Context context;
    ArrayList<Chapter> chapters;
    TableArtwork tableArtwork;
    TableChapter tableChapter;
    private String artistId;

    public
    SimpleChapterAdapter(Context context, String artistId)
    {
        this.context = context;
        this.chapters = new ArrayList<>();
        this.artistId = artistId;
        tableArtwork = new TableArtwork(context);
        tableChapter = new TableChapter(context);

        // Runs in the constructor, so the adapter is fully filled before it is attached to a list.
        loadChapter();
    }

    private void loadChapter()
    {
        Cursor c = tableChapter.listOfChapters(artistId, false);

        if (c.moveToFirst())
        {
            while (! c.isAfterLast())
            {
                String chapterId = c.getString(c.getColumnIndex("_id"));
                String chapterName = c.getString(c.getColumnIndex("chapter_name"));
                String chapterThumbnail = c.getString(c.getColumnIndex("chapter_thumbnail"));
                final Chapter chapter = new Chapter(chapterId, chapterName, chapterThumbnail);

                chapter.artworks = new ArrayList<>();
                Cursor artworkCursor = tableArtwork.listOfArtworks(artistId, String.valueOf(chapterId));
                // On a fresh cursor at position -1, moveToNext lands on the first row, the same as
                // moveToFirst.
                if (artworkCursor.moveToNext())
                {
                    while (! artworkCursor.isAfterLast())
                    {
                        chapter.artworks.add(artworkCursor.getString(artworkCursor.getColumnIndex("name")));
                        artworkCursor.moveToNext();
                    }
                }
                artworkCursor.close();

                chapters.add(chapter);
                c.moveToNext();
            }
        }

        c.close();
    }

    @Override
    public int getCount() {
        return this.chapters.size();
    }

    @Override
    public Chapter getItem(int position) {
        return this.chapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids carry no meaning for this list.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;

        // A recycled row from the ListView is reused; only when none is offered is a new row
        // inflated.
        if (v == null)
        {
            v = LayoutInflater.from(context).inflate(R.layout.simple_each_chapter, parent, false);
        }
        // Final so that the delete listener below keeps the chapter bound to this row.
        final Chapter chapter = getItem(position);

        TextView chapterName = (TextView) v.findViewById(R.id.chapterName);
        chapterName.setText(chapter.name);

        TextView chapterThumbnail = (TextView) v.findViewById(R.id.chapterThumbnail);
        chapterThumbnail.setText(chapter.thumbnail);

        LinearLayout chapterArtworks = (LinearLayout) v.findViewById(R.id.chapterArtworks);
        // A recycled row still holds the TextViews of the chapter it showed before.
        chapterArtworks.removeAllViews();
        if (chapter.artworks != null && chapter.artworks.size() > 0) {
            for (int i = 0; i < chapter.artworks.size(); i++) {
                TextView tv = new TextView(context);
                tv.setText(chapter.artworks.get(i));
                chapterArtworks.addView(tv);
            }
        }

        Button deleteChapter = (Button) v.findViewById(R.id.deleteChapter);
        // The listener is set again on each bind, so a recycled row's button acts on the chapter
        // it now shows.
        deleteChapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chapter row is removed before its artworks, then the chapter leaves the list.
                tableChapter.removeChapterById(chapter.id);
                tableArtwork.removeArtworkByChapterId(chapter.id);
                // Removes the captured Chapter from the list; notifyDataSetChanged then rebinds
                // the remaining rows.
                chapters.remove(chapter);
                notifyDataSetChanged();
            }
        });

        return v;
    }
}
