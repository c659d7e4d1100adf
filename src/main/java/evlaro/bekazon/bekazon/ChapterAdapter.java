/*
 * Holds an artist's chapters in memory and turns each into a ListView row. loadChapters fills the
 * list from TableChapter, filtered by loadSaved, and falls back to getChapters when nothing is
 * stored. getChapters downloads the list and adds only chapters not yet in TableChapter, both to
 * memory and to the tables. Each path ends with notifyDataSetChanged so observers redraw. A row
 * shows the alias, a read or unread folder icon and a thumbnail from the Bekazon/thumbnails cache,
 * which is downloaded and saved on a miss.
 */
package evlaro.bekazon.bekazon;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cjj.MaterialRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterAdapter extends BaseAdapter implements ListAdapter {
    /**
     * The backing list. Both loaders only append to it, and ChapterActivityV2 replaces entries by
     * position.
     */
    ArrayList<Chapter> chapters;
    Context context;
    TableChapter tableChapter;
    TableArtwork tableArtwork;
    String artistId;
    File folder;
    /**
     * Must be set before loadChapters, which passes it as the filter to listOfChapters.
     */
    public boolean loadSaved;

    public ChapterAdapter(Context _context, String _artistId) {
        context = _context;
        chapters = new ArrayList<>();
        tableChapter = new TableChapter(context);
        tableArtwork = new TableArtwork(context);
        artistId = _artistId;

        folder = new File(Environment.getExternalStorageDirectory()+File.separator+"Bekazon");
    }

    /**
     * Appends without clearing, so a second call would list each stored chapter twice.
     */
    public void loadChapters() {
        Cursor c = tableChapter.listOfChapters(artistId, loadSaved);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String chapterId = c.getString(c.getColumnIndex("_id"));
                String chapterName = c.getString(c.getColumnIndex("chapter_name"));
                String chapterThumbnail = c.getString(c.getColumnIndex("chapter_thumbnail"));

                Chapter chapter = new Chapter(chapterId, chapterName, chapterThumbnail);
                chapter.hasRead = c.getInt(c.getColumnIndex("has_read"));
                chapter.alias = c.getString(c.getColumnIndex("chapter_alias"));

                chapters.add(chapter);

                c.moveToNext();
            }

            // Observers are told only when stored rows were read; otherwise the download notifies
            // later.
            notifyDataSetChanged();
        } else {
            // With no stored rows, chapters are fetched from the network, with no refresh layout
            // to stop.
            getChapters(null);
        }
        c.close();
    }

    /**
     * refreshLayout may be null. It is stopped, and observers told, after every answer, including
     * an empty, failed or undecodable one.
     */
    public void getChapters(final MaterialRefreshLayout refreshLayout) {
        GetRequest g = new GetRequest();
        String[] s = new String[]{String.format(Bekazon.chapter_url, artistId)};
        g.execute(s);

        g.setResultListener(new GetRequest.ResultListener() {
            @Override
            public void processResult(JSONObject response) {
                processResultArray(null);
            }

            @Override
            public void processResultArray(JSONArray result) {
                if (result != null && result.length() > 0) {
                    try {
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject chapter = result.getJSONObject(i);
                            String chapterId = chapter.getString("_id");
                            String chapterArtworks = chapter.getString("chapter_artworks");
                            JSONArray _artworks = new JSONArray(chapterArtworks);

                            // Chapters already in the table are skipped, so a refresh appends only
                            // new ones: with 3 stored and 5 returned, the 2 unknown ones are added
                            // after the existing rows.
                            if (tableChapter.findById(chapterId) == null) {
                                String chapterName = chapter.getString("chapter_name");
                                String chapterThumbnail = chapter.getString("chapter_thumbnail");

                                Chapter ch = new Chapter(chapterId, chapterName, chapterThumbnail);
                                // Newly downloaded chapters start unread, matching the row stored
                                // by addChapter.
                                ch.hasRead = 0;
                                ch.alias = chapter.getString("chapter_alias");
                                chapters.add(ch);

                                String[] s = {
                                        chapter.getString("artist_id"),
                                        chapterId,
                                        chapterName,
                                        chapter.getString("chapter_alias"),
                                        chapterThumbnail,
                                        chapter.getString("date_added")
                                };
                                tableChapter.addChapter(s);

                                if (_artworks.length() > 0) {
                                    for (int j = 0; j < _artworks.length(); j++) {
                                        JSONArray theArtwork = _artworks.getJSONArray(j);

                                        // Artworks are recorded only for chapters new to the
                                        // table; each entry's first element is stored.
                                        tableArtwork.addArtwork(
                                                artistId,
                                                chapterId,
                                                theArtwork.getString(0));
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Chapters added before the failure stay and are drawn by the notify below.
                        Toast.makeText(context, "Failed to decode artist!", Toast.LENGTH_LONG).show();
                    }
                }

                if (refreshLayout != null)
                    refreshLayout.finishRefresh();

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public Chapter getItem(int position) {
        return chapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; ChapterActivityV2 looks chapters up by position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // The holder caches only the thumbnail view; the name and read icon are looked up on every
        // call.
        ViewHolderTemp viewHolderTemp;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.each_artist, parent, false);
            viewHolderTemp = new ViewHolderTemp();
            viewHolderTemp.imageView = (ImageView) v.findViewById(R.id.imageView);
            v.setTag(viewHolderTemp);
        } else {
            viewHolderTemp = (ViewHolderTemp) v.getTag();
        }

        Chapter chapter = getItem(position);

        TextView chapterName = (TextView) v.findViewById(R.id.artistName);
        chapterName.setText(chapter.alias);

        ImageView hasRead = (ImageView) v.findViewById(R.id.hasRead);
        // has_read 1 shows an open folder; any other value shows a closed one.
        if (chapter.hasRead == 1) {
            hasRead.setImageResource(R.drawable.ic_folder_open_black_24dp);
        } else {
            hasRead.setImageResource(R.drawable.ic_folder_black_24dp);
        }

        // lastIndexOf keeps the slash, e.g. "/a.jpg", matching the cache names written by
        // ChapterActivity.
        final String fileName = chapter.thumbnail.substring(chapter.thumbnail.lastIndexOf("/"), chapter.thumbnail.length());
        final File file = new File(folder, "thumbnails" + File.separator + fileName);
        if (file.exists()) {
            viewHolderTemp.imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        } else {
            ImageLoad imageLoad = new ImageLoad(chapter.thumbnail, viewHolderTemp.imageView);
            imageLoad.execute();
            imageLoad.setResultListener(new ImageLoad.ResultListener() {
                @Override
                public void processResult(Bitmap bmp) {
                    try {
                        FileOutputStream outputStream = new FileOutputStream(file);

                        // Only names ending in jpg are saved as full-quality JPEG; all others
                        // become PNG, where the quality argument is ignored.
                        if (fileName.matches(".*jpg$")) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        } else {
                            bmp.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                        }

                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        return v;
    }

    static class ViewHolderTemp {
        ImageView imageView;
    }
}
