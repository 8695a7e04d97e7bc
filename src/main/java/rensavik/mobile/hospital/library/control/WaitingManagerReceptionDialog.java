/*
 * Activity that shows the "Message" intent extra in a dialog and finishes when the dialog is
 * confirmed with OK or cancelled with back.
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

public class WaitingManagerReceptionDialog extends Activity {	
	private final JobManager jobManager = JobManager.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The dialog is a local, referenced afterwards only by the lambdas below.
		Dialog dialog = new Dialog(this);

        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_waiting_manager_reception);
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling with back also finishes the activity, so the user is not left on an empty
        // screen.
        dialog.setOnCancelListener(d -> finish());

        ViewGroup mViewGroup	=	dialog.findViewById(R.id.dialog_waiting_manager_reception);
        jobManager.SetFont(mViewGroup);
        
        TextView textView = dialog.findViewById(R.id.tv_dialog_waiting_manager_reception);
        // Throws NullPointerException if the activity was started without extras.
        textView.setText(Objects.requireNonNull(getIntent().getExtras()).getString("Message"));
        
        Button buttonOK	=	dialog.findViewById(R.id.btn_ok);
        buttonOK.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        
        dialog.show();
	}
}
