/*
 * Shows a single modal dialog whose message names the hospital passed in the "hospitalName" extra,
 * so the activity has no UI of its own beyond that dialog. The OK button dismisses the dialog and
 * finishes the activity. It returns RESULT_OK only when the caller set the "isBackground" extra.
 * Cancelling the dialog also finishes the activity, without setting a result. onDestroy dismisses
 * a dialog that is still showing, so the dialog window does not outlive the activity.
 */
package rensavik.mobile.hospital.library.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

public class HospitalBranchGuideDialogActivity extends Activity {
    /**
     * Shared singleton; here it is only used to apply the app font to the dialog layout.
     */
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Kept in a field only so onDestroy can reach the dialog created in onCreate.
     */
    private Dialog m_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Dialog dialog = new Dialog(this);
        // A transparent window background means only the layout's own drawn background shows;
        // requireNonNull throws at once if the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_guide_hospital_branch);
        dialog.setCanceledOnTouchOutside(false);     //다이얼로그 화면 밖의 영역을 터치해도 Dialog가 취소되지 않도록 한다.
        // Cancelling, such as with the back key, must also finish the activity; otherwise it would
        // stay open with nothing visible.
        dialog.setOnCancelListener(d -> finish());

        ViewGroup layout = dialog.findViewById(R.id.dialog_guide_hospital_branch);
        jobManager.SetFont(layout);

        TextView tv_DialogMessage = dialog.findViewById(R.id.tv_dialog_message);
        String hospitalName = getIntent().getStringExtra("hospitalName");
        // The format string's placeholder receives the extra; when the extra is absent,
        // String.format prints the text "null" in its place.
        tv_DialogMessage.setText(String.format(getString(R.string.dialog_hospital_branch_guide_content), hospitalName));

        Button btn_DialogOK = dialog.findViewById(R.id.btn_ok);
        btn_DialogOK.setOnClickListener(v -> {
            dialog.dismiss();

            // The result is set only when the caller asked for it; otherwise the activity finishes
            // with the default RESULT_CANCELED.
            if (getIntent().getBooleanExtra("isBackground", false))
                setResult(RESULT_OK, new Intent());

            finish();
        });

        m_dialog = dialog;
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Covers the activity being destroyed while the dialog is still up, for example when the
        // system tears it down, so the dialog window is not left attached.
        if (m_dialog != null && m_dialog.isShowing()) {
            m_dialog.dismiss();
        }
        super.onDestroy();
    }
}
