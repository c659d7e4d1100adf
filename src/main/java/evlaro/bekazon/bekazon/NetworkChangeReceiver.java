/*
 * Starts UpdateProcess when a connectivity broadcast finds an active network, at most once every
 * 10 seconds. The static connected flag blocks further starts until a Handler callback clears it
 * 10,000 ms later. Broadcasts at 0 s and 3 s start one update, and one at 12 s starts another.
 */
package evlaro.bekazon.bekazon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    /**
     * Static, so every receiver instance in the process shares the same flag.
     */
    static boolean connected = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activeNetInfo = connectivityManager.getNetworkInfo(connectivityManager.getActiveNetwork());
        } else {
            activeNetInfo = connectivityManager.getActiveNetworkInfo();
        }

        // A network that is still connecting also counts, so an update can start before the link
        // is fully up.
        boolean isNetworkAvailable = (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting());

        if (isNetworkAvailable && ! connected) {
            connected = true;

            Intent i = new Intent(context, UpdateProcess.class);
            context.startService(i);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    connected = false;
                }
            }, 10 * 1000);
        }
    }
}
