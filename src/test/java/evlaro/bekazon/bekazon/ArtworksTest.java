/*
 * Tests the artwork viewer's three sources of pages and the saving of a chapter. The viewer takes
 * the page list from its extras, then from the artwork table, and from the chapter's saved files
 * when saved is set. Saving runs DownloadChapter, whose result is checked through the chapter's
 * date_downloaded, the files it writes and its notification. A chapter without artworks gets a
 * toast and no folder.
 */
package evlaro.bekazon.bekazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class ArtworksTest extends AppTest {

    /**
     * Every screen opened here belongs to artist "1"; a null artworks list leaves the viewer to
     * find its pages elsewhere.
     */
    private ArtworkActivityV2 open(String chapter, boolean saved, ArrayList<String> artworks) {
        Intent intent = new Intent(app, ArtworkActivityV2.class).putExtra("artist", "1")
                .putExtra("chapter", chapter).putExtra("saved", saved).putExtra("artworks", artworks);
        return Robolectric.buildActivity(ArtworkActivityV2.class, intent).setup().get();
    }

    /**
     * The list must already be visible when the screen is opened, so it is filled without waiting.
     */
    private static ListAdapter artworks(ArtworkActivityV2 activity) {
        ListView list = activity.findViewById(R.id.listOfArtworks2);
        assertEquals(View.VISIBLE, list.getVisibility());
        return list.getAdapter();
    }

    @Test
    public void viewerListsArtworksFromExtrasTableAndSavedFiles() throws Exception {
        store("1", "ana", "11", "12");
        // Only chapter 12 gets a folder, and it holds just page1.png.
        save("12");
        String page = server + "/images/page2.png";

        // The list from the extras is used as it is: one page, although the table holds two for
        // chapter 11.
        ListAdapter fromExtras = artworks(open("11", false, new ArrayList<>(Arrays.asList(page))));
        assertEquals(1, fromExtras.getCount());
        assertEquals(page, fromExtras.getItem(0));

        // With no extras, the table's rows come in insertion order, page1 before page2.
        ListAdapter fromTable = artworks(open("11", false, null));
        assertEquals(2, fromTable.getCount());
        assertEquals(server + "/images/page1.png", fromTable.getItem(0));
        final ImageView image = fromTable.getView(0, null, null).findViewById(R.id.the_artwork);
        // Building a row starts the image download, and the drawable appears once the result
        // reaches the main thread.
        waitFor(() -> image.getDrawable() != null);

        // saved lists the files in Bekazon/12 by path instead of the two table rows.
        ListAdapter fromFiles = artworks(open("12", true, null));
        assertEquals(1, fromFiles.getCount());
        assertEquals(storage("12/page1.png").getPath(), fromFiles.getItem(0));
    }

    @Test
    public void savingAChapterStoresItsArtworksAndThumbnails() throws Exception {
        store("1", "ana", "11", "12");
        ArtworkActivityV2 activity = open("11", false, null);

        // clickMenuItem returns true only when the save item exists and was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save_chapter));

        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadChapter.class.getName(), intent.getComponent().getClassName());
        // The started intent is only recorded, so the service is built and started by hand.
        ServiceController<DownloadChapter> service = Robolectric.buildService(DownloadChapter.class, intent).create();
        service.startCommand(0, 1);
        // date_downloaded being set is what marks the download as finished.
        waitFor(() -> value("SELECT date_downloaded FROM chapter WHERE _id = '11'") != null);
        // Every page goes into the chapter's folder, and both thumbnails go into thumbnails under
        // their file names; each file must be non-empty.
        for (String file : new String[] {"11/page1.png", "11/page2.png", "thumbnails/artist1.png", "thumbnails/chapter1.png"}) {
            assertTrue(file, storage(file).length() > 0);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1 carries the completion text.
        assertEquals("Download complete!", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));

        ArtworkActivityV2 again = open("11", false, null);
        // The save item is hidden for a chapter that is already downloaded.
        assertFalse(shadowOf(again).getOptionsMenu().findItem(R.id.action_save_chapter).isVisible());

        // The same service instance takes a second request that differs only in the chapter.
        service.get().onStartCommand(new Intent(intent).putExtra("chapter", "12"), 0, 2);
        waitFor(() -> value("SELECT date_downloaded FROM chapter WHERE _id = '12'") != null);
        assertTrue(storage("12/page2.png").length() > 0);
        // A null intent, as a restarted service can receive, must not throw.
        service.get().onStartCommand(null, 0, 3);
    }

    @Test
    public void savingAChapterWithoutArtworksSaysSo() {
        store("1", "ana");
        // Chapter 19 is stored without any artwork rows.
        new TableChapter(app).addChapter(new String[] {"1", "19", "empty", "empty", server + "/images/chapter1.png", "2026-01-06 12:00:00"});

        Robolectric.buildService(DownloadChapter.class, new Intent(app, DownloadChapter.class)
                .putExtra("artist", "1").putExtra("chapter", "19")).create().startCommand(0, 1);

        // With no artworks, the toast is the only result and no folder is made.
        assertEquals("No artwork found!", ShadowToast.getTextOfLatestToast());
        assertFalse(storage("19").exists());
    }
}
