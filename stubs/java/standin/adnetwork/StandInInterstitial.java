/*
 * Stand-in for the outside ad network that serves the app's interstitial ads. An ad service is not
 * rebuilt here: this plain stand-in only lets the app's ad code run. It has an ad to give while the
 * device is online, shows it as a plain dialog with a Close button, and fails to show it on an
 * activity that is finishing. It is not the real network.
 */
package standin.adnetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class StandInInterstitial {
    public static final String NETWORK = "stand-in ad network";

    /**
     * Told how the request for an interstitial and its showing go.
     */
    public interface Listener {
        void onReceived(StandInInterstitial interstitial);

        void onFailedToReceive();

        void onShown();

        void onFailedToShow();

        void onClosed();
    }

    private final Activity activity;
    private final Listener listener;

    public StandInInterstitial(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Asks for an ad: one is received only while the device has a connected network.
     */
    public void load() {
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            listener.onReceived(this);
        } else {
            listener.onFailedToReceive();
        }
    }

    /**
     * Shows the received ad over the activity until the user closes it.
     */
    public void show() {
        if (activity.isFinishing()) {
            listener.onFailedToShow();
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Advertisement")
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClosed();
                    }
                })
                .show();
        listener.onShown();
    }
}
