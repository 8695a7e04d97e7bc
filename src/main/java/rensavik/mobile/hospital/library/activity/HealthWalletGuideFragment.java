/*
 * Builds one page of a guide pager from two arguments: the page position (0 to 3) and an app
 * classification. Each branch inflates a layout and applies the shared font to that layout's root
 * view, found by id. The page that closes the guide differs by classification: page 1 for
 * outclinic, page 2 for checkup and page 3 for any other value. Its close button calls EndActivity
 * on the host activity.
 */
package rensavik.mobile.hospital.library.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.JobManager;

public class HealthWalletGuideFragment extends Fragment {
    private final JobManager jobManager = JobManager.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireNonNull throws when the fragment has no arguments; a missing key makes getInt
        // return 0, which selects page 0.
        int position = Objects.requireNonNull(getArguments()).getInt("guidePosition");
        int appClassification = getArguments().getInt("appClassification");

        View layoutView = null;
        switch (position) {
            case 0:
                if (appClassification == Constants.APPCLASSIFICATION_OUTCLINIC) {
                    layoutView = inflater.inflate(R.layout.fragment_guide_outclinic_01, container, false);
                    ViewGroup rootLayout1 = layoutView.findViewById(R.id.fragment_guide_outclinic_01);
                    jobManager.SetFont(rootLayout1);
                } else if (appClassification == Constants.APPCLASSIFICATION_CHECKUP) {
                    layoutView = inflater.inflate(R.layout.fragment_guide_checkup_01, container, false);
                    ViewGroup rootLayout1 = layoutView.findViewById(R.id.fragment_guide_checkup_01);
                    jobManager.SetFont(rootLayout1);
                } else {
                    layoutView = inflater.inflate(R.layout.fragment_guide_full_01, container, false);
                    ViewGroup rootLayout1 = layoutView.findViewById(R.id.fragment_guide_full_01);
                    jobManager.SetFont(rootLayout1);
                }
                break;
            case 1:
                if (appClassification == Constants.APPCLASSIFICATION_OUTCLINIC) {
                    layoutView = inflater.inflate(R.layout.fragment_guide_outclinic_02, container, false);
                    ViewGroup rootLayout2 = layoutView.findViewById(R.id.fragment_guide_outclinic_02);
                    jobManager.SetFont(rootLayout2);

                    // The host is cast to NoticeUpdateActivity, so a fragment placed in any other
                    // activity throws ClassCastException when this button is tapped.
                    layoutView.findViewById(R.id.layout_btn_close_guide).setOnClickListener(v -> ((NoticeUpdateActivity) Objects.requireNonNull(getActivity())).EndActivity());
                } else if (appClassification == Constants.APPCLASSIFICATION_CHECKUP) {
                    layoutView = inflater.inflate(R.layout.fragment_guide_checkup_02, container, false);
                    ViewGroup rootLayout2 = layoutView.findViewById(R.id.fragment_guide_checkup_02);
                    jobManager.SetFont(rootLayout2);
                } else {
                    layoutView = inflater.inflate(R.layout.fragment_guide_full_02, container, false);
                    ViewGroup rootLayout2 = layoutView.findViewById(R.id.fragment_guide_full_02);
                    jobManager.SetFont(rootLayout2);
                }
                break;
            case 2:
                if (appClassification == Constants.APPCLASSIFICATION_OUTCLINIC) {
                    // Outclinic page 2 uses the same full_03 layout as the default branch, without
                    // a close button.
                    layoutView = inflater.inflate(R.layout.fragment_guide_full_03, container, false);
                    ViewGroup rootLayout3 = layoutView.findViewById(R.id.fragment_guide_full_03);
                    jobManager.SetFont(rootLayout3);
                } else if (appClassification == Constants.APPCLASSIFICATION_CHECKUP) {

                    layoutView = inflater.inflate(R.layout.fragment_guide_checkup_03, container, false);
                    ViewGroup rootLayout3 = layoutView.findViewById(R.id.fragment_guide_checkup_03);
                    jobManager.SetFont(rootLayout3);

                    layoutView.findViewById(R.id.layout_btn_close_guide).setOnClickListener(v -> ((NoticeUpdateActivity) Objects.requireNonNull(getActivity())).EndActivity());
                } else {
                    layoutView = inflater.inflate(R.layout.fragment_guide_full_03, container, false);
                    ViewGroup rootLayout3 = layoutView.findViewById(R.id.fragment_guide_full_03);
                    jobManager.SetFont(rootLayout3);
                }
                break;
            // Page 3 is the same for every classification.
            case 3:
                layoutView = inflater.inflate(R.layout.fragment_guide_full_04, container, false);
                ViewGroup rootLayout4 = layoutView.findViewById(R.id.fragment_guide_full_04);
                jobManager.SetFont(rootLayout4);

                layoutView.findViewById(R.id.layout_btn_close_guide).setOnClickListener(v -> ((NoticeUpdateActivity) Objects.requireNonNull(getActivity())).EndActivity());
                break;
        }

        // A position outside 0 to 3 matches no case and returns null.
        return layoutView;
    }
}
