/*
 * Lists an artist's chapters in a ListView backed by ChapterAdapter, which supplies stored
 * chapters or fetches them. A pull-to-refresh asks the adapter for new chapters. The adapter's
 * change notifications reveal the list and hide the progress view. A tap marks the chapter read in
 * both the table and the adapter, reads its artwork names from TableArtwork and opens
 * ArtworkActivityV2.
 */
package evlaro.bekazon.bekazon;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;

import java.util.ArrayList;

public class ChapterActivityV2 extends AppCompatActivity {
    boolean loadSaved;
    String artist;
    ListView lv;
    LinearLayout progressBarContainer;
    TableChapter tableChapter;
    TableArtwork tableArtwork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_v2);

        setTitle("Chapters");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        tableChapter = new TableChapter(getApplicationContext());
        tableArtwork = new TableArtwork(getApplicationContext());

        Bundle bundle = getIntent().getExtras();
        // Extras are read without a null check, so the starting Intent must carry "artist";
        // "saved" falls back to false.
        artist = bundle.getString("artist");
        loadSaved = bundle.getBoolean("saved");

        final ChapterAdapter chapterAdapter = new ChapterAdapter(getApplicationContext(), artist);
        lv = (ListView) findViewById(R.id.listOfChapters);
        progressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);

        MaterialRefreshLayout materialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.refresh);
        materialRefreshLayout.setIsOverLay(true);
        materialRefreshLayout.setWaveShow(false);
        // A pull passes the layout to getChapters so that it can stop the refresh animation when
        // done.
        materialRefreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout _materialRefreshLayout) {
                chapterAdapter.getChapters(_materialRefreshLayout);
            }
        });

        // Must be set before loadChapters, which uses it to filter the stored query.
        chapterAdapter.loadSaved = loadSaved;
        // Registered before loading, so the immediate notify after stored rows, or the later one
        // after a download, swaps the progress view for the list.
        chapterAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                lv.setVisibility(View.VISIBLE);
                progressBarContainer.setVisibility(View.GONE);
            }
        });

        chapterAdapter.loadChapters();

        if (lv != null) {
            // The adapter already holds any stored rows when it is attached.
            lv.setAdapter(chapterAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Chapter chapter = chapterAdapter.getItem(position);

                    Intent intent = new Intent(getApplicationContext(), ArtworkActivityV2.class);

                    // Only an unread chapter causes a table write and a redraw; the updated entry
                    // makes its row show the open-folder icon.
                    if (chapter.hasRead == 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("has_read", 1);
                        tableChapter.updateChapter(chapter.id, cv);

                        chapter.hasRead = 1;
                        chapterAdapter.chapters.set(position, chapter);
                        chapterAdapter.notifyDataSetChanged();
                    }

                    // Artwork names come from the table, which is filled when chapters are
                    // downloaded.
                    Cursor c = tableArtwork.listOfArtworks(artist, chapter.id);
                    ArrayList<String> _artworks = new ArrayList<>();
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            _artworks.add(c.getString(c.getColumnIndex("name")));
                            c.moveToNext();
                        }
                    }
                    c.close();

                    // The extra is a String[] and is left out entirely when the chapter has no
                    // stored artworks.
                    if (_artworks.size() > 0) {
                        String[] artworks = new String[_artworks.size()];
                        intent.putExtra("artworks", _artworks.toArray(artworks));
                    }
                    intent.putExtra("chapter", chapter.id);
                    intent.putExtra("artist", artist);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returns true without inflating items, so the menu has no entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This will catch the home button
        if (id == android.R.id.home) {
            // The up arrow closes this screen.
            finish();
        }

        return true;
    }
}
