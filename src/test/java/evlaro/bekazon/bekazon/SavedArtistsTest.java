/*
 * Checks the saved-content screens: the launcher's main activity showing a placeholder or the
 * artists with saved chapters, marking a tapped artist as read, and the saved-artist screen
 * opening a chapter screen. Fixtures come from AppTest's store and save. Taps are simulated with
 * performItemClick or performClick, and the started intent is read from Robolectric's shadow
 * instead of being launched.
 */
package evlaro.bekazon.bekazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SavedArtistsTest extends AppTest {

    @Test
    public void mainScreenShowsNoItemWhenNothingIsSaved() {
        // The launch intent is resolved from the manifest, so this also checks that MainActivity
        // is the launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.noItem).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listOfArtists).getVisibility());
    }

    @Test
    public void mainScreenListsSavedArtistsAndMarksATappedOneRead() throws Exception {
        store("1", "ana", "11");
        store("2", "bo", "21");
        // Only chapter 11 is saved, so only artist 1 should be listed.
        save("11");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.listOfArtists);
        assertEquals(1, list.getAdapter().getCount());
        // Before the tap the artist is unread, shown by the closed folder icon.
        assertEquals(R.drawable.ic_folder_black_24dp, folderIcon(list));

        list.performItemClick(null, 0, 0);

        // The value is read right after the click, so the has_read write has to happen during the
        // click itself.
        assertEquals("1", value("SELECT has_read FROM artist WHERE _id = '1'"));
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ChapterActivityV2.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("artist"));
        assertTrue(started.getBooleanExtra("saved", false));

        // The icon is checked after a pause and resume cycle, the point at which the list is
        // expected to show the new has_read value.
        controller.pause().resume();
        assertEquals(R.drawable.ic_folder_open_black_24dp, folderIcon(list));
    }

    /**
     * Builds row 0 afresh, checks that it is still "ana" and returns the resource id its has-read
     * drawable was created from, so icons are compared by id and not by pixels.
     */
    private int folderIcon(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ana", ((TextView) row.findViewById(R.id.artistName)).getText().toString());
        return shadowOf(((ImageView) row.findViewById(R.id.hasRead)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void savedArtistScreenOpensTheArtistsSavedChapters() throws Exception {
        store("1", "ana", "11");
        store("2", "bo", "21");
        // Saving chapter 21 makes bo the only saved artist.
        save("21");
        SavedArtistActivity activity = Robolectric.setupActivity(SavedArtistActivity.class);
        LinearLayout list = activity.findViewById(R.id.listOfSavedArtists);
        assertEquals(1, list.getChildCount());
        assertEquals("bo", ((TextView) list.getChildAt(0).findViewById(R.id.artistName)).getText().toString());
        final ImageView thumbnail = list.getChildAt(0).findViewById(R.id.imageView);
        // The thumbnail loads in the background, so the test waits until a drawable is set before
        // clicking.
        waitFor(() -> thumbnail.getDrawable() != null);

        // The saved list is a LinearLayout of child views, so the click goes to the child itself
        // and not through an adapter.
        list.getChildAt(0).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChapterActivityV2.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("artist"));
        assertTrue(started.getBooleanExtra("saved", false));
    }
}
