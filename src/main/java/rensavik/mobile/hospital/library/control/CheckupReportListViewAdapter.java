/*
 * Binds checkup report entries to a ListView. Each entry is either a group header or a report row
 * with download and delete buttons. getView inflates a fresh view for each entry and fills it from
 * the entry. The row's click listeners first check storage permission. The download button then
 * posts a "checkupId,reportKey" message to the download handler. The delete button asks for
 * confirmation, deletes the downloaded report through JobManager with the active hospital
 * database, and posts the checkup id to the refresh handler. The adapter never changes an entry's
 * status itself, so the row icons only change when the owner supplies updated entries.
 */
package rensavik.mobile.hospital.library.control;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SystemUtil;

/**
 * Keeps the caller's list by reference, so getCount, getItem and getView always read the current
 * contents of that same list.
 */
public class CheckupReportListViewAdapter extends BaseAdapter {
    private final JobManager jobManager;
    private final DBCommonManager dbCommonManager;
    /**
     * Database of the hospital that is active at construction time; it is passed to
     * DeleteCheckupReport on every delete from this adapter.
     */
    private DBManager dbManager;
    private final Context context;
    private final ArrayList<CheckupReportListItemData2> list;
    private final Handler m_DownloadHandler;
    private final Handler m_RefreshHandler;

    public CheckupReportListViewAdapter(Context context, ArrayList<CheckupReportListItemData2> list, Handler downloadHandler, Handler refreshHandler) {
        this.jobManager = JobManager.getInstance();
        // The common database is opened first because its active hospital name selects which
        // hospital database is opened a few lines below.
        this.dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
        this.context = context;
        this.list = list;
        this.m_DownloadHandler = downloadHandler;
        this.m_RefreshHandler = refreshHandler;
        this.dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), this.dbCommonManager.getActiveHospitalDBName());
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, and no code in this adapter reads item ids.
        return 0;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CheckupReportListItemData2 data = this.list.get(position);

        View convertView;

        // Header entries use a separate layout that holds only a title and an optional bar, with
        // no buttons or click handling.
        if (data.GetIsGroupHeader()) {
            convertView = Objects.requireNonNull(inflater).inflate(R.layout.listview_header_visit_history, viewGroup, false);
            TextView title = convertView.findViewById(R.id.tv_yyyy);
            View firstBar = convertView.findViewById(R.id.view_header_is_first);
            title.setText(data.GetTestDate());
            this.jobManager.SetFont(title);
            // The bar is only ever made visible here, never hidden, which works because the header
            // view was inflated fresh in this call.
            if (data.GetIsYearEnd()) {
                firstBar.setVisibility(View.VISIBLE);
            }
        } else {
            // The incoming recycled view is not reused: every report row is inflated anew, and its
            // listeners and images are set on that new view.
            convertView = Objects.requireNonNull(inflater).inflate(R.layout.listview_item_checkup_report2, viewGroup, false);
            ViewGroup layout = convertView.findViewById(R.id.listview_item_checkup_report2);
            this.jobManager.SetFont(layout);

            viewHolder = new CheckupReportListViewAdapter.ViewHolder();
            viewHolder.m_tvHWCheckupId = convertView.findViewById(R.id.tv_hwcheckupid);
            viewHolder.m_tvReportKey = convertView.findViewById(R.id.tv_reportkey);
            viewHolder.m_tvReportName = convertView.findViewById(R.id.tv_reportname);
            viewHolder.m_tvReportDate = convertView.findViewById(R.id.tv_report_date);
            viewHolder.m_ivReportImage = convertView.findViewById(R.id.iv_report_image);
            viewHolder.m_ivReportDownload = convertView.findViewById(R.id.iv_report_download);
            viewHolder.m_ivReportDelete = convertView.findViewById(R.id.iv_report_delete);
            viewHolder.m_layoutReportDownload = convertView.findViewById(R.id.layout_report_download);
            viewHolder.m_layoutReportDelete = convertView.findViewById(R.id.layout_report_delete);
            convertView.setTag(viewHolder);

            viewHolder.m_tvHWCheckupId.setText(data.GetHWCheckupId());
            viewHolder.m_tvReportDate.setText(data.GetTestDate());
            viewHolder.m_tvReportKey.setText(data.GetReportKey());
            viewHolder.m_tvReportName.setText(data.GetReportName());

            viewHolder.m_layoutReportDownload.setOnClickListener(view -> {
                // The permission check runs only on API 23 through 32, since older versions grant
                // it at install and the code skips it from API 33. A missing grant shows a toast
                // and ends the click.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT < 33) {
                        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(context, String.format(context.getString(R.string.toast_permission_message), context.getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // Status is an exact string match against the downloaded-status literal. Any other
                // value counts as not downloaded and allows a new request, while a null status
                // would throw a NullPointerException here.
                if (data.GetReportDownloadStatus().equals("다운로드 완료")) {
                    Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_report_already_download), Toast.LENGTH_SHORT).show();
                } else {
                    // The message joins checkup id and report key with a comma, so id "H1" and key
                    // "7" give "H1,7". With no handler, the click does nothing further.
                    if (m_DownloadHandler != null) {
                        Message msg = new Message();
                        msg.obj = data.GetHWCheckupId() + "," + data.GetReportKey();
                        m_DownloadHandler.sendMessage(msg);
                    }
                }
            });

            viewHolder.m_layoutReportDelete.setOnClickListener(view -> {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (android.os.Build.VERSION.SDK_INT < 33) {
                        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(context, String.format(context.getString(R.string.toast_permission_message), context.getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // Deletion is offered only for downloaded reports. Any other status shows a toast
                // saying there is nothing to delete.
                if (data.GetReportDownloadStatus().equals("다운로드 완료")) {
                    final Dialog dlg = new Dialog(context);
                    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dlg.setContentView(R.layout.dialog_delete_reportpath);
                    // Touches outside the dialog are ignored, so it closes only through OK or
                    // Cancel.
                    dlg.setCanceledOnTouchOutside(false);
                    ViewGroup mContainer = dlg.findViewById(R.id.dialog_delete_reportpath);
                    jobManager.SetFont(mContainer);

                    Button okButton = dlg.findViewById(R.id.btn_ok);
                    okButton.setOnClickListener(v -> {
                        // JobManager deletes using the checkup id, report key, stored path and
                        // hospital database. Its boolean result only chooses which toast appears.
                        if (jobManager.DeleteCheckupReport(data.GetHWCheckupId(), data.GetReportKey(), data.GetReportPath(), dbManager)) {
                            Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_record_delete_confirm), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_record_delete_fail), Toast.LENGTH_SHORT).show();
                        }

                        // The refresh message is sent after the dialog closes, whether or not the
                        // delete succeeded, and carries only the checkup id.
                        dlg.dismiss();

                        if (m_RefreshHandler != null) {
                            Message msg = new Message();
                            msg.obj = data.GetHWCheckupId();
                            m_RefreshHandler.sendMessage(msg);
                        }

                    });

                    Button cancelButton = dlg.findViewById(R.id.btn_cancel);
                    cancelButton.setOnClickListener(v -> dlg.dismiss());

                    dlg.show();
                } else {
                    Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_report_delete_none), Toast.LENGTH_SHORT).show();
                }
            });

            // Icons mirror the status: downloaded rows pair the plain download icon with the
            // clickable trash icon, and other rows the reverse.
            if (data.GetReportDownloadStatus().equals("다운로드 완료")) {
                viewHolder.m_ivReportDownload.setBackgroundResource(R.drawable.icon_checkup_result_download);
                viewHolder.m_ivReportDelete.setBackgroundResource(R.drawable.icon_checkup_result_trashcan_clickable);
            } else {
                viewHolder.m_ivReportDownload.setBackgroundResource(R.drawable.icon_checkup_result_download_clickable);
                viewHolder.m_ivReportDelete.setBackgroundResource(R.drawable.icon_checkup_result_trashcan);
            }

            Bitmap fileImg;
            // The default drawable depends on report type and is shown only when the cover file
            // cannot be decoded.
            int resourceId = R.drawable.img_checkup_g_report;
            String coverImgFilePath;
            // Report type comes from comparing the name with a localized string. For example,
            // hospital number "12" gives cover file "12SC.png" for that type and "12GG.png" for
            // any other name.
            if (data.GetReportName().equals(this.context.getString(R.string.caption_checkup_report_name_sc))) {
                resourceId = R.drawable.img_checkup_a_report;
                coverImgFilePath = SystemUtil.getDefaultFilePath("Report/Cover") + "/" + data.GetHospitalNo() + "SC.png";
            } else {
                coverImgFilePath = SystemUtil.getDefaultFilePath("Report/Cover") + "/" + data.GetHospitalNo() + "GG.png";
            }

            fileImg = SystemUtil.decodeFile(new File(coverImgFilePath));
            // A null decode result falls back to the bundled drawable, set as the background; a
            // decoded file is set as the image instead.
            if (fileImg == null) {
                viewHolder.m_ivReportImage.setBackgroundResource(resourceId);
            } else {
                viewHolder.m_ivReportImage.setImageBitmap(fileImg);
            }
        }

        return convertView;
    }

    /**
     * Child views of one report row, looked up once per inflate and attached to the row as its
     * tag.
     */
    private class ViewHolder {
        private TextView m_tvHWCheckupId;
        private TextView m_tvReportKey;
        private TextView m_tvReportName;
        private TextView m_tvReportDate;
        private ImageView m_ivReportImage;
        private ImageView m_ivReportDownload;
        private ImageView m_ivReportDelete;
        private RelativeLayout m_layoutReportDownload;
        private RelativeLayout m_layoutReportDelete;
    }

    /**
     * Appends to the shared list without notifying the ListView, so the caller has to call
     * notifyDataSetChanged before the new row is drawn.
     */
    public void add(CheckupReportListItemData2 data) {
        this.list.add(data);
    }

    @Override
    public int getCount() {
        return this.list.size();
    }
}
