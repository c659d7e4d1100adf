/*
 * Checks the server for artists, chapters and artworks added after the newest locally stored
 * dates, stores those not yet present, and posts a notification when anything was stored.
 * onHandleIntent builds the table helpers, reads the latest stored dates and the last logged
 * check, and decides whether a check is due and how many requests to make. startChecking sends an
 * asynchronous GetRequest. Its listener writes the results through the shared table fields,
 * records the check and stops the service. The fields are set per intent and read later from the
 * callback, so they must be assigned before startChecking runs.
 */
package evlaro.bekazon.bekazon;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
this process fetches new artists, chapters and artworks from the server,
stores them and notifies the user when something was added
 */

public class UpdateProcess extends IntentService {
    /**
     * Assigned in onHandleIntent and used by showNotification from the request callback.
     */
    private NotificationManager mNM;
    private TableArtist tableArtist;
    private TableChapter tableChapter;
    private TableArtwork tableArtwork;
    private TableUpdateLog tableUpdateLog;

    /**
     * IntentService uses this name for its worker thread.
     */
    public UpdateProcess() {
        super("UpdateProcess");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        tableArtist = new TableArtist(getApplicationContext());
        tableChapter = new TableChapter(getApplicationContext());
        tableArtwork = new TableArtwork(getApplicationContext());
        tableUpdateLog = new TableUpdateLog(getApplicationContext());

        // These raw values are sent as the request parameter and may be null when a table is
        // empty.
        String latestChapterDate = tableChapter.getLatestDateAdded();
        String latestArtistDate = tableArtist.getLatestDateAdded();
        String latestUpdateChecked = tableUpdateLog.getLatestUpdateChecked();

        //reformat the dates so they can be compared
        String _latestChapterDate = Bekazon.date(latestChapterDate,"yyyy-MM-dd","yyyy-MM-dd hh:mm:ss");
        String _latestArtistDate = Bekazon.date(latestArtistDate,"yyyy-MM-dd","yyyy-MM-dd hh:mm:ss");

        //check when no update was logged yet, or the last logged check was not today
        boolean startCheck = false;
        // A null value means no check has been logged yet, so a check is always due.
        if(latestUpdateChecked != null){
            if(!latestUpdateChecked.equals(Bekazon.date(null,"yyyy-MM-dd",null))){
                startCheck = true;
            }
        }else{
            startCheck = true;
        }
        // Logs the decision at error level under the tag "checking".
        Log.e("checking",startCheck+"");
        if(startCheck) {
            // When both reformatted dates match, one request made with the artist date is enough.
            // Otherwise each raw date with more than five characters gets its own request, so up
            // to two requests and two callbacks can run.
            if(_latestChapterDate != null && _latestArtistDate != null && _latestChapterDate.equals(_latestArtistDate)){
                startChecking(latestArtistDate);
            }else{
                //lets check for chapter first
                if(latestChapterDate != null && latestChapterDate.length() > 5) {
                    startChecking(latestChapterDate);
                }

                //then check for artist
                if(latestArtistDate != null && latestArtistDate.length() > 5) {
                    startChecking(latestArtistDate);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService hands the intent to onHandleIntent on its worker thread.
        super.onStartCommand(intent, flags, startId);

        // Returns START_STICKY instead of the superclass result; the super call above still queues
        // the intent for onHandleIntent.
        return START_STICKY;
    }

    private void startChecking(String theDate){
        GetRequest g = new GetRequest();
        try {
            //date is url-encoded
            String encodedDate = URLEncoder.encode(theDate, "utf-8");
            // The encoded date fills the placeholder in Bekazon.update_url.
            String url[] = {String.format(Locale.getDefault(),Bekazon.update_url, encodedDate)};
            g.execute(url);
            g.setResultListener(new GetRequest.ResultListener() {
                @Override
                public void processResultArray(JSONArray result) {

                }

                @Override
                public void processResult(JSONObject newContent) {
                    // A null response skips storing but still falls through to logging the check
                    // and stopping the service.
                    if(newContent != null) {
                        try {
                            // getJSONArray throws if either key is missing, which skips all
                            // storing; the check is still logged below.
                            JSONArray arrArtist = newContent.getJSONArray("artist");
                            JSONArray arrChapter = newContent.getJSONArray("chapter");
                            String toBeNotified = "";

                            //we have new artist
                            //add it to the table if it's not exists
                            if(arrArtist.length() > 0){
                                // The message is set only when an artist is stored.
                                for(int i = 0; i < arrArtist.length(); i++){
                                    JSONObject _artist = arrArtist.getJSONObject(i);
                                    // Only ids not found in the table are inserted, so artists
                                    // already stored are neither duplicated nor counted in the
                                    // message.
                                    Artist found = tableArtist.findById(_artist.getString("_id"));
                                    if(found == null) {
                                        toBeNotified = " New artist was added.";
                                        // Values are passed to addArtist by position in this
                                        // order.
                                        String s[] = {
                                                _artist.getString("_id"),
                                                _artist.getString("artist_name"),
                                                _artist.getString("artist_alias"),
                                                _artist.getString("artist_thumbnail"),
                                                _artist.getString("date_added")
                                        };
                                        tableArtist.addArtist(s);
                                    }
                                }
                            }

                            //we have new chapter
                            //add it to the table if it's not exists
                            if(arrChapter.length() > 0){
                                // Keeping the artist note separately means the chapter sentence is
                                // appended once, not once per chapter. With one new artist and
                                // three new chapters, the text is " New artist was added. New
                                // chapter was added.".
                                String artistNote = toBeNotified;
                                for(int i = 0; i < arrChapter.length(); i++){
                                    JSONObject chapter = arrChapter.getJSONObject(i);
                                    Chapter found = tableChapter.findById(chapter.getString("_id"));
                                    if(found == null) {
                                        toBeNotified = artistNote + " New chapter was added.";
                                        String s[] = {
                                                chapter.getString("artist_id"),
                                                chapter.getString("_id"),
                                                chapter.getString("chapter_name"),
                                                chapter.getString("chapter_alias"),
                                                chapter.getString("chapter_thumbnail"),
                                                chapter.getString("date_added")
                                        };
                                        tableChapter.addChapter(s);


                                        //we have new artworks for current new chapter
                                        //add it to the table
                                        JSONArray _artworks = new JSONArray(chapter.getString("chapter_artworks"));
                                        if(_artworks.length() > 0) {
                                            for(int j = 0; j < _artworks.length(); j++) {
                                                JSONArray theArtwork = _artworks.getJSONArray(j);
                                                // Artworks are stored only for chapters inserted in
                                                // this pass, never for chapters that already
                                                // existed.
                                                tableArtwork.addArtwork(
                                                        chapter.getString("artist_id"),
                                                        chapter.getString("_id"),
                                                        theArtwork.getString(0)
                                                );
                                            }
                                        }
                                    }
                                }
                            }

                            // The notification is shown only when something new was stored.
                            if(toBeNotified.length() > 0){
                                // The status and content texts travel as extras, which
                                // showNotification reads back for the title and body.
                                Intent _intent = new Intent(getApplicationContext(),TestActivity.class);
                                _intent.putExtra("statusText","Content updated!");
                                _intent.putExtra("contentText",toBeNotified);

                                showNotification(_intent);
                            }
                        } catch (JSONException e) {
                            // Rows written before the failing entry stay stored, and no
                            // notification is shown.
                            Log.e("JSONException",e.getMessage());
                        }
                    }

                    //record this check in the update log
                    tableUpdateLog.updateLog();
                    // Logging runs whether or not data arrived, so the check counts as done, and
                    // the service is stopped from the callback.
                    stopSelf();
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e("UnsupportedEncoding",e.getMessage());
        }
    }


    @SuppressWarnings("all")
    private void showNotification(Intent intent) {

        Bundle extra = intent.getExtras();
        String statusText = extra.getString("statusText");
        String contentText = extra.getString("contentText");



        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras with these.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder nb = new Notification.Builder(this);
        nb.setSmallIcon(R.drawable.bekazon_white)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(statusText)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);

        // build() is available from Jelly Bean on; earlier versions use getNotification().
        Notification notification;
        //for compatibility
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
            notification = nb.build();
        }else{
            notification = nb.getNotification();
        }

        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        mNM.notify(1,notification);

    }
}
