/*
 * Shows the helper check-out guide as a title-less dialog over a transparent background and ends
 * the activity when the dialog closes, either through the OK button or by cancelling; tapping
 * outside does not close it.
 */
package rensavik.mobile.hospital.library.control;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

public class HelperCheckOutDialogActivity extends Activity {

    private final JobManager jobManager = JobManager.getInstance();
    private Dialog m_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Dialog dialog = new Dialog(this);
        // requireNonNull makes a missing dialog window fail at once instead of later.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_guide_helper_check_out);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(d -> finish());

        ViewGroup viewGroup = dialog.findViewById(R.id.dialog_guide_helper_check_out);
        jobManager.SetFont(viewGroup);

        dialog.findViewById(R.id.btn_ok).setOnClickListener(touchDialogBtnOk -> {
            dialog.dismiss();
            finish();
        });

        m_dialog = dialog;
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // If the activity is destroyed while the dialog is still up, the dialog is dismissed here
        // so its window does not outlive the activity.
        if (m_dialog != null && m_dialog.isShowing()) {
            m_dialog.dismiss();
        }
        super.onDestroy();
    }
}
