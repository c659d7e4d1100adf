/*
 * Starts whatever activity the manifest names as the launcher under Robolectric, then prints its
 * title, the server address and either each artist row's name or the empty-state text.
 */
package evlaro.bekazon.bekazon;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app's launcher under Robolectric, against the content server that
 * -Dbekazon.server names, and prints what the screen shows (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the launcher is not named in the
        // code.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its list is loaded
        // before it is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Started " + launcher.getSimpleName() + ", titled " + activity.getTitle() + ", content server " + Bekazon.server);
        ListView list = activity.findViewById(R.id.listOfArtists);
        // A hidden list means the empty-state view is showing instead.
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getCount(); i++) {
                // Passing no convertView makes the adapter inflate and fill a new row for each
                // position.
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("  " + ((TextView) row.findViewById(R.id.artistName)).getText());
            }
        } else {
            ViewGroup noItem = activity.findViewById(R.id.noItem);
            // The empty-state container is expected to hold its message as its first child, a
            // TextView.
            System.out.println("  " + ((TextView) noItem.getChildAt(0)).getText());
        }
    }
}
