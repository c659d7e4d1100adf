/*
 * Checks the data layer directly. It covers the saved filters of the artist and chapter tables,
 * the newest-date queries of the artist, chapter and update-log tables, the Bekazon.date
 * reformatter and the ImageLoad background task. Table objects are built from the application
 * context for each call. Cursors are drained into id lists, and ImageLoad results are awaited
 * through execute().get() or AppTest's waitFor.
 */
package evlaro.bekazon.bekazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class StorageTest extends AppTest {

    /**
     * Collects the _id of every row in query order and closes the cursor, so a cursor passed in
     * cannot be read again afterwards.
     */
    private static List<String> ids(Cursor c) {
        List<String> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getString(c.getColumnIndex("_id")));
        }
        c.close();
        return ids;
    }

    @Test
    public void savedFiltersKeepOnlyDownloadedChapters() throws Exception {
        store("1", "ana", "11", "12");
        store("2", "bo", "21");
        // With chapter 12 saved, the true flag keeps artist 1 and only that chapter, while false
        // returns every row.
        save("12");

        assertEquals("[1, 2]", ids(new TableArtist(app).listOfArtists(false)).toString());
        assertEquals("[1]", ids(new TableArtist(app).listOfArtists(true)).toString());
        assertEquals("[11, 12]", ids(new TableChapter(app).listOfChapters("1", false)).toString());
        assertEquals("[12]", ids(new TableChapter(app).listOfChapters("1", true)).toString());
    }

    @Test
    public void latestDatesAreTheNewestOrNull() {
        // On an empty database each latest query gives null, not an empty string.
        assertNull(new TableArtist(app).getLatestDateAdded());
        assertNull(new TableChapter(app).getLatestDateAdded());
        assertNull(new TableUpdateLog(app).getLatestUpdateChecked());

        // The newest artist is inserted first and the newest chapter last, so neither first nor
        // last insertion order can give both expected results.
        new TableArtist(app).addArtist(new String[] {"7", "n", "a", "t", "2026-04-01 08:00:00"});
        new TableArtist(app).addArtist(new String[] {"8", "n", "a", "t", "2026-03-01 08:00:00"});
        new TableChapter(app).addChapter(new String[] {"7", "70", "n", "a", "t", "2026-02-01 08:00:00"});
        new TableChapter(app).addChapter(new String[] {"7", "71", "n", "a", "t", "2026-05-01 08:00:00"});
        // updateLog stamps the current day, which getLatestUpdateChecked returns in yyyy-MM-dd
        // form.
        new TableUpdateLog(app).updateLog();

        assertEquals("2026-04-01 08:00:00", new TableArtist(app).getLatestDateAdded());
        assertEquals("2026-05-01 08:00:00", new TableChapter(app).getLatestDateAdded());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
                new TableUpdateLog(app).getLatestUpdateChecked());
    }

    @Test
    public void dateReformatsOrGivesNowOrNull() {
        // Arguments are value, output pattern and input pattern, so the time part of the parsed
        // input is dropped.
        assertEquals("2026-01-06", Bekazon.date("2026-01-06 12:30:00", "yyyy-MM-dd", "yyyy-MM-dd hh:mm:ss"));
        // With no value and no input pattern, the current time is formatted.
        assertEquals(new SimpleDateFormat("yyyy", Locale.US).format(new Date()), Bekazon.date(null, "yyyy", null));
        // A null value with an input pattern gives null, and so does text the input pattern cannot
        // parse.
        assertNull(Bekazon.date(null, "yyyy-MM-dd", "yyyy-MM-dd hh:mm:ss"));
        assertNull(Bekazon.date("soon", "yyyy-MM-dd", "yyyy-MM-dd hh:mm:ss"));
    }

    @Test
    public void imageLoadFillsViewAndListenerAndIgnoresABadAddress() throws Exception {
        final ImageView view = new ImageView(app);
        final List<Bitmap> results = new ArrayList<>();
        // execute().get() blocks until the load ends, so the view's drawable can be checked
        // without polling.
        new ImageLoad(server + "/images/page1.png", view).execute().get();
        // A load of a missing image must not reach the listener, so results stays empty once it
        // completes.
        ImageLoad missing = new ImageLoad(server + "/images/none.png");
        missing.setResultListener(results::add);
        missing.execute().get();
        ImageLoad image = new ImageLoad(server + "/images/page2.png");
        image.setResultListener(results::add);
        // This load is not blocked on; waitFor polls until the listener adds its bitmap.
        image.execute();

        waitFor(() -> results.size() > 0);
        assertTrue(view.getDrawable() != null);
        // A single result proves that the failed load added nothing; the width of 32 comes from
        // the served image.
        assertEquals(1, results.size());
        assertEquals(32, results.get(0).getWidth());
    }
}
