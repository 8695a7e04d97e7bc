/*
 * Builds one page of the checkup step guide from the position its host adapter placed in the
 * arguments. Positions 0 to 5 each inflate a matching layout and run JobManager.SetFont on that
 * layout's named root group. Any other position falls through the switch and returns null, leaving
 * the page without a view.
 */
package rensavik.mobile.hospital.library.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

public class CheckupStepGuideFragment extends Fragment {

    private final JobManager jobManager;

    /**
     * The no-argument constructor is what the fragment framework calls when it recreates the
     * fragment, which is why the position comes from the arguments instead.
     */
    public CheckupStepGuideFragment() {
        this.jobManager = JobManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        RelativeLayout guideLayout = null;

        // Throws NullPointerException when the fragment was created without arguments; a bundle
        // missing the key reads as 0 and shows the first page.
        int guidePosition = Objects.requireNonNull(this.getArguments()).getInt("guidePosition");
        switch (guidePosition) {
            case 0: {
                // attachToRoot is false because the container only supplies layout params; the
                // fragment manager adds the returned view itself.
                guideLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_checkup_step_guide_01, viewGroup, false);
                // The lookup runs inside the page just inflated, so SetFont only touches this
                // page's views.
                ViewGroup viewGroup1 = guideLayout.findViewById(R.id.fragment_checkup_step_guide_01);
                this.jobManager.SetFont(viewGroup1);
            }
            break;
            case 1: {
                guideLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_checkup_step_guide_02, viewGroup, false);
                ViewGroup viewGroup1 = guideLayout.findViewById(R.id.fragment_checkup_step_guide_02);
                this.jobManager.SetFont(viewGroup1);
            }
            break;
            case 2: {
                guideLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_checkup_step_guide_03, viewGroup, false);
                ViewGroup viewGroup1 = guideLayout.findViewById(R.id.fragment_checkup_step_guide_03);
                this.jobManager.SetFont(viewGroup1);
            }
            break;
            case 3: {
                guideLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_checkup_step_guide_04, viewGroup, false);
                ViewGroup viewGroup1 = guideLayout.findViewById(R.id.fragment_checkup_step_guide_04);
                this.jobManager.SetFont(viewGroup1);
            }
            break;
            case 4: {
                guideLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_checkup_step_guide_05, viewGroup, false);
                ViewGroup viewGroup1 = guideLayout.findViewById(R.id.fragment_checkup_step_guide_05);
                this.jobManager.SetFont(viewGroup1);
            }
            break;
            case 5: {
                guideLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_checkup_step_guide_06, viewGroup, false);
                ViewGroup viewGroup1 = guideLayout.findViewById(R.id.fragment_checkup_step_guide_06);
                this.jobManager.SetFont(viewGroup1);
            }
            break;
        }

        return guideLayout;
    }
}
