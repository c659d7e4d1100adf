/*
 * Supplies a list of image sources to a ListView, one each_artwork2 row per entry, and reuses rows
 * through a ViewHolderTemp stored in each view's tag. Entries are URLs fetched through the shared
 * ImageLoader with a progress bar, unless the adapter was built with loadSaved true, in which case
 * they are local file paths decoded with BitmapFactory.
 */
package evlaro.bekazon.bekazon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

public class ArtworkAdapter extends BaseAdapter implements ListAdapter {

	ArrayList<String> artworks;
	Context context;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * Stays false with the two-argument constructor, so entries are then treated as URLs.
	 */
	boolean loadSaved;

	public ArtworkAdapter(Context _context, ArrayList<String> _artworks){
		context = _context;
		artworks = _artworks;

		// init image loader
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
	}

	/**
	 * constructor for saved image loading
	 * @param _loadSaved true if artworks are local file paths
	 */
	public ArtworkAdapter(Context _context, ArrayList<String> _artworks, boolean _loadSaved){
		context = _context;
		artworks = _artworks;
		loadSaved = _loadSaved;

		// init image loader
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return artworks.size();
	}

	@Override
	public String getItem(int position) {
		return artworks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View view = v;
		final ViewHolderTemp viewHolder;
		final ProgressBar pb;
		final String artwork; // url or saved file path

		// A recycled row already holds its ViewHolderTemp in its tag, so only new rows are
		// inflated and looked up.
		if(view == null){
			view = LayoutInflater.from(context).inflate(R.layout.each_artwork2, parent, false);
			viewHolder = new ViewHolderTemp();
			viewHolder.imageView = (ImageView) view.findViewById(R.id.the_artwork);
			view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolderTemp) view.getTag();
		}

		artwork = getItem(position);
		// The progress bar is looked up on every call because the holder does not store it.
		pb = (ProgressBar) view.findViewById(R.id.progressBar2);

		if(loadSaved){
			File file = new File(artwork);
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			viewHolder.imageView.setImageBitmap(bitmap);
			pb.setVisibility(View.GONE);
		}else{
			// set ProgressBar visible by default
			pb.setVisibility(View.VISIBLE);
			imageLoader.displayImage(artwork, viewHolder.imageView, options, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// hide ProgressBar
					pb.setVisibility(View.GONE);
					// Once loaded, the image view gets full width and wrap-content height.
					view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
					// change progress value
					pb.setMax(total);
					pb.setProgress(current);
				}
			});
		}

		return view;
	}

	static class ViewHolderTemp {
		ImageView imageView;
	}
}
