/*
 * Shows an artist's chapters as rows inflated into a scroll view. It reads them from TableChapter
 * when any are stored; otherwise it downloads them once and stores both the chapters and their
 * artworks. Both paths share a thumbnail cache under Bekazon/thumbnails on external storage: a
 * cached file is decoded directly, and a missing one is fetched by ImageLoad and then written
 * there. Tapping a row opens ArtworkActivityV2 with the artist and chapter ids. In saved mode each
 * row also gets a delete button that removes the chapter's folder, then its table row and its
 * view, and closes the screen once no row is left.
 */
package evlaro.bekazon.bekazon;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterActivity extends AppCompatActivity {
    /**
     * Root of the app's external storage area; thumbnails live in its thumbnails subfolder and
     * saved chapter files in a subfolder named by chapter id.
     */
    File folder;
    String artist;
    /**
     * Copied from the "saved" extra. It is the filter passed to listOfChapters, and for each row
     * it decides whether the delete button is shown and whether ArtworkActivityV2 receives
     * "saved".
     */
    boolean loadSaved;
    /**
     * Visible until rows are built, then hidden while chapterContainer is shown.
     */
    LinearLayout progressBarContainer;
    LinearLayout listOfChapters;
    ScrollView chapterContainer;
    TableChapter tableChapter;
    /**
     * Kept so the Confirmation dialog can be given the activity from inside nested listeners,
     * where this refers to the listener.
     */
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter);

        setTitle("Chapters");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        activity = this;

        listOfChapters = (LinearLayout) findViewById(R.id.listOfChapters);
        progressBarContainer = (LinearLayout) findViewById(R.id.progressBarContainer);
        chapterContainer = (ScrollView) findViewById(R.id.chapterContainer);

        tableChapter = new TableChapter(getApplicationContext());
        final TableArtwork tableArtwork = new TableArtwork(getApplicationContext());

        folder = new File(Environment.getExternalStorageDirectory()+File.separator+"Bekazon");

        Bundle bundle = getIntent().getExtras();
        // Without extras nothing is loaded, so the progress view stays visible.
        if (bundle != null) {
            artist = bundle.getString("artist");
            // getBoolean yields false when the extra is absent, which selects the normal chapter
            // list.
            loadSaved = bundle.getBoolean("saved");

            if (loadSaved) {
                setTitle("Saved Chapters");
            }

            TableArtist tableArtist = new TableArtist(this.getApplicationContext());
            Artist theArtist = tableArtist.findById(artist);
            tableArtist.close();
            // Runs after the "Saved Chapters" title is set, so the artist alias is the title that
            // stays shown.
            setTitle(String.format("%1$s", theArtist.alias));

            // Any stored row means the list is built from the database and no request is made; an
            // empty cursor falls through to the network branch.
            Cursor c = tableChapter.listOfChapters(artist, loadSaved);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // The order of this array is what setSavedContent reads: thumbnail, alias, id,
                    // then has_read as the text "0" or "1".
                    String[] s = new String[] {
                        c.getString(c.getColumnIndex("chapter_thumbnail")),
                        c.getString(c.getColumnIndex("chapter_alias")),
                        c.getString(c.getColumnIndex("_id")),
                        String.valueOf(c.getInt(c.getColumnIndex("has_read")))
                    };

                    setSavedContent(s);
                    c.moveToNext();
                }
                // The list is revealed only after every stored row has been added.
                progressBarContainer.setVisibility(View.GONE);
                chapterContainer.setVisibility(View.VISIBLE);
            } else {
                // Fetches the chapter list; the response arrives in processResultArray on the
                // listener.
                GetRequest g = new GetRequest();
                g.setResultListener(new GetRequest.ResultListener() {
                    @Override
                    public void processResult(JSONObject response) {
                        processResultArray(null);
                    }

                    @Override
                    public void processResultArray(JSONArray result) {
                        // A null or empty result skips row building, but the list is still
                        // revealed below.
                        if (result != null && result.length() > 0) {
                            try {
                                for (int i = 0; i < result.length(); i++) {
                                    final LinearLayout v = (LinearLayout) getLayoutInflater().inflate(
                                            R.layout.each_artist,
                                            listOfChapters,
                                            false);

                                    // Every downloaded row gets the light background, the same
                                    // colour setSavedContent gives unread chapters.
                                    v.findViewById(R.id.contentBody).setBackgroundColor(
                                            ContextCompat.getColor(getApplicationContext(), android.R.color.background_light));

                                    final JSONObject chapter = result.getJSONObject(i);
                                    // chapter_artworks arrives as a string containing JSON, so it
                                    // is parsed a second time into an array of arrays.
                                    String chapterArtworks = chapter.getString("chapter_artworks");
                                    final JSONArray _artworks = new JSONArray(chapterArtworks);

                                    final String chapterId = chapter.getString("_id");
                                    String[] s = {
                                            chapter.getString("artist_id"),
                                            chapterId,
                                            chapter.getString("chapter_name"),
                                            chapter.getString("chapter_alias"),
                                            chapter.getString("chapter_thumbnail"),
                                            chapter.getString("date_added")
                                    };
                                    // Stored so that the next visit takes the database branch; the
                                    // field order is what addChapter receives.
                                    tableChapter.addChapter(s);

                                    final ArrayList<String> listOfArtworks = new ArrayList<String>();
                                    if (_artworks.length() > 0) {
                                        for (int j = 0; j < _artworks.length(); j++) {
                                            // Each artwork entry is itself an array; only its
                                            // first element is stored and passed on.
                                            JSONArray theArtwork = _artworks.getJSONArray(j);

                                            tableArtwork.addArtwork(
                                                    artist,
                                                    chapterId,
                                                    theArtwork.getString(0));

                                            // This list is captured by the row's click listener
                                            // and sent with the Intent.
                                            listOfArtworks.add(theArtwork.getString(0));
                                        }
                                    }

                                    // set the thumbnail for each chapter
                                    ImageView img = (ImageView) v.findViewById(R.id.imageView);


                                    String thumbnail = chapter.getString("chapter_thumbnail");
                                    final String fileName = thumbnail.substring(thumbnail.lastIndexOf("/"), thumbnail.length());
                                    final File file = new File(folder, "thumbnails" + File.separator + fileName);
                                    // A cached thumbnail is decoded from disk; only a miss starts
                                    // a download.
                                    if (file.exists()) {
                                        img.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                                    } else {
                                        ImageLoad imageLoad = new ImageLoad(thumbnail, img);
                                        imageLoad.execute();
                                        // When the bitmap arrives it is written to the path
                                        // checked above, so later views of this chapter hit the
                                        // cache.
                                        imageLoad.setResultListener(new ImageLoad.ResultListener() {
                                            @Override
                                            public void processResult(Bitmap bmp) {
                                                try {
                                                    FileOutputStream outputStream = new FileOutputStream(file);

                                                    // Only names ending in jpg are saved as full-quality
                                                    // JPEG. "/a.jpeg" or "/a.png" become PNG, whose
                                                    // lossless format ignores the quality argument.
                                                    if (fileName.matches(".*jpg$")) {
                                                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                                    } else {
                                                        bmp.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                                                    }

                                                    outputStream.flush();
                                                    outputStream.close();
                                                } catch (IOException e) {
                                                    // A failed write only shows the exception message.
                                                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }

                                    // Show the chapter alias
                                    TextView chapterName = (TextView) v.findViewById(R.id.artistName);
                                    chapterName.setText(chapter.getString("chapter_alias"));

                                    v.findViewById(R.id.contentBody).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Marks the chapter read in the table before opening
                                            // it; this row's background is left as it is.
                                            ContentValues cv = new ContentValues();
                                            cv.put("has_read", 1);
                                            tableChapter.updateChapter(chapterId, cv);

                                            Intent intent = new Intent(getApplicationContext(), ArtworkActivityV2.class);
                                            // Downloaded rows pass the artwork names directly, as
                                            // an ArrayList extra.
                                            intent.putExtra("artworks", listOfArtworks);
                                            intent.putExtra("chapter", chapterId);
                                            intent.putExtra("artist", artist);

                                            startActivity(intent);
                                        }
                                    });

                                    listOfChapters.addView(v);
                                }
                            } catch (JSONException e) {
                                Toast.makeText(getApplicationContext(), "Failed to decode artist!", Toast.LENGTH_LONG).show();
                            }
                        }

                        // Outside the try, so after any response, a failed one too, the progress
                        // view is replaced by the list, even when no row was built.
                        progressBarContainer.setVisibility(View.GONE);
                        chapterContainer.setVisibility(View.VISIBLE);
                    }
                });

                // The artist id fills the placeholder in Bekazon.chapter_url.
                String[] s = new String[] {
                    String.format(Bekazon.chapter_url, artist)
                };
                g.execute(s);
            }
            // Closed in both branches; the network branch no longer reads it once the request is
            // sent.
            c.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating items, so the menu has no entries.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This will catch the home button
        if (id == android.R.id.home) {
            // The up arrow closes this screen instead of navigating to a parent.
            finish();
        }

        // Every item is reported as handled.
        return true;
    }

    /**
     * Builds one row from a stored chapter. s holds thumbnail, alias, id and has_read as text, as
     * filled in onCreate.
     */
    private void setSavedContent(final String[] s) {
        final LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.each_artist, listOfChapters, false);

        // set the thumbnail for each chapter
        ImageView img = (ImageView) v.findViewById(R.id.imageView);

        final String thumbnail = s[0];
        // Same name derivation as the download path, so both share one cached file per thumbnail.
        final String fileName = thumbnail.substring(thumbnail.lastIndexOf("/"), thumbnail.length());
        final File file = new File(folder, "thumbnails"+File.separator+fileName);
        if (file.exists()) {
            img.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        } else {
            ImageLoad imageLoad = new ImageLoad(s[0], img);
            imageLoad.execute();
            imageLoad.setResultListener(new ImageLoad.ResultListener() {
                @Override
                public void processResult(Bitmap bmp) {
                    try {
                        FileOutputStream outputStream = new FileOutputStream(file);

                        if (fileName.matches(".*jpg$")) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        } else {
                            bmp.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                        }

                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // Read chapters ("1") keep the layout's background; any other value, including "0", gets
        // the light colour.
        if (!s[3].equals("1")) {
            v.findViewById(R.id.contentBody).setBackgroundColor(
                    ContextCompat.getColor(getApplicationContext(), android.R.color.background_light));
        }

        // Show the chapter alias
        TextView chapterName = (TextView) v.findViewById(R.id.artistName);
        chapterName.setText(s[1]);

        // The chapter id, captured for the click and delete listeners.
        final String chapter = s[2];
        v.findViewById(R.id.contentBody).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ArtworkActivityV2.class);
                intent.putExtra("artist", artist);
                intent.putExtra("chapter", chapter);
                // Stored rows send the saved flag and no artwork list.
                intent.putExtra("saved", loadSaved);

                startActivity(intent);
            }
        });

        // Delete button for saved chapters
        if (loadSaved) {
            LinearLayout deleteButton = (LinearLayout) v.findViewById(R.id.deleteButton);
            // Skipped when the row layout has no delete button.
            if (deleteButton != null) {
                deleteButton.setVisibility(View.VISIBLE);

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View _v) {
                        Confirmation confirmation = new Confirmation(activity);
                        confirmation.setConfirmationText(null);
                        confirmation.setStatusListener(new Confirmation.ConfirmationListener() {
                            @Override
                            public void statusSelected(boolean status) {
                                if (status) {
                                    // Saved artwork files sit in Bekazon/<chapter id>. The files
                                    // are removed first because File.delete removes only an empty
                                    // directory.
                                    File file = new File(Environment.getExternalStorageDirectory()+File.separator+"Bekazon"+File.separator+chapter);
                                    File[] artworks = file.listFiles();
                                    boolean isDeleted;
                                    // Success depends on deleting the directory itself. If the
                                    // folder is missing, listFiles returns null and delete returns
                                    // false, so the failure message is shown and the row is kept.
                                    if (artworks != null && artworks.length > 0) {
                                        for (File artwork : artworks) {
                                            artwork.delete();
                                        }
                                        isDeleted = file.delete();
                                    } else {
                                        isDeleted = file.delete();
                                    }

                                    if (isDeleted) {
                                        // The table row and the view are removed only after the
                                        // folder is gone.
                                        tableChapter.removeChapterById(chapter);
                                        Toast.makeText(getApplicationContext(), "Chapter has been deleted!", Toast.LENGTH_LONG).show();
                                        listOfChapters.removeView(v);

                                        // With the last saved chapter deleted there is nothing
                                        // left to show, so the screen closes.
                                        if (listOfChapters.getChildCount() == 0) {
                                            finish();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), "Failed to delete chapter!", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });

                        confirmation.showDialog();
                    }
                });
            }
        }

        // Rows are appended, keeping the cursor's order.
        listOfChapters.addView(v);
    }
}
