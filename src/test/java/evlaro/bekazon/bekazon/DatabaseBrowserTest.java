/*
 * Drives the artist browser into the chapter browser under Robolectric and checks what a chapter
 * row shows and what its delete button removes. Rows come from AppTest's store calls. The intent
 * recorded for the artist click is replayed to build the chapter activity. The adapter's getView
 * is then called directly, both fresh and with a reused row, before the delete is checked against
 * database counts.
 */
package evlaro.bekazon.bekazon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DatabaseBrowserTest extends AppTest {

    /**
     * Reads the text of the TextView found by id in a list row; a missing id or a view of another
     * type fails with an exception.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void browserListsArtistsAndDeletesAChaptersRows() {
        store("1", "ana", "11");
        store("2", "bo", "21", "22");
        SimpleArtistActivity artists = Robolectric.setupActivity(SimpleArtistActivity.class);
        ListView artistList = artists.findViewById(R.id.listView);
        assertEquals(2, artistList.getAdapter().getCount());

        // The assertions below expect position 1 to be the artist stored with two chapters.
        artistList.performItemClick(null, 1, 0);

        Intent intent = shadowOf(artists).getNextStartedActivity();
        assertEquals(SimpleChapterActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is fed back into buildActivity, because Robolectric records
        // activities started from another one instead of launching them.
        SimpleChapterActivity chapters = Robolectric.buildActivity(SimpleChapterActivity.class, intent).setup().get();
        ListView chapterList = chapters.findViewById(R.id.listView2);
        assertEquals(2, chapterList.getAdapter().getCount());
        View row = chapterList.getAdapter().getView(1, null, chapterList);
        assertEquals("name 22", text(row, R.id.chapterName));
        assertEquals(server + "/images/chapter1.png", text(row, R.id.chapterThumbnail));
        LinearLayout artworks = row.findViewById(R.id.chapterArtworks);
        assertEquals(server + "/images/page2.png", ((TextView) artworks.getChildAt(1)).getText().toString());

        // Passing the earlier row back as convertView shows position 0 in a recycled row; two
        // children match chapter 21's two artworks, so the strip must not keep what it held for
        // row 1.
        View recycled = chapterList.getAdapter().getView(0, row, chapterList);
        assertEquals(2, ((LinearLayout) recycled.findViewById(R.id.chapterArtworks)).getChildCount());

        // A fresh row is taken because the old one now shows position 0.
        row = chapterList.getAdapter().getView(1, null, chapterList);
        row.findViewById(R.id.deleteChapter).performClick();

        // The delete drops the chapter from the adapter and removes its chapter and artwork rows,
        // while the other chapter's artworks stay.
        assertEquals(1, chapterList.getAdapter().getCount());
        assertEquals(0, count("chapter", "_id = '22'"));
        assertEquals(0, count("artwork", "chapter_id = '22'"));
        assertEquals(2, count("artwork", "chapter_id = '21'"));
    }
}
