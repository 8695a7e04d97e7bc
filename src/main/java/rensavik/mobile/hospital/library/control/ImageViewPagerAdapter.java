/*
 * Serves a list of image entries to a ViewPager, one zoomable page per entry. Each entry is a map
 * holding a Bitmap under "IMAGEBITMAP" and a tag value under "IMAGETAG". instantiateItem inflates
 * a page, binds the entry for that position and attaches PhotoViewAttacher for pinch zoom. The
 * list is held as passed, so after the caller changes it, notifyDataSetChanged updates the page
 * count. Because getItemPosition always answers POSITION_NONE, that call also rebuilds every page.
 */
package rensavik.mobile.hospital.library.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import rensavik.mobile.hospital.library.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewPagerAdapter extends PagerAdapter {
    private final ArrayList<HashMap<String, Object>> m_RegisteredImages;
    private final Context context;

    public ImageViewPagerAdapter(Context context, ArrayList<HashMap<String, Object>> registeredImages) {
        this.context = context;
        this.m_RegisteredImages = registeredImages;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The context must be an Activity; any other Context type throws ClassCastException here.
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.imageview_item, container, false);
        final ImageView imageView = view.findViewById(R.id.imageView);

        // Only the entry whose index equals position is bound; a position outside the list leaves
        // the page with an empty image.
        for (int i = 0; i < m_RegisteredImages.size(); i++) {
            if (i == position) {
                try {
                    HashMap<String, Object> hashMap = m_RegisteredImages.get(i);

                    // A missing key gives a null bitmap and an empty image; a value of the wrong
                    // type throws ClassCastException, which is caught below, and the page is still
                    // added.
                    imageView.setImageBitmap((Bitmap) hashMap.get("IMAGEBITMAP"));
                    imageView.setTag(hashMap.get("IMAGETAG"));

                    PhotoViewAttacher photoViewAttacher = new PhotoViewAttacher(imageView);
                    // Each page opens unzoomed, and the minimum scale of 1 stops the user
                    // shrinking the image below its fitted size.
                    photoViewAttacher.setScale(1);
                    photoViewAttacher.setMinimumScale(1.0f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The page has to be attached to the container before it is returned; isViewFromObject
        // then matches pages by identity with this returned view.
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return m_RegisteredImages.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and recreate all pages,
        // so edits to the list are always shown.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return (view == object);
    }
}
