/*
 * Shows the artworks of one chapter. The image sources come from the intent's "artworks" list when
 * it has entries. Otherwise they come from TableArtwork rows for the artist and chapter, or, when
 * "saved" is set, from files in a folder named after the chapter. Each source list is shown either
 * through an ArtworkAdapter in the ListView, which hides the scroll view, or as ImageViews added
 * one by one to the LinearLayout. onCreate also sets hasBeenDownloaded, which onCreateOptionsMenu
 * reads to hide the save action; choosing that action starts the DownloadChapter service with the
 * artist and chapter.
 */
package evlaro.bekazon.bekazon;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

public class ArtworkActivityV2 extends AppCompatActivity {

	ScrollView fullscreenContent;
	LinearLayout listOfArtworks;
	ListView listOfArtworks2;
	/**
	 * Threshold between the two display modes: a list longer than this goes to the ListView
	 * adapter. At 0, a list of 5 entries gives 5 > 0, and so does any non-empty list.
	 */
	int maxImageCount = 0;
	String chapter, artist;
	/**
	 * Set in onCreate from the chapter's downloadDate and read by onCreateOptionsMenu, so it must
	 * be set before the menu is built.
	 */
	boolean hasBeenDownloaded;
	TableChapter tableChapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artwork_v2);

		//customize action bar
		if(getSupportActionBar() != null){
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		fullscreenContent = (ScrollView) findViewById(R.id.fullscreen_content);
		listOfArtworks = (LinearLayout) findViewById(R.id.listOfArtworks);
		listOfArtworks2 = (ListView) findViewById(R.id.listOfArtworks2);

		// Used to look up the chapter by the id passed in the intent, for its title and download
		// state.
		tableChapter = new TableChapter(getApplicationContext());

		// ImageLoader is a process-wide singleton, so it is configured only once; ArtworkAdapter
		// takes it through getInstance and depends on it being initialised here first. The default
		// options cache downloaded images on disk.
		if(!ImageLoader.getInstance().isInited()){
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true).build();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext()).defaultDisplayImageOptions(options)
					.build();
			ImageLoader.getInstance().init(config);
		}

		Bundle extra = getIntent().getExtras();
		if(extra !=null){
			chapter = extra.getString("chapter");
			boolean loadSaved = extra.getBoolean("saved");
			ArrayList<String> artworks = extra.getStringArrayList("artworks");
			artist = extra.getString("artist");
			Chapter theChapter = tableChapter.findById(chapter);
			// The title is the chapter's alias, not the id received in the intent.
			setTitle(theChapter.alias);
			// A non-null downloadDate marks the chapter as already saved, which later hides the
			// save menu item.
			if(theChapter.downloadDate != null){
				hasBeenDownloaded = true;
			}else{
				hasBeenDownloaded = false;
			}

			// load artworks from bundle
			if(artworks != null && artworks.size() > 0){
				// The adapter branch for bundle entries uses the two-argument constructor, so each
				// entry is treated as a URL.
				if(artworks.size() > maxImageCount){
					ArtworkAdapter artworkAdapter = new ArtworkAdapter(getApplicationContext(), artworks);
					listOfArtworks2.setVisibility(View.VISIBLE);
					findViewById(R.id.fullscreen_content).setVisibility(View.GONE);
					listOfArtworks2.setAdapter(artworkAdapter);
					fullscreenContent.setVisibility(View.GONE);
				}else{
					for(int i = 0; i < artworks.size(); i++){
						//create new ImageView to display each artworks
						final ImageView img = (ImageView) getLayoutInflater().inflate(R.layout.each_artwork, listOfArtworks, false);
						// Bounds adjustment stays off until the bitmap arrives; the listener then
						// turns it on so the view takes the bitmap's aspect ratio.
						img.setAdjustViewBounds(false);

						ImageLoad imageLoad = new ImageLoad(artworks.get(i));
						imageLoad.setResultListener(new ImageLoad.ResultListener() {
							@Override
							public void processResult(Bitmap result) {
								img.setImageBitmap(result);
								img.setScaleType(ImageView.ScaleType.FIT_CENTER);
								img.setAdjustViewBounds(true);
							}
						});
						imageLoad.execute();
						if(listOfArtworks != null) listOfArtworks.addView(img);
					}
				}
			}else {

				// artworks not exist in bundle, load them from database using artist and chapter
				TableArtwork tableArtwork = new TableArtwork(getApplicationContext());
				// This cursor is closed once all the branches below finish.
				Cursor c = tableArtwork.listOfArtworks(artist, chapter);
				// An empty cursor shows nothing at all, even when "saved" is set and files exist
				// on disk; in that case the rows serve only as a gate.
				if (c.moveToFirst()) {
					if(loadSaved){
						//load saved artworks
						File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Bekazon");
						File artworkFiles = new File(folder, chapter);
						if(artworkFiles.exists()){
							// listFiles gives no guaranteed order, so saved images may not appear
							// in the order they were downloaded.
							File[] files = artworkFiles.listFiles();
							// The number of files is compared with maxImageCount (0).
							if (files.length > maxImageCount) {
								//load data into adapter
								ArrayList<String> artworkList = new ArrayList<>();
								ArtworkAdapter artworkAdapter;
								for (File file : files) {
									artworkList.add(file.getPath());
								}
								// Passing true makes the adapter decode each entry as a local file
								// path instead of fetching it as a URL.
								artworkAdapter = new ArtworkAdapter(getApplicationContext(), artworkList, true);
								listOfArtworks2.setVisibility(View.VISIBLE);
								findViewById(R.id.fullscreen_content).setVisibility(View.GONE);
								listOfArtworks2.setAdapter(artworkAdapter);
								fullscreenContent.setVisibility(View.GONE);
							}else{

								for (File file : files) {

									//create new ImageView to display each artworks
									final ImageView img = (ImageView) getLayoutInflater().inflate(R.layout.each_artwork, listOfArtworks, false);

									// get bitmap from path
									Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
									img.setImageBitmap(bitmap);
									// add view to bitmap list
									if (listOfArtworks != null) listOfArtworks.addView(img);
								}

							}
						}
					}else{
						// The cursor is still on its first row after moveToFirst, so the loop
						// below collects every row from the start.
						if (c.getCount() > maxImageCount) {
							//load data into adapter
							ArrayList<String> artworkList = new ArrayList<>();
							ArtworkAdapter artworkAdapter;
							while (!c.isAfterLast()) {
								// The "name" column holds the image source that is handed to the
								// adapter and later to ImageLoad.
								artworkList.add(c.getString(c.getColumnIndex("name")));
								c.moveToNext();
							}
							artworkAdapter = new ArtworkAdapter(getApplicationContext(), artworkList);
							listOfArtworks2.setVisibility(View.VISIBLE);
							findViewById(R.id.fullscreen_content).setVisibility(View.GONE);
							listOfArtworks2.setAdapter(artworkAdapter);
							fullscreenContent.setVisibility(View.GONE);
						} else {
							while (!c.isAfterLast()) {

								//create new ImageView to display each artworks
								final ImageView img = (ImageView) getLayoutInflater().inflate(R.layout.each_artwork, listOfArtworks, false);

								img.setAdjustViewBounds(false);
								// This form of ImageLoad also receives the target view, but the
								// bitmap is still applied through the result listener below.
								final ImageLoad imageLoad = new ImageLoad(c.getString(c.getColumnIndex("name")), img);
								imageLoad.setResultListener(new ImageLoad.ResultListener() {
									@Override
									public void processResult(Bitmap result) {
										img.setImageBitmap(result);
										img.setScaleType(ImageView.ScaleType.FIT_CENTER);
										img.setAdjustViewBounds(true);
									}
								});
								imageLoad.execute();

								if(listOfArtworks != null) listOfArtworks.addView(img);

								// Without this step isAfterLast would never become true and the
								// loop would not end.
								c.moveToNext();
							}
						}
					}
				}
				c.close();
			}
		}

		AdView mAdView = (AdView) findViewById(R.id.adView);
		// The null check lets layouts without an ad view work.
		if(mAdView != null){
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}

		// Registered in every display mode, but it only fires when the ListView has an adapter. It
		// reloads the tapped item into that row's the_artwork view.
		listOfArtworks2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ArtworkAdapter artworkAdapter = (ArtworkAdapter) listOfArtworks2.getAdapter();
				String _artwork = artworkAdapter.getItem(position);
				ImageLoad imageLoad = new ImageLoad(_artwork, (ImageView) view.findViewById(R.id.the_artwork));
				imageLoad.execute();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.artwork, menu);

		// An already downloaded chapter hides the save action, so the same chapter is not
		// downloaded twice.
		if(hasBeenDownloaded){
			MenuItem saveChapterItem = menu.findItem(R.id.action_save_chapter);
			saveChapterItem.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int clickedItem = item.getItemId();

		// The up arrow, enabled in onCreate, simply finishes this activity.
		if(clickedItem == android.R.id.home){
			finish();
		}else if(clickedItem == R.id.action_save_chapter){
			Intent intent = new Intent(getApplicationContext(), DownloadChapter.class);
			intent.putExtra("artist", artist);
			intent.putExtra("chapter", chapter);
			startService(intent);
			// The item is hidden straight after the download starts, so it cannot be chosen again
			// while this menu is shown.
			item.setVisible(false);
			Toast.makeText(getApplicationContext(), "Downloading artworks...", Toast.LENGTH_SHORT).show();
		}

		return true;
	}

}
