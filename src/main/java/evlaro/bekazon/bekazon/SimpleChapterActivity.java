/*
 * Shows one artist's chapters and their artworks in a list built by SimpleChapterAdapter; the
 * start intent must carry extras with the artist key, because getExtras is used without a null
 * check.
 */
package evlaro.bekazon.bekazon;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

public class SimpleChapterActivity extends AppCompatActivity
{
    @Override
    protected void
    onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_chapter);

        String artist = getIntent().getExtras().getString("artist");

        ListView lv = (ListView) findViewById(R.id.listView2);
        SimpleChapterAdapter simpleChapterAdapter = new SimpleChapterAdapter(getApplicationContext(), artist);
        lv.setAdapter(simpleChapterAdapter);
    }
}
