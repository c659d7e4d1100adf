/*
 * Tests the two chapter screens. ChapterActivityV2 downloads an artist's chapters from the server,
 * stores them with their artworks, refreshes on a pull, marks a chapter read when it is opened,
 * and still lists what decoded when the answer is broken, empty or blank. The older
 * ChapterActivity lists saved chapters and deletes one after a confirmation. It also downloads
 * chapters, titles itself with the artist's alias, and shows its container when the download
 * fails.
 */
package evlaro.bekazon.bekazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cjj.MaterialRefreshLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChaptersTest extends AppTest {

    private Intent chapters(Class<?> screen, String artist, boolean saved) {
        // The screen class is a parameter so both chapter screens can be opened the same way.
        return new Intent(app, screen).putExtra("artist", artist).putExtra("saved", saved);
    }

    @Test
    public void chapterListDownloadsStoresRefreshesAndOpensChapters() throws Exception {
        // Chapters 11 and 12 belong to artist 1 and 21 to artist 2, so only the first two should
        // reach the screen for artist 1.
        JSONArray chapters = new JSONArray().put(chapter("11", "1", "2026-01-06 12:00:00", "page1.png", "page2.png"))
                .put(chapter("12", "1", "2026-01-07 12:00:00", "page2.png"))
                .put(chapter("21", "2", "2026-01-07 12:00:00", "page1.png"));
        serve(new JSONArray(), chapters);
        ChapterActivityV2 activity = Robolectric.buildActivity(ChapterActivityV2.class,
                chapters(ChapterActivityV2.class, "1", false)).setup().get();
        final ListView list = activity.findViewById(R.id.listOfChapters);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getAdapter().getCount());
        // Only the requested artist's chapters are stored: two rows, and chapter 11 gets its two
        // artworks.
        assertEquals(2, count("chapter", null));
        assertEquals(2, count("artwork", "chapter_id = '11'"));

        // put changes the same array, so the server now returns four chapters, three of them for
        // artist 1.
        serve(new JSONArray(), chapters.put(chapter("13", "1", "2026-01-08 12:00:00", "page1.png")));
        MaterialRefreshLayout refresh = activity.findViewById(R.id.refresh);
        pull(refresh);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, count("chapter", null));
        // Artworks add up to 2 for chapter 11, 1 for 12 and 1 for 13, which makes 4; the refresh
        // does not duplicate the earlier rows.
        assertEquals(4, count("artwork", null));
        assertFalse(refresh.isRefreshing());

        // Position 2 is chapter 13, the third of artist 1's chapters.
        list.performItemClick(null, 2, 0);

        // Opening a chapter sets its has_read to 1 before the viewer starts.
        assertEquals("1", value("SELECT has_read FROM chapter WHERE _id = '13'"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtworkActivityV2.class.getName(), started.getComponent().getClassName());
        assertEquals("13", started.getStringExtra("chapter"));
        // This screen passes the artworks as a String array extra, with the served file names
        // turned into full server addresses.
        assertEquals(server + "/images/page1.png", started.getStringArrayExtra("artworks")[0]);
    }

    @Test
    public void chapterListShowsWhatArrivedAndStopsRefreshingOnABrokenEmptyOrBlankAnswer() throws Exception {
        JSONArray chapters = new JSONArray().put(chapter("11", "1", "2026-01-06 12:00:00", "page1.png"))
                .put(chapter("12", "1", "2026-01-07 12:00:00", "page1.png"));
        // Without chapter_name the second chapter cannot be decoded, so only the first is listed
        // and a toast reports the failure.
        chapters.getJSONObject(1).remove("chapter_name");
        serve(new JSONArray(), chapters);
        ChapterActivityV2 activity = Robolectric.buildActivity(ChapterActivityV2.class,
                chapters(ChapterActivityV2.class, "1", false)).setup().get();
        final ListView list = activity.findViewById(R.id.listOfChapters);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getCount());
        assertTrue(ShadowToast.showedToast("Failed to decode artist!"));

        ChapterActivityV2 none = Robolectric.buildActivity(ChapterActivityV2.class,
                chapters(ChapterActivityV2.class, "2", false)).setup().get();
        // Artist 2 has no chapter in the served content, yet the list still becomes visible.
        waitFor(() -> none.findViewById(R.id.listOfChapters).getVisibility() == View.VISIBLE);

        Files.write(content.resolve("blank"), new byte[0]);
        // The address has no %s, so the artist id passed to format is ignored and every request
        // gets the empty file.
        Bekazon.chapter_url = server + "/images/blank";
        final MaterialRefreshLayout refresh = activity.findViewById(R.id.refresh);
        pull(refresh);
        // A blank body must still end the refresh.
        waitFor(() -> !refresh.isRefreshing());
    }

    /** Drags a finger down the layout, as a person pulls to refresh. */
    private void pull(MaterialRefreshLayout view) throws Exception {
        long time = SystemClock.uptimeMillis();
        // The finger goes down at y 10 and moves 20 pixels at a time to 400 before lifting.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 400; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(view.isRefreshing());
        // The spinner's animation, which tells the listener, runs only as the screen is drawn.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }

    @Test
    public void olderChapterListDeletesSavedChaptersAfterConfirmation() throws Exception {
        // All three chapters are saved, but chapter 13's folder is removed below, so deleting it
        // fails at first.
        store("1", "ana", "11", "12", "13");
        save("11");
        save("12");
        save("13");
        File missing = storage("13");
        new File(missing, "page1.png").delete();
        missing.delete();
        ChapterActivity activity = Robolectric.buildActivity(ChapterActivity.class,
                chapters(ChapterActivity.class, "1", true)).setup().get();
        LinearLayout rows = activity.findViewById(R.id.listOfChapters);
        assertEquals("ana", activity.getTitle().toString());
        assertEquals(3, rows.getChildCount());

        // Answering No keeps the row and the folder.
        delete(rows, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, rows.getChildCount());
        assertTrue(storage("11").exists());

        // Answering Yes removes the row, the folder and the chapter row.
        delete(rows, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, rows.getChildCount());
        assertFalse(storage("11").exists());
        assertEquals(0, count("chapter", "_id = '11'"));

        // Row 1 is now chapter 13; without its folder the delete fails, and the row and the
        // database row stay.
        delete(rows, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Failed to delete chapter!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows.getChildCount());
        assertEquals(1, count("chapter", "_id = '13'"));

        // Row 0 is chapter 12. Chapter 13's folder is then made again so its delete succeeds.
        delete(rows, 0, DialogInterface.BUTTON_POSITIVE);
        missing.mkdirs();
        delete(rows, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows.getChildCount());
        // Once the last saved chapter is deleted, the screen finishes.
        assertTrue(activity.isFinishing());
    }

    /**
     * row counts from 0; answer is the dialog button to press. The idle lets the work the answer
     * posts finish before the caller checks.
     */
    private void delete(LinearLayout rows, int row, int answer) {
        rows.getChildAt(row).findViewById(R.id.deleteButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void olderChapterListDownloadsChaptersUnderTheArtistsAlias() throws Exception {
        // The artist is stored without chapters, so the alias used for the title comes from the
        // table.
        store("1", "ana");
        serve(new JSONArray(), new JSONArray().put(chapter("11", "1", "2026-01-06 12:00:00", "page1.png")));
        ChapterActivity activity = Robolectric.buildActivity(ChapterActivity.class,
                chapters(ChapterActivity.class, "1", false)).setup().get();
        final LinearLayout rows = activity.findViewById(R.id.listOfChapters);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("ana", activity.getTitle().toString());
        // Rows show the chapter's alias, in the view named artistName.
        assertEquals("chapter 11", ((TextView) rows.getChildAt(0).findViewById(R.id.artistName)).getText().toString());
        assertEquals(1, count("artwork", "chapter_id = '11'"));

        rows.getChildAt(0).findViewById(R.id.contentBody).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("11", started.getStringExtra("chapter"));
        // This screen passes the artworks as an ArrayList extra, with full addresses.
        assertEquals(server + "/images/page1.png", started.getStringArrayListExtra("artworks").get(0));
        store("2", "bo");
        // An address the server does not have makes artist 2's download fail, and the screen must
        // still show its container.
        Bekazon.chapter_url = server + "/images/missing";
        final ChapterActivity failed = Robolectric.buildActivity(ChapterActivity.class,
                chapters(ChapterActivity.class, "2", false)).setup().get();
        waitFor(() -> failed.findViewById(R.id.chapterContainer).getVisibility() == View.VISIBLE);
    }
}
