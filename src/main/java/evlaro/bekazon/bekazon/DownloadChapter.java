/*
 * Downloads one chapter's artworks to external storage as a started service. handleCommand reads
 * the artist and chapter from the start intent, copies the chapter's artwork names out of the
 * artwork table, makes Bekazon/thumbnails and Bekazon/<chapter> folders, starts the artist and
 * chapter thumbnail fetches, and then begins loopArtwork on a new thread. loopArtwork and the
 * downloadArtwork callback call each other in turn and share counter and artworks, so files are
 * fetched one after another rather than all at once. Each step refreshes a single progress
 * notification. When counter passes the last artwork, the chapter is stamped as downloaded, the
 * tables are closed and the service stops.
 */
package evlaro.bekazon.bekazon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadChapter extends Service
{
    NotificationManager mNM;
    /**
     * Fixed id, so every notify call replaces the same notification instead of adding a new one.
     */
    int NOTIFICATION = 1;
    /**
     * Created on the first showNotification call and reused afterwards, which keeps the tap target
     * that was set then.
     */
    Notification.Builder nb;

    /**
     * Set by handleCommand before any download starts; the download callbacks write files into
     * these folders.
     */
    File thumbnailFolder;
    File chapterFolder;
    /**
     * Opened anew by each command and closed only when the last artwork is done.
     */
    TableArtist tableArtist;
    TableChapter tableChapter;
    TableArtwork tableArtwork;
    String artist;
    String chapter;
    /**
     * Artwork names for the current chapter; the text after the last slash of each name becomes
     * its file name.
     */
    ArrayList<String> artworks;
    Context context;
    /**
     * Index of the next artwork to fetch; each command starts it at 0 and the download callback
     * moves it on.
     */
    int counter = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not offered; callers start the service with an intent instead.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        handleCommand(intent);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // START_STICKY lets the system restart the service after it is killed, which can deliver a
        // null intent; handleCommand then does nothing.
        return START_STICKY;
    }
    public void handleCommand(Intent intent)
    {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        context = getApplicationContext();
        tableArtist = new TableArtist(context);
        tableChapter = new TableChapter(context);
        tableArtwork = new TableArtwork(context);

        // A missing intent or one without extras leaves every field untouched and starts nothing.
        Bundle extra = intent == null ? null : intent.getExtras();

        if (extra != null)
        {
            artist = extra.getString("artist");
            chapter = extra.getString("chapter");

            // Reset for the new chapter; a chain still running from an earlier command reads these
            // same fields.
            artworks = new ArrayList<>();
            counter = 0;

            // Rows are copied into a list so the cursor can be closed before the slow downloads
            // begin.
            Cursor c = tableArtwork.listOfArtworks(artist, chapter);

            if (c.moveToFirst())
            {
                while (! c.isAfterLast())
                {
                    String artworkName = c.getString(c.getColumnIndex("name"));
                    artworks.add(artworkName);
                    c.moveToNext();
                }
            }

            c.close();

            if (artworks.size() > 0)
            {
                boolean success = true;

                // File.mkdir makes one level only, so the Bekazon folder must exist before its
                // subfolders are made; success stays true when it already exists.
                File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Bekazon");

                if (! folder.exists()) {
                    success = folder.mkdir();
                }

                if (success)
                {
                    boolean thumbnailFolderMade = true, chapterFolderMade = true;
                    thumbnailFolder = new File(folder, "thumbnails");
                    if (! thumbnailFolder.exists()) {
                        thumbnailFolderMade = thumbnailFolder.mkdir();
                    }

                    // The chapter folder is named after the chapter value taken from the intent.
                    chapterFolder = new File(folder, String.valueOf(chapter));
                    if (! chapterFolder.exists()) {
                        chapterFolderMade = chapterFolder.mkdir();
                    }

                    if (thumbnailFolderMade && chapterFolderMade)
                    {
                        // The thumbnail fetches run alongside the artwork chain and never move
                        // counter.
                        downloadArtistThumbnail(artist);
                        downloadChapterThumbnail(chapter);

                        // The first loopArtwork call runs on this new thread; later calls come
                        // from the download callback.
                        Thread thread = new Thread(
                                new Runnable() {
                                    public void run() {
                                        loopArtwork();
                                    }
                                });
                        thread.start();
                    }
                    else
                    {
                        Toast.makeText(context, "Chapter folder cannot be created!", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(context, "Bekazon folder cannot be created!", Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(context, "No artwork found!", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void loopArtwork()
    {
        // The intent carries the notification text and progress as extras; showNotification reads
        // them back and also uses the intent as the tap target.
        Intent intent = new Intent(getApplicationContext(), TestActivity.class);

        String statusText = "Downloading artworks...";
        String contentText;

        intent.putExtra("statusText", statusText);
        intent.putExtra("maxProgress", artworks.size());
        intent.putExtra("currentProgress", counter);

        // Same as counter < size. With 3 artworks, counter values 0, 1 and 2 each download a file;
        // at 3 the else branch finishes and the progress reads 3 of 3.
        if (counter <= (artworks.size() - 1))
        {
            String artwork = artworks.get(counter);
            // Keeps the text after the last slash, so a/b/p01.jpg gives p01.jpg; a name with no
            // slash is used whole, because lastIndexOf returns -1.
            String fileName = artwork.substring(artwork.lastIndexOf("/") + 1, artwork.length());
            contentText = fileName;
            intent.putExtra("contentText", contentText);
            downloadArtwork(artwork, fileName);
        }
        else
        {
            statusText = "Download complete!";
            contentText = "Download complete!";
            intent.putExtra("statusText", statusText);
            intent.putExtra("contentText", contentText);

            Toast.makeText(context, "Download completed!", Toast.LENGTH_LONG).show();

            // Stores the value Bekazon.date returns for this pattern in the chapter's
            // date_downloaded column, then closes the three tables before stopping.
            ContentValues cv = new ContentValues();
            cv.put("date_downloaded", Bekazon.date(null, "yyyy-MM-dd HH:mm:ss", null));
            tableChapter.updateChapter(chapter, cv);

            tableArtist.close();
            tableChapter.close();
            tableArtwork.close();

            stopSelf();
        }

        showNotification(intent);
    }

    private void downloadArtwork(String artwork, final String fileName)
    {
        // Each artwork is written into the chapter folder under its file name, and
        // FileOutputStream overwrites a file of the same name.
        final File imageFile = new File(chapterFolder, fileName);
        ImageLoad imageLoad = new ImageLoad(artwork);
        imageLoad.setResultListener(new ImageLoad.ResultListener() {
            @Override
            public void processResult(Bitmap result) {
                try {
                    FileOutputStream outputStream = new FileOutputStream(imageFile);

                    // The match is case-sensitive, so only names ending in lowercase jpg are saved
                    // as JPEG at full quality; all others are saved as PNG, whose quality argument
                    // Bitmap ignores.
                    if (fileName.matches(".*jpg$")) {
                        result.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    } else {
                        result.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                    }

                    outputStream.flush();
                    outputStream.close();

                    // Counter moves on and the chain continues on success and on a write failure
                    // alike, so one failed file does not stall the rest.
                    counter++;
                    loopArtwork();

                } catch (IOException e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();

                    counter++;
                    loopArtwork();
                }
            }
        });
        imageLoad.execute();
    }

    public void downloadChapterThumbnail(String chapter)
    {
        // Does nothing when the chapter record or its thumbnail is missing; unlike the artworks,
        // this result does not feed the counter.
        Chapter theChapter = tableChapter.findById(chapter);
        if (theChapter != null && theChapter.thumbnail != null)
        {
            ImageLoad imageLoad = new ImageLoad(theChapter.thumbnail);
            final String fileName = theChapter.thumbnail.substring(theChapter.thumbnail.lastIndexOf("/") + 1, theChapter.thumbnail.length());

            final File imageFile = new File(thumbnailFolder, fileName);
            imageLoad.setResultListener(new ImageLoad.ResultListener() {
                @Override
                public void processResult(Bitmap result) {
                    try {
                        FileOutputStream outputStream = new FileOutputStream(imageFile);

                        if (fileName.matches(".*jpg$")) {
                            result.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        } else {
                            result.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                        }

                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            imageLoad.execute();
        }
    }

    public void downloadArtistThumbnail(String artist)
    {
        // Same steps as the chapter thumbnail, saving the artist's image into the thumbnails
        // folder.
        Artist theArtist = tableArtist.findById(artist);
        if (theArtist != null && theArtist.thumbnail != null)
        {
            ImageLoad imageLoad = new ImageLoad(theArtist.thumbnail);
            final String fileName = theArtist.thumbnail.substring(theArtist.thumbnail.lastIndexOf("/") + 1, theArtist.thumbnail.length());

            final File imageFile = new File(thumbnailFolder, fileName);
            imageLoad.setResultListener(new ImageLoad.ResultListener() {
                @Override
                public void processResult(Bitmap result) {
                    try {
                        FileOutputStream outputStream = new FileOutputStream(imageFile);

                        if (fileName.matches(".*jpg$")) {
                            result.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        } else {
                            result.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                        }

                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            imageLoad.execute();
        }
    }

    // The first call comes from the loop's own thread and can overlap a callback's call on the main
    // thread; both use the one builder.
    private synchronized void showNotification(Intent intent) {
        Bundle extra = intent.getExtras();
        String statusText = extra.getString("statusText");
        String contentText = extra.getString("contentText");
        int maxProgress = extra.getInt("maxProgress");
        int currentProgress = extra.getInt("currentProgress");

        // FLAG_UPDATE_CURRENT with request code 0 and the same target activity replaces the extras
        // of the existing PendingIntent. The tap target set on the first call therefore opens with
        // the latest status, even though setContentIntent runs only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (nb == null)
        {
            nb = new Notification.Builder(this);
            nb.setContentIntent(contentIntent);
            nb.setAutoCancel(true);
        }

        nb.setContentTitle(statusText);
        nb.setContentText(contentText);

        // At the end current equals max (3 and 3 for three artworks), so the done icon shows and
        // setProgress(0, 0, false) removes the bar; otherwise, say at 1 of 3, a determinate bar is
        // drawn.
        if (maxProgress == currentProgress)
        {
            nb.setSmallIcon(android.R.drawable.stat_sys_download_done);
            nb.setProgress(0, 0, false);
        }
        else
        {
            nb.setSmallIcon(android.R.drawable.stat_sys_download);
            nb.setProgress(maxProgress, currentProgress, false);
        }

        Notification notification;

        // Notification.Builder.build exists from API 16; older platforms use getNotification
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = nb.build();
        } else {
            notification = nb.getNotification();
        }

        mNM.notify(NOTIFICATION, notification);
    }

    /**
     * Lets the holder of this binder reach the running service instance directly.
     */
    public class LocalBinder extends Binder {
        DownloadChapter getService()
        {
            return DownloadChapter.this;
        }
    }
}
