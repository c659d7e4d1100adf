/*
 * Wraps an AlertDialog with Yes and No buttons. The caller sets the text and the listener, then
 * calls showDialog. Both buttons share one click handler, which turns the pressed button into a
 * boolean for the listener.
 */
package evlaro.bekazon.bekazon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A yes/no dialog whose answer goes to the ConfirmationListener: true for yes, false for no.
 */
public class Confirmation {
    private Activity activity;
    /**
     * Shown when no text, or only null, is set.
     */
    private String confirmationText = "Are you sure?";
    private ConfirmationListener statusListener;

    public Confirmation(Activity activity) {
        this.activity = activity;
    }

    /** null keeps the default question. */
    public void setConfirmationText(String confirmationText) {
        if (confirmationText != null) {
            this.confirmationText = confirmationText;
        }
    }

    public void setStatusListener(ConfirmationListener statusListener) {
        this.statusListener = statusListener;
    }

    public void showDialog() {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener must be set before the user answers. Only the positive button gives
                // true.
                statusListener.statusSelected(which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        // Cancelling the dialog without pressing a button calls no handler, so the listener hears
        // nothing.
        new AlertDialog.Builder(activity)
                .setMessage(confirmationText)
                .setPositiveButton("Yes", answer)
                .setNegativeButton("No", answer)
                .show();
    }

    public interface ConfirmationListener {
        public void statusSelected(boolean status);
    }
}
