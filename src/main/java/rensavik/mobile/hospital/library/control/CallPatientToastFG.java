/*
 * Shows the "MSG" intent extra, rendered as HTML, in a full-screen custom toast that can appear
 * over the lock screen and wake the device, then finishes after three seconds. The activity window
 * dims what lies behind it and lets touches pass through. The toast view is inflated from a layout
 * and built with the application context.
 */
package rensavik.mobile.hospital.library.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.JobManager;

public class CallPatientToastFG extends Activity {

    private final JobManager jobManager = JobManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the activity turn the screen on and show above the keyguard, while
        // touches fall through to whatever lies beneath.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Added to the existing attributes with OR so that the flags set above are kept.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.3f;
        getWindow().setAttributes(layoutParams);

        @SuppressLint("InflateParams") View toastView = getLayoutInflater().inflate(R.layout.dialog_call_patient, null);

        ViewGroup dialog_ViewGroup = toastView.findViewById(R.id.dialog_call_patient);
        jobManager.SetFont(dialog_ViewGroup);

        TextView tv_msg = toastView.findViewById(R.id.toasttext);

        String strMSG = getIntent().getStringExtra("MSG");

        SpannableString s = new SpannableString(strMSG);
        s.setSpan(new RelativeSizeSpan(0.7f), 0, 4, 33);

        // The message is parsed as HTML, so tags in the extra are rendered rather than shown as
        // text.
        tv_msg.setText(Html.fromHtml(strMSG));

        Toast toast = new Toast(ApplicationContextProvider.getAppContext());
        // FILL gravity with zero offsets stretches the toast across the whole screen.
        toast.setGravity(Gravity.FILL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.show();

        // The 1000 ms ticks do nothing; only the finish after 3000 ms matters.
        new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                finish();
            }
        }.start();
    }
}
