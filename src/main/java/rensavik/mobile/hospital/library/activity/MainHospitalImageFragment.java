/*
 * Builds one page that shows the hospital image picked by the guidePosition argument from the
 * static list MainActivity.mHospitalImageList.
 */
package rensavik.mobile.hospital.library.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;

public class MainHospitalImageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate any views on the page here and return it
        int guidePosition = Objects.requireNonNull(getArguments()).getInt("guidePosition");
        ArrayList<Bitmap> mHospitalImageList = MainActivity.mHospitalImageList;

        LinearLayout m_layoutMain = (LinearLayout) inflater.inflate(R.layout.layout_hospital_image, container, false);
        ImageView ivHospitalImage = m_layoutMain.findViewById(R.id.iv_hospital_image);
        // A position past the end of the list leaves the image view blank: with three bitmaps,
        // position 3 shows nothing.
        if (guidePosition < mHospitalImageList.size())
            ivHospitalImage.setImageBitmap(mHospitalImageList.get(guidePosition));

        return m_layoutMain;
    }
}
