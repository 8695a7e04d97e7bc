package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The ViewPager of the zoomable (PhotoView) image pages.
 */
public class CustomImageViewPager extends ViewPager {

    public CustomImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
