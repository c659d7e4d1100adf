/*
 * Runs one HTTP GET off the main thread and hands the parsed JSON to a listener. doInBackground
 * fetches the URL in params[0], reads the whole body as UTF-8 and parses it as an array or an
 * object, recording which one in OBJECT_TYPE. onPostExecute then uses that field to pick the
 * listener method. The listener must be set before execute, because onPostExecute calls it without
 * a null check.
 */
package evlaro.bekazon.bekazon;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRequest extends AsyncTask<String, Void, Object> {

    /**
     * Starts equal to JSON_OBJECT and is overwritten during parsing, so a request that fails
     * before parsing still reports to processResult.
     */
    public int OBJECT_TYPE = 1;
    public int JSON_OBJECT = 1;
    public int JSON_ARRAY = 2;

    @Override
    protected Object
    doInBackground(String... params)
    {
        Object response = null;
        try {
            // Only the first parameter is used.
            URL url = new URL(params[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(false);
            conn.setRequestProperty("Content-Type","application/json");
            conn.setRequestProperty("Accept","application/json");
            conn.setRequestMethod("GET");
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Reads one byte at a time from the buffered stream until it returns -1 at end of
            // stream.
            int result = bis.read();
            while(result != -1) {
                buf.write(result);
                result = bis.read();
            }
            bis.close();
            conn.disconnect();

            String responseText = new String(buf.toByteArray(), Charset.forName("UTF-8"));
            // The first character after any leading whitespace tells an array from an object; an
            // empty body fails as an object and gives null.
            if (responseText.trim().startsWith("["))
            {
                OBJECT_TYPE = JSON_ARRAY;
                response = new JSONArray(responseText);
            }
            else
            {
                OBJECT_TYPE = JSON_OBJECT;
                response = new JSONObject(responseText);
            }
        }
        catch(IOException|JSONException e)
        {
            // On either failure the method returns null. OBJECT_TYPE is set before the parse, so a
            // malformed array still goes to processResultArray, with null.
            Log.e("err", e.getMessage());
        }
        return response;
    }

    @Override
    protected void onPostExecute(Object response)
    {
        if (OBJECT_TYPE == JSON_OBJECT) {
            resultListener.processResult((JSONObject) response);
        }
        else if (OBJECT_TYPE == JSON_ARRAY)
        {
            resultListener.processResultArray((JSONArray) response);
        }
    }

    public GetRequest setResultListener(ResultListener resultListener)
    {
        this.resultListener = resultListener;
        return this;
    }

    private ResultListener resultListener;
    public interface ResultListener {
        public void processResult(JSONObject object);
        public void processResultArray(JSONArray array);
    }
}
