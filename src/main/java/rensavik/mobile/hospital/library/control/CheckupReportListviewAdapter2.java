/*
 * Binds a mixed list of group headers, checkup reports and PDF reports to a ListView. Each entry's
 * isCheckupReport flag decides which id, status getter, handler and delete routine its row uses.
 * For a checkup row, download sends "checkupId,reportKey" to the download handler and delete goes
 * through DeleteCheckupReport. For a PDF row, download sends the report ID to the PDF handler and
 * delete goes through DeletePDFReport. Both delete paths confirm in a dialog and then post to the
 * same refresh handler. The caller's list is kept by reference and is also exposed as a public
 * field.
 */
package rensavik.mobile.hospital.library.control;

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

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SystemUtil;

/**
 * Holds no database handle of its own; every deletion is delegated to the JobManager singleton.
 */
public class CheckupReportListviewAdapter2 extends BaseAdapter {

    Context context;
    /**
     * Public and shared with the caller, so changes made through this field, through add, or
     * through the caller's own reference all act on one list.
     */
    public ArrayList<CheckupReportListItemData2> list;
    Handler m_DownloadHandler;
    /**
     * Used by both delete paths, so its receiver gets a checkup id from checkup rows and a report
     * ID from PDF rows in msg.obj.
     */
    Handler m_RefreshHandler;
    /**
     * Receives PDF download requests, with the entry's report ID as the message object.
     */
    Handler m_DownloadPDFReportHandler;

    JobManager m_jobMgr;

    /**
     * 생성자
     **/
    public CheckupReportListviewAdapter2(Context pContext, ArrayList<CheckupReportListItemData2> pList, Handler pDownloadHandler, Handler pRefreshHandler, Handler pDownlaodPdfReportHandler) {
        this.m_jobMgr = JobManager.getInstance();

        this.context = pContext;
        // The list is stored as given and never copied.
        this.list = pList;
        this.m_DownloadHandler = pDownloadHandler;
        this.m_RefreshHandler = pRefreshHandler;
        this.m_DownloadPDFReportHandler = pDownlaodPdfReportHandler;
    }

    /**
     * getter
     **/
    @Override
    public Object getItem(int position) {
        // Returns the raw entry, and throws IndexOutOfBoundsException for a position outside the
        // list, as ArrayList.get does.
        return list.get(position);
    }

    /**
     * Data 설정
     **/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // v starts as the recycled view, but both branches below replace it with a freshly
        // inflated one.
        View v = convertView;
        ViewHolder viewholder;
        LayoutInflater l_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CheckupReportListItemData2 data = list.get(position);

        // Header entries get the header layout with only the test date as title, plus the bar when
        // the entry marks a year end.
        if (data.GetIsGroupHeader()) {
            v = l_Inflater.inflate(R.layout.listview_header_visit_history, parent, false);
            TextView title = v.findViewById(R.id.tv_yyyy);
            View firstBar = v.findViewById(R.id.view_header_is_first);
            title.setText(data.GetTestDate());
            this.m_jobMgr.SetFont(title);
            if (data.GetIsYearEnd()) {
                firstBar.setVisibility(View.VISIBLE);
            }
        } else {
            // Every report row is built from a new inflate, so the listeners and images set below
            // always go onto a new view.
            v = l_Inflater.inflate(R.layout.listview_item_checkup_report2, null);
            ViewGroup mContainer = v.findViewById(R.id.listview_item_checkup_report2);
            m_jobMgr.SetFont(mContainer);
            viewholder = new ViewHolder();

            viewholder.m_tvHWCheckupId = v.findViewById(R.id.tv_hwcheckupid);
            viewholder.m_tvReportKey = v.findViewById(R.id.tv_reportkey);
            viewholder.m_tvPDFReportId=v.findViewById(R.id.tv_pdf_report_id);
            viewholder.m_tvReportName = v.findViewById(R.id.tv_reportname);
            viewholder.m_tvHospitalName = v.findViewById(R.id.tv_hospitalname);
            viewholder.m_ivReportImage = v.findViewById(R.id.iv_report_image);
            viewholder.m_ivReportDownload = v.findViewById(R.id.iv_report_download);
            viewholder.m_ivReportDelete = v.findViewById(R.id.iv_report_delete);
            viewholder.m_layoutReportDownload = v.findViewById(R.id.layout_report_download);
            viewholder.m_layoutReportDelete = v.findViewById(R.id.layout_report_delete);
            v.setTag(viewholder);

            // Only one id field is filled per row. Checkup rows show the checkup id and blank the
            // PDF id; PDF rows show the report ID, converted to text with String.valueOf, and
            // blank the checkup id.
            if (data.isCheckupReport()){
                viewholder.m_tvHWCheckupId.setText(data.GetHWCheckupId());
                viewholder.m_tvPDFReportId.setText("");
            }else {
                viewholder.m_tvHWCheckupId.setText("");
                viewholder.m_tvPDFReportId.setText(String.valueOf(data.getReportID()));
            }
            // The hospital name and report key are shown for both kinds of row.
            viewholder.m_tvHospitalName.setText(data.GetHospitalName());
            viewholder.m_tvReportKey.setText(data.GetReportKey());
            // Name and test date share one line, so name N and date D appear as "N / D".
            viewholder.m_tvReportName.setText(data.GetReportName() + " / " + data.GetTestDate());


            /***** 보고서 항목 Click Handling *****/
            viewholder.m_layoutReportDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // #1. 권한 확인
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (android.os.Build.VERSION.SDK_INT < 33) {
                            int result;
                            result = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(context, String.format(context.getString(R.string.toast_permission_message),
                                        context.getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    // #2. 다운로드
                    if (data.isCheckupReport()){
                        if (data.GetReportDownloadStatus().equals("다운로드 완료")) {
                            Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_report_already_download), Toast.LENGTH_SHORT).show();
                        } else {
                            if (m_DownloadHandler != null) {
                                Message msg = new Message();
                                // Checkup id and report key are joined with a comma, so id "H1"
                                // and key "7" give "H1,7".
                                msg.obj = data.GetHWCheckupId() + "," + data.GetReportKey();
                                m_DownloadHandler.sendMessage(msg);
                            }
                        }
                    }else{
                        // PDF rows read getPDFReportDownloadStatus; a null value there would throw
                        // on equals.
                        if (data.getPDFReportDownloadStatus().equals("다운로드 완료")) {
                            Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_report_already_download), Toast.LENGTH_SHORT).show();
                        } else {
                            if (m_DownloadPDFReportHandler != null) {
                                Message msg = new Message();
                                // The report ID goes into msg.obj exactly as the getter returns
                                // it, without conversion to text.
                                msg.obj = data.getReportID();
                                m_DownloadPDFReportHandler.sendMessage(msg);
                            }
                        }
                    }
                }
            });

            viewholder.m_layoutReportDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // #1. 권한 확인
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (android.os.Build.VERSION.SDK_INT < 33) {
                            int result;
                            result = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(context, String.format(context.getString(R.string.toast_permission_message),
                                        context.getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    // #2. 다운로드 삭제
                    if (data.isCheckupReport()){
                        // Checkup deletion is offered only when the checkup status is downloaded.
                        // Otherwise a toast says there is nothing to delete.
                        if (data.GetReportDownloadStatus().equals("다운로드 완료")) {
                            final Dialog dlg = new Dialog(context);
                            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dlg.setContentView(R.layout.dialog_delete_reportpath);
                            // Outside touches are ignored, so the dialog closes only through OK or
                            // Cancel.
                            dlg.setCanceledOnTouchOutside(false);
                            ViewGroup mContainer = dlg.findViewById(R.id.dialog_delete_reportpath);
                            m_jobMgr.SetFont(mContainer);

                            Button okButton = dlg.findViewById(R.id.btn_ok);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // JobManager deletes by checkup id, report key and stored
                                    // path. The boolean result only selects the success or failure
                                    // toast.
                                    if (m_jobMgr.DeleteCheckupReport(data.GetHWCheckupId(), data.GetReportKey(), data.GetReportPath())) {
                                        Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_record_delete_confirm), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_record_delete_fail), Toast.LENGTH_SHORT).show();
                                    }

                                    dlg.dismiss();

                                    // The refresh message goes out after the dialog closes, even
                                    // after a failed delete, and carries the checkup id.
                                    if (m_RefreshHandler != null) {
                                        Message msg = new Message();
                                        msg.obj = data.GetHWCheckupId();
                                        m_RefreshHandler.sendMessage(msg);
                                    }

                                }
                            });

                            Button cancelButton = dlg.findViewById(R.id.btn_cancel);
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Cancel only closes the dialog, leaving the file and the list
                                    // untouched.
                                    dlg.dismiss();
                                }
                            });

                            dlg.show();
                        } else {
                            Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_report_delete_none), Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        // The PDF branch builds the same confirmation dialog but acts on the PDF
                        // status and report ID.
                        if (data.getPDFReportDownloadStatus().equals("다운로드 완료")) {
                            final Dialog dlg = new Dialog(context);
                            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dlg.setContentView(R.layout.dialog_delete_reportpath);
                            dlg.setCanceledOnTouchOutside(false);
                            ViewGroup mContainer = dlg.findViewById(R.id.dialog_delete_reportpath);
                            m_jobMgr.SetFont(mContainer);

                            Button okButton = dlg.findViewById(R.id.btn_ok);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // PDF deletion uses the report ID and the path from
                                    // getReportPath, which is a different getter from
                                    // GetReportPath used for checkup rows.
                                    if (m_jobMgr.DeletePDFReport(data.getReportID(), data.getReportPath())) {
                                        Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_record_delete_confirm), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_record_delete_fail), Toast.LENGTH_SHORT).show();
                                    }

                                    dlg.dismiss();

                                    // Here the refresh message carries the report ID, sent after
                                    // dismissal whatever the delete result was.
                                    if (m_RefreshHandler != null) {
                                        Message msg = new Message();
                                        msg.obj = data.getReportID();
                                        m_RefreshHandler.sendMessage(msg);
                                    }

                                }
                            });

                            Button cancelButton = dlg.findViewById(R.id.btn_cancel);
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dlg.dismiss();
                                }
                            });

                            dlg.show();
                        } else {
                            Toast.makeText(context, ApplicationContextProvider.getAppContext().getString(R.string.toast_report_delete_none), Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            });

            /***** 다운로드 해당 유무에 따른 UI 설정 *****/
            if (data.isCheckupReport()){
                // Both report kinds use the same drawables and differ only in the status getter.
                // Downloaded rows pair the plain download icon with the _clicked trash icon; other
                // rows pair the _clicked download icon with the plain trash icon.
                if (data.GetReportDownloadStatus().equals("다운로드 완료")) {
                    viewholder.m_ivReportDownload.setBackgroundResource(R.drawable.btn_checkup__report_download);
                    viewholder.m_ivReportDelete.setBackgroundResource(R.drawable.btn_checkup__report_trashcan_clicked);
                } else {
                    viewholder.m_ivReportDownload.setBackgroundResource(R.drawable.btn_checkup__report_download_clicked);
                    viewholder.m_ivReportDelete.setBackgroundResource(R.drawable.btn_checkup__report_trashcan);
                }
            }else {
                if (data.getPDFReportDownloadStatus().equals("다운로드 완료")) {
                    viewholder.m_ivReportDownload.setBackgroundResource(R.drawable.btn_checkup__report_download);
                    viewholder.m_ivReportDelete.setBackgroundResource(R.drawable.btn_checkup__report_trashcan_clicked);
                } else {
                    viewholder.m_ivReportDownload.setBackgroundResource(R.drawable.btn_checkup__report_download_clicked);
                    viewholder.m_ivReportDelete.setBackgroundResource(R.drawable.btn_checkup__report_trashcan);
                }
            }
            // Checkup rows try a cover file named from the hospital number and report type. For
            // example, number "12" gives "12SC.png" when the name matches the localized title and
            // "12GG.png" otherwise. A null decode falls back to the type's bundled drawable.
            if (data.isCheckupReport()){
                Bitmap bm;
                int default_img = R.drawable.img_checkup_g_report;
                String coverImgFilePath;
                if (data.GetReportName().equals(context.getString(R.string.caption_checkup_report_name_sc))) {
                    default_img = R.drawable.img_checkup_a_report;
                    coverImgFilePath = SystemUtil.getDefaultFilePath("Report/Cover") + "/" + data.GetHospitalNo() + "SC.png";
                } else {
                    coverImgFilePath = SystemUtil.getDefaultFilePath("Report/Cover") + "/" + data.GetHospitalNo() + "GG.png";
                }

                bm = SystemUtil.decodeFile(new File(coverImgFilePath));
                if (bm == null) {
                    viewholder.m_ivReportImage.setBackgroundResource(default_img);
                } else {
                    viewholder.m_ivReportImage.setImageBitmap(bm);
                }
            }else {
                // PDF rows use bundled drawables only: the telomere image when the name equals
                // that localized menu title, and a default image otherwise.
                if (data.GetReportName().equals(context.getString(R.string.menu_title_telomere_result))) {
                    viewholder.m_ivReportImage.setBackgroundResource(R.drawable.img_telomere_report);
                } else {
                    viewholder.m_ivReportImage.setBackgroundResource(R.drawable.img_report_default);
                }
            }
        }
        return v;
    }

    /**
     * Appends to the shared list without notifying the ListView; notifyDataSetChanged must be
     * called before the new row is drawn.
     */
    public void add(CheckupReportListItemData2 item) {
        list.add(item);
    }

    /**
     * 모든 값을 셋팅하기 위한 ViewHolder 클래스
     */
    private class ViewHolder {

        /**
         * Looked up once per inflate and stored as the row's tag; getView fills the row through
         * these fields right after creating the holder.
         */
        private TextView m_tvHWCheckupId;
        private TextView m_tvReportKey;
        private TextView m_tvPDFReportId;
        private TextView m_tvReportName;
        private TextView m_tvTestDate;
        private TextView m_tvHospitalName;
        private TextView m_tvDownloadStatus;
        private ImageView m_ivReportImage;
        private ImageView m_ivReportDownload;
        private ImageView m_ivReportDelete;
        private RelativeLayout m_layoutReportDownload;
        private RelativeLayout m_layoutReportDelete;
    }

    /**
     * 리스트 사이즈 리턴
     **/
    @Override
    public int getCount() {
        // The count includes header entries, since headers and reports share the one list.
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, and no code in this adapter reads item ids.
        return 0;
    }
}
