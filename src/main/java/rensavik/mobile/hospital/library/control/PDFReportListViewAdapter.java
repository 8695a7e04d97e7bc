/*
 * Binds a list of report rows to a ListView, where each row is either a year group header or a
 * report entry with download and delete controls. A download click sends the report ID to the
 * caller's download handler. A delete click opens a confirmation dialog, deletes the report
 * through JobManager against the active hospital database, then sends the ID to the refresh
 * handler so the owner can rebuild the list. Either handler may be null, in which case no message
 * is sent. The storage permission is checked before either action only on API levels 23 through
 * 32.
 */
package rensavik.mobile.hospital.library.control;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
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

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;

public class PDFReportListViewAdapter extends BaseAdapter
{
    private final Context context;
    private final ArrayList<PDFReportListItemData> list;
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Field initializers run before the constructor body, so this connection is already open when
     * the constructor asks it for the active hospital database name.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    /**
     * Holds the database of whichever hospital was active at construction. It is not reopened if
     * the active hospital changes later.
     */
    private DBManager dbManager;
    private final Handler downloadHandler;
    private final Handler refreshHandler;

    public PDFReportListViewAdapter(Context context, ArrayList<PDFReportListItemData> list, Handler downloadHandler, Handler refreshHandler)
    {
        this.context = context;
        this.list = list;
        this.downloadHandler = downloadHandler;
        this.refreshHandler = refreshHandler;
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports ID 0, so row IDs cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final PDFReportListItemData rowData = list.get(position);

        // The convertView argument is never reused: each call inflates a fresh layout, because
        // headers and report rows use different layouts. As a result, the tag set below is stored
        // but never read back.
        if(rowData.getIsGroupHeader())
        {
            convertView = Objects.requireNonNull(inflater).inflate(R.layout.listview_item_telomere_report_header, parent, false);
            TextView tvGroupTitle = convertView.findViewById(R.id.tv_yyyy);
            View viewIsFirstHeader = convertView.findViewById(R.id.view_header_is_first);

            tvGroupTitle.setText(rowData.GetTestDate());
            jobManager.SetFont(tvGroupTitle);
            // The marker is only ever made visible here. Because each call inflates a new view,
            // other headers keep the layout's default visibility.
            if(rowData.getIsYearEnd())
                viewIsFirstHeader.setVisibility(View.VISIBLE);
        }
        else
        {
            convertView = Objects.requireNonNull(inflater).inflate(R.layout.listview_item_telomere_report, parent, false);
            ViewGroup qrReportLayout = convertView.findViewById(R.id.listview_item_telomere_report);
            jobManager.SetFont(qrReportLayout);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.m_tvPDFReportID = convertView.findViewById(R.id.tv_report_id);
            viewHolder.m_tvReportDate = convertView.findViewById(R.id.tv_report_date);
            viewHolder.m_ivReportImage = convertView.findViewById(R.id.iv_report_image);
            viewHolder.m_ivReportDownload = convertView.findViewById(R.id.iv_report_download);
            viewHolder.m_ivReportDelete = convertView.findViewById(R.id.iv_report_delete);
            viewHolder.m_layoutReportDownload = convertView.findViewById(R.id.layout_report_download);
            viewHolder.m_layoutReportDelete = convertView.findViewById(R.id.layout_report_delete);
            convertView.setTag(viewHolder);

            viewHolder.m_tvPDFReportID.setText(String.valueOf(rowData.getReportID()));
            viewHolder.m_tvReportDate.setText(rowData.GetTestDate());

            // The listener captures the rowData bound when this view was built, so a click acts on
            // that item even if the list changes before the view is redrawn.
            viewHolder.m_layoutReportDownload.setOnClickListener(v -> {
                //Storage
                if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
                {
                    // Denial only shows a toast and no permission request is made. Below API 23
                    // the permission is granted at install, and from API 33 this check is skipped
                    // entirely.
                    Toast.makeText(context,
                            String.format(context.getString(R.string.toast_permission_message), context.getString(R.string.permission_storage_title)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                else
                {
                    // The status string is compared with the completed value, so an already
                    // downloaded report only triggers a toast. The status must not be null,
                    // because equals is called on it.
                    if(rowData.getReportDownloadStatus().equals("다운로드 완료"))
                        Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_report_already_download), Toast.LENGTH_SHORT).show();
                    else
                    {
                        if(downloadHandler != null)
                        {
                            // The message carries only the report ID in obj, so the receiving
                            // handler must know its type.
                            Message message = new Message();
                            message.obj = rowData.getReportID();
                            downloadHandler.sendMessage(message);
                        }
                    }
                }
            });

            viewHolder.m_layoutReportDelete.setOnClickListener(v -> {
                //Storage
                if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
                {
                    Toast.makeText(context,
                                    String.format(context.getString(R.string.toast_permission_message), context.getString(R.string.permission_storage_title)),
                                    Toast.LENGTH_SHORT)
                            .show();
                }
                else
                {
                    if(rowData.getReportDownloadStatus().equals("다운로드 완료"))
                    {
                        Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_delete_reportpath);
                        // Touching outside cannot close the dialog, so it closes only through its
                        // buttons or the back key.
                        dialog.setCanceledOnTouchOutside(false);

                        ViewGroup dialogDeleteLayout = dialog.findViewById(R.id.dialog_delete_reportpath);
                        jobManager.SetFont(dialogDeleteLayout);

                        Button btnDeleteOK = dialog.findViewById(R.id.btn_ok);
                        btnDeleteOK.setOnClickListener(v1 -> {
                            // The boolean result of the deletion only chooses which toast is
                            // shown. The steps after it run either way.
                            if(jobManager.DeletePDFReport(rowData.getReportID(), rowData.getReportPath(), dbManager))
                                Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_record_delete_confirm), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_record_delete_fail), Toast.LENGTH_SHORT).show();

                            // The dialog is dismissed first, and the refresh message is then sent
                            // even when the deletion failed, so the list is rebuilt in both cases.
                            dialog.dismiss();

                            if(refreshHandler != null)
                            {
                                Message message = new Message();
                                message.obj = rowData.getReportID();
                                refreshHandler.sendMessage(message);
                            }
                        });

                        Button btnDeleteCancel = dialog.findViewById(R.id.btn_cancel);
                        btnDeleteCancel.setOnClickListener(v1 -> dialog.dismiss());

                        dialog.show();
                    }
                    else
                        Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_report_delete_none), Toast.LENGTH_SHORT).show();
                }
            });

            // The icon pair mirrors the click handlers: a downloaded report shows a clickable
            // trash icon and a plain download icon, and any other status shows the reverse.
            if(rowData.getReportDownloadStatus().equals("다운로드 완료"))
            {
                viewHolder.m_ivReportDownload.setBackgroundResource(R.drawable.icon_checkup_result_download);
                viewHolder.m_ivReportDelete.setBackgroundResource(R.drawable.icon_checkup_result_trashcan_clickable);
            }
            else
            {
                viewHolder.m_ivReportDownload.setBackgroundResource(R.drawable.icon_checkup_result_download_clickable);
                viewHolder.m_ivReportDelete.setBackgroundResource(R.drawable.icon_checkup_result_trashcan);
            }
            viewHolder.m_ivReportImage.setBackgroundResource(R.drawable.img_telomere_report);
        }

        return convertView;
    }

    /**
     * Caches the row's child views, but getView creates a new one for every report row and never
     * reads it back from the tag.
     */
    private class ViewHolder
    {
        private TextView m_tvPDFReportID;
        private TextView m_tvReportDate;
        private ImageView m_ivReportImage;
        private ImageView m_ivReportDownload;
        private ImageView m_ivReportDelete;
        private RelativeLayout m_layoutReportDownload;
        private RelativeLayout m_layoutReportDelete;
    }
}
