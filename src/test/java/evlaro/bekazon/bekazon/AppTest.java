/*
 * A base for the Robolectric tests. Before each test it makes sure one content server is running
 * for the whole JVM, points the app's chapter and update addresses at it, and serves empty
 * content. serve writes the JSON the server returns, and artist and chapter build its entries.
 * store, save, count, value and storage set up and inspect the app's database and files directly.
 * waitFor drives the main looper until work posted back from background threads is done.
 */
package evlaro.bekazon.bekazon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the content server of stubs/ once, on a free loopback port, and points the app at it;
 * each test writes the content it serves.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so the temporary folder and the server survive from one test to the next; server
     * stays null until the first start.
     */
    static Path content;
    static String server;

    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only the first test in the JVM starts the server; later ones reuse it.
        if (server == null) {
            content = Files.createTempDirectory("content");
            // The images in stubs/content are copied into the served folder, so tests can add
            // files to it without touching the originals.
            for (File image : new File("stubs/content").listFiles()) {
                Files.copy(image.toPath(), content.resolve(image.getName()));
            }
            // Port 0 lets the system pick a free port. The server's error output goes to a log
            // file.
            Process process = new ProcessBuilder("python3", "stubs/content_server.py", "0", content.toString())
                    .redirectError(new File("target/content-server.log")).start();
            // The server process is stopped when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // The first line the server prints must contain its address. Everything from the first
            // "http" onward is kept.
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            server = line.substring(line.indexOf("http"));
        }
        // Set for each test, since a test may point the app at a failing address.
        Bekazon.chapter_url = server + "/artists/%s/chapters";
        // Bekazon.server itself is left as it is; only these two addresses point at the test
        // server.
        Bekazon.update_url = server + "/update?date=%s";
        // Each test starts from empty artist and chapter lists.
        serve(new JSONArray(), new JSONArray());
    }

    static void serve(JSONArray artists, JSONArray chapters) throws Exception {
        // The served body has the form {"artists": [...], "chapters": [...]}.
        String json = new JSONObject().put("artists", artists).put("chapters", chapters).toString();
        Path file = content.resolve("next.json");
        // Writing next.json and then moving it over content.json replaces the served file with a
        // rename rather than rewriting it in place.
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        Files.move(file, content.resolve("content.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The name is derived from the alias; for example "ana" gives "ana name". Every artist uses
     * the artist1.png thumbnail.
     */
    static JSONObject artist(String id, String alias, String date) throws Exception {
        return new JSONObject().put("_id", id).put("artist_name", alias + " name").put("artist_alias", alias)
                .put("artist_thumbnail", "artist1.png").put("date_added", date);
    }

    /**
     * artworks holds file names; for example chapter("11", "1", date, "page1.png") serves
     * ["page1.png"].
     */
    static JSONObject chapter(String id, String artistId, String date, String... artworks) throws Exception {
        return new JSONObject().put("_id", id).put("artist_id", artistId).put("chapter_name", "name " + id)
                .put("chapter_alias", "chapter " + id).put("chapter_thumbnail", "chapter1.png")
                .put("date_added", date).put("artworks", new JSONArray(artworks));
    }

    /** Stores an artist and its chapters as the server gives them, each with artworks page1, page2. */
    void store(String artistId, String alias, String... chapterIds) {
        // Unlike the served JSON, stored rows hold full image addresses on the test server.
        TableArtist tableArtist = new TableArtist(app);
        tableArtist.addArtist(new String[] {artistId, alias + " name", alias,
                server + "/images/artist1.png", "2026-01-05 10:00:00"});
        tableArtist.close();
        TableChapter tableChapter = new TableChapter(app);
        TableArtwork tableArtwork = new TableArtwork(app);
        for (String chapterId : chapterIds) {
            // The values follow the order addChapter expects: artist id, id, name, alias,
            // thumbnail, date.
            tableChapter.addChapter(new String[] {artistId, chapterId, "name " + chapterId,
                    "chapter " + chapterId, server + "/images/chapter1.png", "2026-01-06 12:00:00"});
            // Each chapter gets two artworks, page1 and then page2, so its first listed artwork is
            // page1.
            tableArtwork.addArtwork(artistId, chapterId, server + "/images/page1.png");
            tableArtwork.addArtwork(artistId, chapterId, server + "/images/page2.png");
        }
        tableChapter.close();
        tableArtwork.close();
    }

    /** Marks a stored chapter as saved and puts a file in its folder. */
    void save(String chapterId) throws IOException {
        ContentValues cv = new ContentValues();
        // Any non-null date_downloaded makes the chapter and its artist count as saved.
        cv.put("date_downloaded", "2026-03-01 10:00:00");
        TableChapter tableChapter = new TableChapter(app);
        tableChapter.updateChapter(chapterId, cv);
        tableChapter.close();
        File folder = storage(chapterId);
        folder.mkdirs();
        // An empty page1.png is enough for a saved chapter's folder to list one file.
        new FileOutputStream(new File(folder, "page1.png")).close();
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), "Bekazon" + File.separator + path);
    }

    long count(String table, String where) {
        // For example count("artwork", "chapter_id = '11'") runs SELECT COUNT(*) FROM artwork
        // WHERE chapter_id = '11'; a null where counts the whole table.
        return Long.parseLong(value("SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where)));
    }

    String value(String sql) {
        // A plain helper is enough, since firstValue runs any SQL on the one shared database file.
        BekazonDatabase database = new BekazonDatabase(app);
        String value = database.firstValue(sql);
        database.close();
        return value;
    }

    /** Runs the main looper until the condition holds, for 10 s at the most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds from now; past that the assertion below fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the work queued on the main looper, such as results posted back from background
            // threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The pause between checks lets background downloads move on.
            Thread.sleep(20);
        }
    }
}
