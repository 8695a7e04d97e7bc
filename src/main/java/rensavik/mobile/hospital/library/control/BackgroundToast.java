package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast from a thread that cannot show one itself: post it to a Handler on the main looper.
 */
public class BackgroundToast implements Runnable {
    private final Context context;
    private final String message;

    public BackgroundToast(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
