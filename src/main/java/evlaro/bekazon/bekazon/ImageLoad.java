package evlaro.bekazon.bekazon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes the image at an address off the main thread; back on it, sets the bitmap
 * into the ImageView when one was given and hands it to the listener. A failed download calls no
 * listener.
 */
public class ImageLoad extends AsyncTask<Void, Void, Bitmap> {
    private String address;
    private ImageView imageView;
    private ResultListener resultListener;

    public ImageLoad(String address) {
        this.address = address;
    }

    public ImageLoad(String address, ImageView imageView) {
        this.address = address;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            InputStream in = new URL(address).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e("ImageLoad", address + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
        // Read now, since callers may set it right after execute().
        if (resultListener != null) {
            resultListener.processResult(bitmap);
        }
    }

    public ImageLoad setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
        return this;
    }

    public interface ResultListener {
        public void processResult(Bitmap result);
    }
}
