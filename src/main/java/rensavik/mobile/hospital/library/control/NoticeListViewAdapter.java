/*
 * Builds expandable notice rows for a ListView. The title is rendered as HTML with the date
 * appended in grey. The contents are decoded and rendered as HTML, and URLImageParser fills in
 * images. For each image it returns a placeholder URLDrawable at once and downloads the image on
 * an AsyncTask. Once loaded, the image is put into the placeholder and the contents view redraws.
 * Rows are recycled through a ViewHolder kept in the view tag. A recycled row is collapsed before
 * rebinding. Tapping either the title area or the expand button toggles the contents, the divider
 * and the arrow together.
 */
package rensavik.mobile.hospital.library.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

public class NoticeListViewAdapter extends BaseAdapter {
    /**
     * The Activity is used both for the inflater and as the context handed to the image parser.
     */
    private final Activity context;
    private final ArrayList<NoticeListItemData> list;
    private final JobManager jobManager = JobManager.getInstance();

    public NoticeListViewAdapter(Activity context, ArrayList<NoticeListItemData> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; callers identify rows by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder viewHolder;
        final NoticeListItemData noticeListItemData = list.get(position);

        // First use of a row: inflate it, apply the font, look up each child view once and keep
        // them in the tag for later reuse.
        if (convertView == null) {
            convertView = Objects.requireNonNull(inflater).inflate(R.layout.listview_item_notice, parent, false);
            final ViewGroup layout = convertView.findViewById(R.id.listview_item_notice);
            jobManager.SetFont(layout);

            viewHolder = new ViewHolder();
            viewHolder.m_layoutTitle = convertView.findViewById(R.id.layout_notice_title);
            viewHolder.m_layoutExpandBtn = convertView.findViewById(R.id.layout_expand_btn);
            viewHolder.m_tvTitle = convertView.findViewById(R.id.tv_notice_title);
            viewHolder.m_tvContents = convertView.findViewById(R.id.tv_notice_contents);
            viewHolder.m_layoutContents = convertView.findViewById(R.id.layout_notice_contents);
            viewHolder.m_ivExpand = convertView.findViewById(R.id.iv_notice_expand);
            viewHolder.viewDivisionLine = convertView.findViewById(R.id.view_division_line);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // A recycled row may still be expanded from the notice it showed before; collapsing it
            // and flipping the arrow between 0 and 180 degrees means each newly bound notice
            // starts collapsed, with the arrow matching.
            if (viewHolder.m_layoutContents.getVisibility() != View.GONE) {
                viewHolder.m_ivExpand.setRotation(viewHolder.m_ivExpand.getRotation() != 180 ? 180 : 0);
                viewHolder.m_layoutContents.setVisibility(View.GONE);
                viewHolder.viewDivisionLine.setVisibility(View.GONE);
            }
        }

        // Two spaces separate title and date, and the font tag greys the date; the title passes
        // through the same HTML parse, so any markup in the title is rendered too.
        viewHolder.m_tvTitle.setText(Html.fromHtml(noticeListItemData.GetTitle() + "  <font color='#ABB9C0'>" + noticeListItemData.GetDate() + "</font>"), TextView.BufferType.SPANNABLE);

        // The parser is tied to this row's contents view, and that view is the one invalidated
        // when a downloaded image arrives.
        URLImageParser p = new URLImageParser(viewHolder.m_tvContents, context);
        // Contents are parsed twice. The first pass decodes escaped markup, e.g. "&lt;b&gt;"
        // becomes "<b>". The second pass renders those tags and loads <img> sources through the
        // parser.
        Spanned htmlSpan = Html.fromHtml(Html.fromHtml(noticeListItemData.GetContents()).toString(), p, null);

        viewHolder.m_tvContents.setText(htmlSpan);
        // LinkMovementMethod makes links inside the rendered contents clickable.
        viewHolder.m_tvContents.setMovementMethod(LinkMovementMethod.getInstance());

        // Copied into a final local so both lambdas can capture it.
        final ViewHolder finalViewHolder = viewHolder;
        // Each bind replaces the previous listener. A tap shows or hides the contents and the
        // divider together, and flips the arrow to 180 if it is at any other angle, otherwise to
        // 0.
        viewHolder.m_layoutExpandBtn.setOnClickListener(v -> {
            if (finalViewHolder.m_layoutContents.getVisibility() == View.GONE) {
                float degree = finalViewHolder.m_ivExpand.getRotation() != 180 ? 180 : 0;
                finalViewHolder.m_layoutContents.setVisibility(View.VISIBLE);
                finalViewHolder.m_ivExpand.setRotation(degree);
                finalViewHolder.viewDivisionLine.setVisibility(View.VISIBLE);
            } else {
                float degree = finalViewHolder.m_ivExpand.getRotation() != 180 ? 180 : 0;
                finalViewHolder.m_layoutContents.setVisibility(View.GONE);
                finalViewHolder.m_ivExpand.setRotation(degree);
                finalViewHolder.viewDivisionLine.setVisibility(View.GONE);
            }
        });

        // Same toggle as the expand button, so a tap anywhere on the title area also opens or
        // closes the notice.
        viewHolder.m_layoutTitle.setOnClickListener(v -> {
            if (finalViewHolder.m_layoutContents.getVisibility() == View.GONE) {
                float degree = finalViewHolder.m_ivExpand.getRotation() != 180 ? 180 : 0;
                finalViewHolder.m_layoutContents.setVisibility(View.VISIBLE);
                finalViewHolder.m_ivExpand.setRotation(degree);
                finalViewHolder.viewDivisionLine.setVisibility(View.VISIBLE);
            } else {
                float degree = finalViewHolder.m_ivExpand.getRotation() != 180 ? 180 : 0;
                finalViewHolder.m_layoutContents.setVisibility(View.GONE);
                finalViewHolder.m_ivExpand.setRotation(degree);
                finalViewHolder.viewDivisionLine.setVisibility(View.GONE);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        private RelativeLayout m_layoutTitle;
        private RelativeLayout m_layoutExpandBtn;
        private TextView m_tvTitle;
        private TextView m_tvContents;
        private RelativeLayout m_layoutContents;
        private ImageView m_ivExpand;
        private View viewDivisionLine;
    }

    /**
     * Html.fromHtml calls getDrawable for each img tag while parsing, so it cannot wait for a
     * download; it gets an empty placeholder now, and the placeholder is filled when the download
     * ends.
     */
    class URLImageParser implements Html.ImageGetter {
        final Context context;
        final View container;

        URLImageParser(View container, Context context) {
            this.context = context;
            this.container = container;
        }

        @Override
        public Drawable getDrawable(String source) {
            // A new Drawable has empty bounds, so the placeholder takes up no space and draws
            // nothing until onPostExecute fills it.
            URLDrawable urlDrawable = new URLDrawable();
            new ImageGetterAsyncTask(urlDrawable).execute(source);
            return urlDrawable;
        }

        class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
            final URLDrawable urlDrawable;

            ImageGetterAsyncTask(URLDrawable d) {
                this.urlDrawable = d;
            }

            @Override
            protected Drawable doInBackground(String... params) {
                // Only the first argument is used; getDrawable always passes exactly one source.
                return fetchDrawable(params[0]);
            }

            @Override
            protected void onPostExecute(Drawable result) {
                // image could not be loaded
                if (result == null) {
                    // Leaves the placeholder empty and without size, so a failed image simply does
                    // not appear.
                    return;
                }
                // The placeholder takes twice the image's intrinsic size; for example, a 120×80
                // image gives bounds of 240×160. Invalidating the container then makes the text
                // view draw the image.
                urlDrawable.setBounds(0, 0, 0 + result.getIntrinsicWidth() * 2,
                        0 + result.getIntrinsicHeight() * 2);
                urlDrawable.drawable = result;
                container.invalidate();
            }

            /**
             * Returns null on any failure, such as a malformed URL, a network error or a stream
             * that cannot be decoded (createFromStream then returns null and setBounds throws).
             * The try-with-resources statement closes the stream in every case.
             */
            Drawable fetchDrawable(String urlString) {
                try (InputStream in = fetch(urlString)) {
                    Drawable drawable = Drawable.createFromStream(in, "src");
                    drawable.setBounds(0, 0, 0 + drawable.getIntrinsicWidth() * 2,
                            0 + drawable.getIntrinsicHeight() * 2);
                    return drawable;
                } catch (Exception e) {
                    return null;
                }
            }

            private InputStream fetch(String urlString) throws IOException {
                // Casting to HttpURLConnection means a URL that is not http or https throws
                // ClassCastException, which fetchDrawable turns into null.
                return ((HttpURLConnection) new URL(urlString).openConnection()).getInputStream();
            }
        }
    }

    /**
     * Placeholder handed to the text layout; it draws nothing until its inner drawable is set, and
     * then it delegates drawing to it.
     */
    class URLDrawable extends BitmapDrawable {
        /**
         * Set on the main thread in onPostExecute, the same thread that draws.
         */
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

}
