/*
 * Checks the background update. A connectivity broadcast starts UpdateProcess no more than once in
 * ten seconds. The service fetches the JSON served through AppTest and stores the new artists and
 * chapters with their artworks. It logs the day's check and posts a notification, and it neither
 * checks again the same day nor updates an empty database. The service works off the main thread,
 * so results are awaited with waitFor, a sleep or the service's stop-self flag.
 */
package evlaro.bekazon.bekazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateTest extends AppTest {

    @Test
    public void connectivityStartsTheUpdateAtMostOnceInTenSeconds() {
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The first broadcast starts UpdateProcess once the main looper runs the receiver.
        app.sendBroadcast(connectivity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateProcess.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A second broadcast within ten seconds starts nothing.
        app.sendBroadcast(connectivity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Advancing the looper clock by ten seconds lifts the guard, so the next broadcast starts
        // the service again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        app.sendBroadcast(connectivity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateProcess.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * The stored artist and chapter fall on different days, so two requests are made and the
     * chapters added after the later date come back in both answers.
     */
    @Test
    public void updateStoresNewContentOnceAndChecksOnceADay() throws Exception {
        store("1", "ana", "11");
        // Artist 1 and chapter 11 are already stored; the answer adds artist 2 and chapters 12 and
        // 21 beyond them.
        serve(new JSONArray().put(artist("1", "ana", "2026-01-05 10:00:00")).put(artist("2", "bo", "2026-02-01 09:00:00")),
                new JSONArray().put(chapter("11", "1", "2026-01-06 12:00:00", "page1.png", "page2.png"))
                        .put(chapter("12", "1", "2026-02-02 12:00:00", "page1.png", "page2.png"))
                        .put(chapter("21", "2", "2026-02-03 12:00:00", "page2.png")));

        // startCommand with flags 0 and start id 1 delivers a single start, as a system launch
        // would.
        Robolectric.buildService(UpdateProcess.class).create().startCommand(0, 1);
        // The run is expected to leave two update_log rows, and the test waits for them rather
        // than for the service to stop.
        waitFor(() -> count("update_log", null) == 2);

        assertEquals("bo", new TableArtist(app).findById("2").alias);
        // Chapter 11 comes back in the answer, so three chapters means it was not stored twice.
        assertEquals(3, count("chapter", null));
        assertEquals(2, count("artwork", "chapter_id = '12'"));
        assertEquals(1, count("artwork", "chapter_id = '21'"));
        // A null value with no input pattern formats the current day, which must match the stored
        // check date.
        assertEquals(Bekazon.date(null, "yyyy-MM-dd", null), value("SELECT date_checked FROM update_log"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 1 must open TestActivity when tapped.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Content updated!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(TestActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A new artist is served, but the log already holds the current day, so the second run
        // must not store it.
        serve(new JSONArray().put(artist("3", "cy", "2026-03-01 09:00:00")), new JSONArray());
        Robolectric.buildService(UpdateProcess.class).create().startCommand(0, 1);
        // With no row to wait for when nothing should change, a fixed sleep and a main-looper idle
        // give the service time to finish first.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("update_log", null));
        assertNull(new TableArtist(app).findById("3"));
    }

    @Test
    public void updateOnAnEmptyDatabaseSendsNoRequest() throws Exception {
        // The server offers an artist, but nothing is stored beforehand, so the run must write
        // neither an artist nor a log row.
        serve(new JSONArray().put(artist("1", "ana", "2026-01-05 10:00:00")), new JSONArray());

        final UpdateProcess service = Robolectric.buildService(UpdateProcess.class).create().startCommand(0, 1).get();
        // The service's worker stops it once the intent is handled.
        waitFor(() -> shadowOf(service).isStoppedBySelf());

        assertEquals(0, count("update_log", null));
        assertEquals(0, count("artist", null));
    }
}
