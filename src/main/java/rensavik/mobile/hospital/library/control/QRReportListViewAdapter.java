/*
 * Works like the PDF report adapter, but identifies rows by report key strings and shows the
 * requesting hospital, type name and test date. A download click has no storage permission check
 * and sends the key to the download handler. A delete click checks the permission on API 23
 * through 32, confirms through a dialog naming the hospital and the month and day, and deletes
 * through JobManager. It then sends the key to the refresh handler before closing the dialog. Both
 * handlers are optional.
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

public class QRReportListViewAdapter extends BaseAdapter
{
    private final Context context;
    private final ArrayList<QRReportListItemData> list;
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Initialized before the constructor body runs, because the constructor reads the active
     * hospital database name from it.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private DBManager dbManager;
    private final Handler m_DownloadHandler;
    private final Handler m_RefreshHandler;

    public QRReportListViewAdapter(Context context, ArrayList<QRReportListItemData> list, Handler downloadHandler, Handler refreshHandler)
    {
        this.context = context;
        this.list = list;
        this.m_DownloadHandler = downloadHandler;
        this.m_RefreshHandler = refreshHandler;
        // This database is fixed at construction and is used by every delete made through this
        // adapter.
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
        // Every row reports ID 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final QRReportListItemData rowData = list.get(position);

        // A new layout is inflated on every call and convertView is ignored, so headers and report
        // rows can never receive each other's recycled views.
        if(rowData.GetIsGroupHeader())
        {
            convertView = Objects.requireNonNull(inflater).inflate(R.layout.listview_header_visit_history, parent, false);
            TextView tvGroupTitle = convertView.findViewById(R.id.tv_yyyy);
            View viewIsFirstHeader = convertView.findViewById(R.id.view_header_is_first);
            tvGroupTitle.setText(rowData.GetTestDate());
            jobManager.SetFont(tvGroupTitle);
            if(rowData.GetIsYearEnd())
                viewIsFirstHeader.setVisibility(View.VISIBLE);
        }
        else
        {
            convertView = Objects.requireNonNull(inflater).inflate(R.layout.listview_item_qr_report, parent, false);
            ViewGroup qrReportLayout = convertView.findViewById(R.id.listview_item_qr_report);
            jobManager.SetFont(qrReportLayout);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.m_tvPrameterKey = convertView.findViewById(R.id.tv_qrreportkey);
            viewHolder.m_tvRequestHospital = convertView.findViewById(R.id.tv_qrhospitalname);
            viewHolder.m_tvTestDate = convertView.findViewById(R.id.tv_qrtestdate);
            viewHolder.m_ivReportDownload = convertView.findViewById(R.id.iv_report_download);
            viewHolder.m_ivReportDelete = convertView.findViewById(R.id.iv_report_delete);
            viewHolder.m_layoutReportDownload = convertView.findViewById(R.id.layout_report_download);
            viewHolder.m_layoutReportDelete = convertView.findViewById(R.id.layout_qr_report_delete);
            convertView.setTag(viewHolder);

            viewHolder.m_tvPrameterKey.setText(rowData.GetReportKey());
            viewHolder.m_tvRequestHospital.setText(rowData.GetRequestHospital());
            viewHolder.m_tvTestDate.setText("");
            // The line reads as the type name, a slash, and the month-and-day text from
            // GetTestDate.
            viewHolder.m_tvTestDate.setText(String.format("%s / %s", rowData.GetTypeName(), rowData.GetTestDate()));

            // A completed status makes the trash icon the clickable one. Any other status makes
            // the download icon the clickable one, matching which click handler acts.
            if(rowData.GetReportDownloadStatus().equals("다운로드 완료"))
            {
                viewHolder.m_ivReportDownload.setBackgroundResource(R.drawable.icon_checkup_result_download);
                viewHolder.m_ivReportDelete.setBackgroundResource(R.drawable.icon_checkup_result_trashcan_clickable);
            }
            else
            {
                viewHolder.m_ivReportDownload.setBackgroundResource(R.drawable.icon_checkup_result_download_clickable);
                viewHolder.m_ivReportDelete.setBackgroundResource(R.drawable.icon_checkup_result_trashcan);
            }

            // Unlike delete, download performs no storage permission check before sending the
            // report key.
            viewHolder.m_layoutReportDownload.setOnClickListener(v -> {
                if(rowData.GetReportDownloadStatus().equals("다운로드 완료"))
                    Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_report_already_download), Toast.LENGTH_SHORT).show();
                else
                {
                    // A null download handler makes the click do nothing for rows that are not yet
                    // downloaded.
                    if(m_DownloadHandler != null)
                    {
                        Message message = new Message();
                        message.obj = rowData.GetReportKey();
                        m_DownloadHandler.sendMessage(message);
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
                    // Only a row with a stored file can be deleted. Any other row gets a toast
                    // saying there is nothing to delete.
                    if(rowData.GetReportDownloadStatus().equals("다운로드 완료"))
                    {
                        Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_default_msg_ok);
                        dialog.setCanceledOnTouchOutside(false);

                        ViewGroup dialogDefaultLayout = dialog.findViewById(R.id.dialog_default_msg_ok);
                        jobManager.SetFont(dialogDefaultLayout);

                        TextView tv_DialogGuideMsg = dialog.findViewById(R.id.tv_guide_msg);
                        // Dashes are removed first, so month and day are cut from the compact
                        // eight-digit date for both the compact and the dashed form.
                        tv_DialogGuideMsg.setText(String.format(context.getString(R.string.dialog_qr_report_delete), rowData.GetRequestHospital(), rowData.GetTestDateAll().replace("-", "").substring(4, 6), rowData.GetTestDateAll().replace("-", "").substring(6, 8)));

                        Button btnDeleteOK = dialog.findViewById(R.id.btn_ok);
                        btnDeleteOK.setOnClickListener(v1 -> {
                            // Passes both the key and the file path, so JobManager can remove the
                            // database record and the file together. The boolean result only
                            // selects the toast.
                            if(jobManager.DeleteQRReport(rowData.GetReportKey(), rowData.GetQRReportPath(), dbManager))
                                Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_qr_report_delete_confirm), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_record_delete_fail), Toast.LENGTH_SHORT).show();

                            // The refresh message is sent whether or not the deletion succeeded,
                            // and it is sent before the dialog closes.
                            if(m_RefreshHandler != null)
                            {
                                Message message = new Message();
                                message.obj = rowData.GetReportKey();
                                m_RefreshHandler.sendMessage(message);
                            }

                            dialog.dismiss();
                        });

                        dialog.show();
                    }
                    else
                        Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_report_delete_none), Toast.LENGTH_SHORT).show();
                }
            });
        }

        return convertView;
    }

    /**
     * Appends to the same list object given to the constructor, so the caller's list grows as
     * well. Nothing here calls notifyDataSetChanged, so the caller must do so for the view to
     * update.
     */
    public void add(QRReportListItemData listViewItem)
    {
        list.add(listViewItem);
    }

    /**
     * Filled and stored as the tag on each report row, but never read back because views are not
     * recycled.
     */
    private class ViewHolder
    {
        private TextView m_tvPrameterKey;
        private TextView m_tvRequestHospital;
        private TextView m_tvTestDate;
        private ImageView m_ivReportDownload;
        private ImageView m_ivReportDelete;
        private RelativeLayout m_layoutReportDownload;
        private RelativeLayout m_layoutReportDelete;
    }

}
