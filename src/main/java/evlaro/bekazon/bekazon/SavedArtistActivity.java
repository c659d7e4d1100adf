/*
 * Shows the saved artists as a vertical list of inflated rows, each with a thumbnail, an alias,
 * and a tap that opens ChapterActivityV2 in saved mode. loadContent runs once from onCreate and
 * walks the cursor from listOfArtists(true). It reads each thumbnail from the Bekazon/thumbnails
 * folder when the file exists; otherwise it fetches the image over the network and writes it there
 * for later visits. When the cursor is empty, the noItem view is shown instead.
 */
package evlaro.bekazon.bekazon;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SavedArtistActivity extends AppCompatActivity
{
    LinearLayout listOfArtist;
    TableArtist tableArtist;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_saved_artist);
        setTitle("Saved Artists");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        listOfArtist = (LinearLayout) findViewById(R.id.listOfSavedArtists);
        tableArtist = new TableArtist(getApplicationContext());

        loadContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds no items of its own; returning true keeps the menu shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
        {
            // The action bar's up arrow closes this screen; every item is reported as handled.
            finish();
        }
        return true;
    }

    @Override
    public void
    onResume()
    {
        // The list is built once in onCreate, so resuming does not refresh it.
        super.onResume();
    }

    private void loadContent()
    {
        Cursor c = tableArtist.listOfArtists(true);

        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Bekazon");

        if (c.moveToFirst()) {
            while (! c.isAfterLast())
            {
                LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.each_artist, listOfArtist, false);

                ImageView img = (ImageView) v.findViewById(R.id.imageView);
                String thumbnail = c.getString(c.getColumnIndex("artist_thumbnail"));
                // Unlike the download service, this keeps the leading slash, so p01.jpg comes out
                // as /p01.jpg. File drops the doubled separator, so the path still names the file
                // in thumbnails.
                final String fileName = thumbnail.substring(thumbnail.lastIndexOf("/"), thumbnail.length());

                final File file = new File(folder, "thumbnails" + File.separator + fileName);

                if (file.exists()) {
                    img.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                } else {
                    // The loader is also given the ImageView; the listener saves the fetched
                    // bitmap to file so that later loads read it from disk.
                    ImageLoad imageLoad = new ImageLoad(thumbnail, img);
                    imageLoad.execute();
                    imageLoad.setResultListener(new ImageLoad.ResultListener() {
                        @Override
                        public void processResult(Bitmap result) {
                            try {
                                    FileOutputStream outputStream = new FileOutputStream(file);

                                    // Same rule as the download service: names ending in lowercase
                                    // jpg are saved as JPEG and the rest as PNG.
                                    if (fileName.matches(".*jpg$")) {
                                        result.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                    } else {
                                        result.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                                    }

                                    outputStream.flush();
                                    outputStream.close();
                                } catch (IOException e) {
                                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                        }
                    });
                }

                TextView artistName = (TextView) v.findViewById(R.id.artistName);
                artistName.setText(c.getString(c.getColumnIndex("artist_alias")));

                // Captured per row, so each click opens the artist of its own row.
                final String artistId = c.getString(c.getColumnIndex("_id"));

                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), ChapterActivityV2.class);
                        intent.putExtra("artist", artistId);
                        intent.putExtra("saved", true);
                        startActivity(intent);
                    }
                });

                listOfArtist.addView(v);

                c.moveToNext();
            }
        }
        else
        {
            // Shown only when the cursor has no rows.
            findViewById(R.id.noItem).setVisibility(View.VISIBLE);
        }

        c.close();
    }
}
