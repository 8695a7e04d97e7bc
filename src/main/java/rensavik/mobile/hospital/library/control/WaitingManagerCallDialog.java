/*
 * Activity whose only job is to show a call dialog, with the title and message taken from the
 * "MessageTitle" and "Message" intent extras. It finishes itself when the dialog is confirmed with
 * OK or cancelled.
 */
package rensavik.mobile.hospital.library.control;

import android.app.Activity;
import android.app.Dialog;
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

public class WaitingManagerCallDialog extends Activity {	
	private final JobManager jobManager = JobManager.getInstance();
	private Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dialog = new Dialog(this);

        // Clears the window background so only the layout is drawn. The title feature must be
        // removed before setContentView.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_waiting_manager_call);
        dialog.setCanceledOnTouchOutside(false);
        // Back cancels the dialog, and this listener then ends the activity, so no empty activity
        // is left behind.
        dialog.setOnCancelListener(d -> finish());

        ViewGroup mViewGroup	=	dialog.findViewById(R.id.dialog_waiting_manager_call);
        jobManager.SetFont(mViewGroup);
        
        TextView textViewTitle = dialog.findViewById(R.id.tv_dialog_waiting_manager_call_title);
        // Throws NullPointerException if the activity was started without extras.
        textViewTitle.setText(Objects.requireNonNull(getIntent().getExtras()).getString("MessageTitle"));
        
        TextView textViewMessage = dialog.findViewById(R.id.tv_dialog_waiting_manager_call_message);
        textViewMessage.setText(getIntent().getExtras().getString("Message"));
        
        Button buttonOK = dialog.findViewById(R.id.btn_ok);
        buttonOK.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        
        dialog.show();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog that is still showing before the activity goes away, so its window
		// does not outlive the activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
