/*
 * Dialog that lists information strings through WaitingManagerInformationAdapter and shows their
 * count in a header caption. The close button runs the caller's listener, so whoever creates the
 * dialog decides how it is dismissed.
 */
package rensavik.mobile.hospital.library.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

class WaitingManagerInformationDialog extends Dialog {
	private final JobManager jobManager = JobManager.getInstance();
	private final View.OnClickListener mCloseButtonListener;
	private final ArrayList<String> mListInformation;

	public WaitingManagerInformationDialog(Context context, int theme, View.OnClickListener closeButtonListener, ArrayList<String> listInformation) {
		super(context, theme);
		mCloseButtonListener = closeButtonListener;
		mListInformation = listInformation;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces the window's attributes, keeping only the dim flag, with
        // the area behind the dialog dimmed by 0.3.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.3f;
        Objects.requireNonNull(getWindow()).setAttributes(lpWindow);

        setContentView(R.layout.dialog_waiting_manager_information);
        
        ViewGroup mViewGroup	=	findViewById(R.id.dialog_waiting_manager_information);
        jobManager.SetFont(mViewGroup);	
        
        ImageButton ibClose = findViewById(R.id.ib_close);
        
        WaitingManagerInformationAdapter adapterInformation;
        TextView textViewInformationCount = findViewById(R.id.tv_waiting_manager_information_count);
        ListView listViewInformation = findViewById(R.id.lv_waiting_manager_information);
        adapterInformation = new WaitingManagerInformationAdapter(this.getContext(),mListInformation);
        listViewInformation.setAdapter(adapterInformation);
        
        // The dialog sets no close handler of its own; the button does only what the caller's
        // listener does.
        ibClose.setOnClickListener(mCloseButtonListener);
        
        // The list size fills the caption's placeholder first, and the result is then parsed as
        // HTML, so markup in the caption resource is rendered.
        textViewInformationCount.setText(Html.fromHtml(String.format(this.getContext().getString(R.string.dialog_waiting_manager_information_comment), mListInformation.size())));
    }
    

}
