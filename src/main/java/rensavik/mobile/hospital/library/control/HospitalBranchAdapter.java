/*
 * Shows hospital branches as rows of an image, a name and a web-page note, and reacts to a tap on
 * the image according to branch type. Type 1 toggles a single selection, reported to the
 * OnButtonClickListener with a flag and the branch app code; type 2 opens the branch homepage in a
 * browser; type 0 shows a notice dialog. isChecked runs parallel to the list and decides which
 * border is drawn over each image. Until the user taps a type 1 branch, the branch matching the
 * active app code in HWCommon.db is marked and reported as selected when its row is first
 * inflated.
 */
package rensavik.mobile.hospital.library.control;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.OnButtonClickListener;

/***
 * 지점 선택 리스트 화면
 */
public class HospitalBranchAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HospitalBranchData> list;
    /**
     * One flag per item, sized when the adapter is built and grown by add(). After a tap, at most one flag is true.
     */
    private boolean[] isChecked;
    /**
     * Set by the first tap on a type 1 branch and never cleared, which ends the automatic
     * preselection from the database.
     */
    private boolean isUserSelected = false;
    /**
     * Told of every selection change as (selected, branch app code), both for the database
     * preselection and for taps.
     */
    private OnButtonClickListener selectButtonListener;
    private final JobManager jobManager = JobManager.getInstance();
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

    public HospitalBranchAdapter(Context context, ArrayList<HospitalBranchData> list, OnButtonClickListener listener) {
        this.context = context;
        this.list = list;
        this.isChecked = new boolean[list.size()];
        this.selectButtonListener = listener;
        this.initChecked();
    }

    /**
     * Clears every flag; used at construction and before each tap, so a tap leaves at most one
     * branch checked.
     */
    private void initChecked() {
        for (int i = 0; i < this.isChecked.length; i++) {
            this.isChecked[i] = false;
        }
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // dp 값을 화면 밀도에 맞는 픽셀 값으로 변환
    public int dpToPx(int dp) {
        // Scales by the display density: at a density of 2, 5 dp gives 10 px.
        float density = this.context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        HospitalBranchData branchData = this.list.get(position);

        if (convertView == null) {
            convertView = Objects.requireNonNull(inflater).inflate(R.layout.listview_item_hospital_branch, parent, false);
            ViewGroup listViewItemHospitalBranch = convertView.findViewById(R.id.listView_item_hospital_branch);
            jobManager.SetFont(listViewItemHospitalBranch);

            holder = new ViewHolder();
            holder.ivHospital = convertView.findViewById(R.id.iv_hospital_branch_list_image);
            holder.tvHospitalName = convertView.findViewById(R.id.tv_hospital_branch_list_hospital_name);
            holder.tvHospitalWebPageMessage = convertView.findViewById(R.id.tv_hospital_branch_list_web_page);

            convertView.setTag(holder);

            // The active branch is marked and reported to the listener as selected only when a row
            // is first inflated and the user has not yet picked a branch, not when a recycled view is rebound.
            if (!isUserSelected && dbCommonManager.getActiveHospitalAppCodeFromBranch() == branchData.getBranchAppCode()) {
                isChecked[position] = true;
                holder.ivHospital.setImageDrawable(this.context.getDrawable(R.drawable.layout_border_hospital_branch_image_selected));
                // The listener hears this preselection as a selection of that branch, and may hear
                // it again if the row is inflated anew before the user taps.
                this.selectButtonListener.onClick(true, branchData.getBranchAppCode());
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // fromHtml followed by toString turns markup and entities in the name into plain text, so
        // "A &amp; B" shows as "A & B".
        holder.tvHospitalName.setText(Html.fromHtml(branchData.getBranchName()).toString());
        // Only type 2 branches show the web-page note; other types hide it, which also resets a
        // recycled row.
        if (branchData.getBranchType() == 2) {
            holder.tvHospitalWebPageMessage.setVisibility(View.VISIBLE);
        } else {
            holder.tvHospitalWebPageMessage.setVisibility(View.GONE);
        }

        // A new listener is set on every bind, so it captures this row's position and data and
        // replaces the one from the row's last item.
        holder.ivHospital.setOnClickListener(v -> {
            if (branchData.getBranchType() == 1) {
                isUserSelected = true;
                // Tapping an unchecked branch clears all flags and checks it; tapping the checked
                // one clears all. With row 0 checked, a tap on row 2 leaves only row 2 checked and
                // reports true, and a second tap on row 2 reports false.
                if (!isChecked[position]) {
                    this.initChecked();
                    isChecked[position] = true;
                    this.selectButtonListener.onClick(true, branchData.getBranchAppCode());
                } else {
                    this.initChecked();
                    this.selectButtonListener.onClick(false, branchData.getBranchAppCode());
                }
                // Redraws the rows so each image border matches the new flags.
                this.notifyDataSetChanged();
            } else if (branchData.getBranchType() == 2) {
                // The homepage string is parsed as a URI and handed to whichever activity handles
                // ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(branchData.getBranchHomepage()));
                Objects.requireNonNull(this.context).startActivity(browserIntent);
            } else if (branchData.getBranchType() == 0) {
                // Type 0 branches only show a notice dialog whose title and text come from the
                // dialog_hospital_branch_type_01 strings.
                final Dialog dialog = new Dialog(this.context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_title_msg_ok);
                dialog.setCanceledOnTouchOutside(false);

                ViewGroup viewGroup = dialog.findViewById(R.id.dialog_default_title_msg_ok);
                jobManager.SetFont(viewGroup);

                TextView tvDialogTitle = dialog.findViewById(R.id.tv_dialog_title);
                tvDialogTitle.setText(this.context.getString(R.string.dialog_hospital_branch_type_01_title));
                TextView tvDialogMsg = dialog.findViewById(R.id.tv_dialog_msg);
                tvDialogMsg.setText(this.context.getString(R.string.dialog_hospital_branch_type_01_content));

                Button btnOk = dialog.findViewById(R.id.btn_ok);
                btnOk.setOnClickListener(view -> dialog.dismiss());

                dialog.show();
            }
        });

        // An empty image string loads the bundled default image; the string must be non-null since
        // equals is called on it.
        if (branchData.getBranchImage().equals("")) {
            Glide.with(this.context)
                    .asBitmap()
                    .load(R.drawable.img_branch_select_default)
                    .into(new BitmapImageViewTarget(holder.ivHospital) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            // The bitmap becomes the background with 5 dp corners, and the border
                            // drawable is placed on top as the image.
                            circularBitmapDrawable.setCornerRadius(dpToPx(5));
                            holder.ivHospital.setBackground(circularBitmapDrawable);
                            // The flag is read when the bitmap arrives, not at bind time, so a tap
                            // made while the image loads is already reflected.
                            if (!isChecked[position]) {
                                holder.ivHospital.setImageDrawable(context.getDrawable(R.drawable.layout_border_hospital_branch_image));
                            } else {
                                holder.ivHospital.setImageDrawable(context.getDrawable(R.drawable.layout_border_hospital_branch_image_selected));
                            }
                        }
                    });

        } else {
            Glide.with(this.context)
                    .asBitmap()
                    .load(branchData.getBranchImage())
                    .into(new BitmapImageViewTarget(holder.ivHospital) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable roundedBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            roundedBitmapDrawable.setCornerRadius(dpToPx(5));
                            holder.ivHospital.setBackground(roundedBitmapDrawable);
                            if (!isChecked[position]) {
                                holder.ivHospital.setImageDrawable(context.getDrawable(R.drawable.layout_border_hospital_branch_image));
                            } else {
                                holder.ivHospital.setImageDrawable(context.getDrawable(R.drawable.layout_border_hospital_branch_image_selected));
                            }
                        }
                    });

        }

        return convertView;
    }

    /**
     * Appends to the list and grows isChecked to keep one flag per item.
     */
    public void add(HospitalBranchData data) {
        this.list.add(data);
        // copyOf pads the new slot with false and keeps the existing flags, so adding never
        // changes the current selection.
        this.isChecked = Arrays.copyOf(this.isChecked, this.list.size());
    }

    private class ViewHolder {
        ImageView ivHospital;
        TextView tvHospitalName;
        TextView tvHospitalWebPageMessage;
    }
}
