/*
 * Activity whose only job is to show a notice dialog over a dimmed background. onCreate dims
 * whatever lies behind the activity window, then builds a title-less dialog with a transparent
 * background. It fills the dialog's text from an HTML string resource, applies the app font and
 * shows it. The OK button closes only the dialog and leaves the activity running, and onDestroy
 * closes the dialog if it is still on screen.
 */
package rensavik.mobile.hospital.library.control;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

public class DoubleCertificationDialog extends Activity {

    private final String SERVICE_NAME = "api/accounts%s";
    private final JobManager jobManager = JobManager.getInstance();
    private Dialog dlgDoubleCertification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // FLAG_DIM_BEHIND with dimAmount 0.3 dims the content behind this window by 0.3 on a scale
        // from 0 (none) to 1 (black).
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.3f;
        getWindow().setAttributes(lpWindow);

        final Dialog dlgDoubleCertificationMain = new Dialog(this);
        Objects.requireNonNull(dlgDoubleCertificationMain.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // requestWindowFeature has to come before setContentView, as it does here, and the
        // transparent window background lets the layout's own shape show through.
        dlgDoubleCertificationMain.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgDoubleCertificationMain.setContentView(R.layout.dialog_certification_double_main);

        TextView tvDialogCertificationDoubleMainContent = dlgDoubleCertificationMain.findViewById(R.id.tv_dialog_certification_double_main_content);
        tvDialogCertificationDoubleMainContent.setText(Html.fromHtml(getString(R.string.dialog_certification_double_main_content)));
        // Touches outside the dialog do not cancel it, so OK is the button that closes it.
        dlgDoubleCertificationMain.setCanceledOnTouchOutside(false);

        ViewGroup ll = dlgDoubleCertificationMain.findViewById(R.id.dialog_certification_double_main);
        jobManager.SetFont(ll);

        Button btnOK = dlgDoubleCertificationMain.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(v -> dlgDoubleCertificationMain.dismiss());

        // Kept in a field so that onDestroy can reach the dialog after onCreate returns.
        dlgDoubleCertification = dlgDoubleCertificationMain;
        dlgDoubleCertificationMain.show();
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing before the activity is destroyed keeps its
        // window from outliving the activity.
        if (dlgDoubleCertification != null && dlgDoubleCertification.isShowing()) {
            dlgDoubleCertification.dismiss();
        }
        dlgDoubleCertification = null;
        super.onDestroy();
    }

}
