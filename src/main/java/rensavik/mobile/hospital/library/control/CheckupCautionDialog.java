/*
 * Shows a fixed checkup caution text from an HTML string resource in an untitled dialog. Only its
 * close button dismisses the dialog; touches outside it do not.
 */
package rensavik.mobile.hospital.library.control;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

public class CheckupCautionDialog extends DialogFragment {

    private final JobManager jobManager = JobManager.getInstance();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_checkup_caution, container);

        ViewGroup dialog_ViewGroup_checkup_caution = v.findViewById(R.id.dialog_checkup_caution);
        jobManager.SetFont(dialog_ViewGroup_checkup_caution);

        TextView tv_checkup_caution_contents = v.findViewById(R.id.tv_checkup_caution_contents);
        // The resource is parsed as HTML, so markup in the string is rendered.
        tv_checkup_caution_contents.setText(Html.fromHtml(getString(R.string.caption_checkup_caution_contents)));

        Button btnClose = v.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(v1 -> dismiss());

        // The title feature is requested here, before the dialog receives its content view, which
        // requestFeature requires.
        Objects.requireNonNull(getDialog().getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        return v;
    }
}
