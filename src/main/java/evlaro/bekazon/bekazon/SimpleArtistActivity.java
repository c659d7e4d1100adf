/*
 * Lists artists through SimpleArtistAdapter and, on a tap, opens SimpleChapterActivity with that
 * artist's id in the artist extra.
 */
package evlaro.bekazon.bekazon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SimpleArtistActivity extends AppCompatActivity
{
    @Override
    protected void
    onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_artist);

        ListView lv = (ListView) findViewById(R.id.listView);

        // Final so that the click listener can look up the tapped row's Artist by position.
        final SimpleArtistAdapter simpleArtistAdapter = new SimpleArtistAdapter(getApplicationContext());
        lv.setAdapter(simpleArtistAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Artist artist = simpleArtistAdapter.getItem(position);

                Intent intent = new Intent(getApplicationContext(), SimpleChapterActivity.class);
                // SimpleChapterActivity reads this key to choose whose chapters to show.
                intent.putExtra("artist", artist.id);
                startActivity(intent);
            }
        });
    }
}
