/*
 * Adapter that feeds a list of folding cells, one per visit record, filling each cell's title and
 * content parts from a VisitHistoryListItemData. getView binds the text fields and loads up to
 * five images through setContentImageFile. It also queries the active hospital database to show or
 * hide the report and result areas, and records the row's HWResultId in the visit history
 * activity's map. Fold state is kept per position in unfoldedIndexes: registerToggle updates it,
 * and getView applies it to reused cells. One click listener, set through
 * setListViewButtonClickListener, is attached to every button, area and image slot each time a row
 * is bound.
 */
package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ramotion.foldingcell.FoldingCell;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.activity.Menu01VisitHistoryActivity;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SystemUtil;

public class VisitHistoryListViewAdapter extends BaseAdapter
{
    /**
     * Shared singleton; here it is used only to apply the font to freshly inflated cells.
     */
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened once per adapter on the fixed "HWCommon.db" file; it only supplies the name of the
     * active hospital database in the constructor.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    /**
     * Bound to whichever hospital database was active when the adapter was built; every getView
     * runs three queries on it (report, reception, images) on the calling thread.
     */
    private DBManager dbManager;
    private final Context context;
    /**
     * Null until setListViewButtonClickListener is called; getView attaches whatever value it
     * holds at bind time, so rows bound earlier keep the older listener until they are bound
     * again.
     */
    private View.OnClickListener listViewButtonClickListener;
    /**
     * Positions whose cell should show unfolded; keyed by list index.
     */
    private final HashSet<Integer> unfoldedIndexes = new HashSet<>();
    /**
     * Held by reference, so the caller's list and this adapter's rows are the same object, and
     * add() changes both.
     */
    private final ArrayList<VisitHistoryListItemData> list;

    /**
     * Scratch buffer for one row's decoded images; setContentImageFile clears it on entry, so it
     * only ever holds the images of the row bound last.
     */
    private final ArrayList<HashMap<String, Object>> m_aryRegisteredImages = new ArrayList<>();

    /**
     * The hospital database is chosen here, so changing the active hospital later does not
     * redirect an existing adapter.
     */
    public VisitHistoryListViewAdapter(Context context, ArrayList<VisitHistoryListItemData> list)
    {
        this.context = context;
        this.list = list;
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), this.dbCommonManager.getActiveHospitalDBName());
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * Every position reports id 0, so item ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds or reuses a cell, syncs its fold state, then binds text, images, checkup and doctor
     * labels, report/result visibility and click listeners, in that order, on every call.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        VisitHistoryListItemData visitHistoryListData = list.get(position);
        ViewHolder holder;
        // The cast assumes the list only hands back views this adapter created, all of them
        // FoldingCell.
        FoldingCell cell = (FoldingCell) convertView;
        if (cell == null)
        {
            holder = new ViewHolder();
            cell = (FoldingCell) Objects.requireNonNull(inflater).inflate(R.layout.cell_listview_item_visit_record, parent, false);
            ViewGroup viewGroup = cell.findViewById(R.id.cell_listview_item_visit_record);
            // The font is set only when a cell is inflated; a reused cell keeps the font it
            // already has.
            this.jobManager.SetFont(viewGroup);

            holder.tvTitleTypeName = cell.findViewById(R.id.tv_visit_record_title_type_name);
            holder.tvTitleTestDate = cell.findViewById(R.id.tv_visit_record_title_date);
            holder.tvTitleTestTime = cell.findViewById(R.id.tv_visit_record_title_time);
            holder.tvTitleIsCheckUp = cell.findViewById(R.id.tv_visit_record_title_is_checkup);
            holder.layoutTitleResult = cell.findViewById(R.id.layout_visit_record_title_result);
            holder.layoutTitleReport = cell.findViewById(R.id.layout_visit_record_title_report);

            holder.tvHWResultId = cell.findViewById(R.id.tv_visit_record_content_hwresultid);
            holder.tvContentTypeName = cell.findViewById(R.id.tv_visit_record_content_type_name);
            holder.tvContentTestDate = cell.findViewById(R.id.tv_visit_record_content_date);
            holder.tvContentTestTime = cell.findViewById(R.id.tv_visit_record_content_time);
            holder.tvContentIsCheckUp = cell.findViewById(R.id.tv_visit_record_content_is_checkup);
            holder.tvContentDoctorName = cell.findViewById(R.id.tv_visit_record_content_doctor_name);
            holder.tvContentMemo = cell.findViewById(R.id.tv_visit_record_content_memo);
            holder.tvContentImageCount = cell.findViewById(R.id.tv_visit_record_content_image_count);
            holder.ivContentImage01 = cell.findViewById(R.id.iv_visit_record_content_image01);
            holder.ivContentImage02 = cell.findViewById(R.id.iv_visit_record_content_image02);
            holder.ivContentImage03 = cell.findViewById(R.id.iv_visit_record_content_image03);
            holder.ivContentImage04 = cell.findViewById(R.id.iv_visit_record_content_image04);
            holder.ivContentImage05 = cell.findViewById(R.id.iv_visit_record_content_image05);
            holder.btnContentModify = cell.findViewById(R.id.btn_visit_record_content_modify);
            holder.btnContentDelete = cell.findViewById(R.id.btn_visit_record_content_delete);
            holder.layoutContentResult = cell.findViewById(R.id.layout_visit_record_content_result);
            holder.layoutContentReport = cell.findViewById(R.id.layout_visit_record_content_report);

            // The holder rides on the cell's tag, so a reused cell skips all the findViewById
            // lookups below.
            cell.setTag(holder);
            // A fresh cell is not measured yet, so it cannot be unfolded here; it shows folded,
            // and the stored state follows it.
            unfoldedIndexes.remove(position);
        }
        else
        {
            // A reused cell is synced to the stored fold state, because it may still show the
            // state of the row it last displayed. A freshly inflated cell starts folded and its
            // position is stored as folded above.
            if (unfoldedIndexes.contains(position))
            {
                cell.unfold(true);
            }
            else
            {
                cell.fold(true);
            }
            holder = (ViewHolder) cell.getTag();
        }

        // The count is prefixed to the suffix string, e.g. a count of 3 gives "3" followed by the
        // suffix caption.
        String strImageCount = visitHistoryListData.GetImageCount() + context.getString(R.string.caption_visit_record_image_count_suffix);
        holder.tvTitleTypeName.setText(visitHistoryListData.GetNoteType());
        holder.tvTitleTestDate.setText(visitHistoryListData.GetTestDate());
        holder.tvTitleTestTime.setText(visitHistoryListData.GetTestTime());
        holder.tvContentTypeName.setText(visitHistoryListData.GetNoteType());
        holder.tvHWResultId.setText(visitHistoryListData.GetHWResultId());
        holder.tvContentTestDate.setText(visitHistoryListData.GetTestDate());
        holder.tvContentTestTime.setText(visitHistoryListData.GetTestTime());
        holder.tvContentMemo.setText(visitHistoryListData.GetMemo());
        holder.tvContentImageCount.setText(strImageCount);
        // Stores which HWResultId is shown at this position in the activity's static map; the
        // entry is overwritten each time the position is bound, and the activity instance must
        // already be set.
        Menu01VisitHistoryActivity.mVisitHistoryActivity.hashHWResultIdPosition.put(position, visitHistoryListData.GetHWResultId());
        // Called on every bind, so a recycled cell's image slots are replaced with this row's
        // images.
        setContentImageFile(holder, visitHistoryListData, visitHistoryListData.GetImageCount());

        // A checkup row shows the checkup caption in place of the doctor name and reveals both
        // checkup markers; other rows hide the markers.
        if(visitHistoryListData.GetIsCheckup())
        {
            holder.tvContentDoctorName.setText(context.getString(R.string.caption_checkup));
            holder.tvTitleIsCheckUp.setVisibility(View.VISIBLE);
            holder.tvContentIsCheckUp.setVisibility(View.VISIBLE);
        }
        else
        {
            // equals is called on the doctor name directly, so GetDoctorName must not return null
            // for non-checkup rows.
            if (!visitHistoryListData.GetDoctorName().equals("")){
                String strDoctorNameTemp = visitHistoryListData.GetDoctorName() + " " + context.getString(R.string.caption_doctor_name_suffix);
                // Html.fromHtml renders any markup in the name or in the suffix resource rather
                // than showing it as text.
                holder.tvContentDoctorName.setText(Html.fromHtml(strDoctorNameTemp));
            }
            else
            {
                holder.tvContentDoctorName.setText("");
            }
            holder.tvTitleIsCheckUp.setVisibility(View.GONE);
            holder.tvContentIsCheckUp.setVisibility(View.GONE);
        }

        // Any matching report row is enough to show both report areas; the count alone decides,
        // and the cursor is closed once it is read.
        final Cursor cursor_Report = dbManager.GetCheckupReport(visitHistoryListData.GetHWResultId());
        cursor_Report.moveToFirst();
        if (cursor_Report.getCount() > 0)
        {
            holder.layoutTitleReport.setVisibility(View.VISIBLE);
            holder.layoutContentReport.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.layoutTitleReport.setVisibility(View.GONE);
            holder.layoutContentReport.setVisibility(View.GONE);
        }
        cursor_Report.close();

        // Same rule for results: at least one reception row for this HWResultId shows the title
        // and content result areas, otherwise both are gone.
        final Cursor cursor_receptionH = dbManager.GetReceptionHFromResultId(visitHistoryListData.GetHWResultId());
        cursor_receptionH.moveToFirst();
        if (cursor_receptionH.getCount() > 0)
        {
            holder.layoutTitleResult.setVisibility(View.VISIBLE);
            holder.layoutContentResult.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.layoutTitleResult.setVisibility(View.GONE);
            holder.layoutContentResult.setVisibility(View.GONE);
        }
        cursor_receptionH.close();

        // One listener serves all eleven views below, so it must tell them apart by the View it
        // receives; rebinding here gives recycled cells the current listener.
        holder.btnContentModify.setOnClickListener(listViewButtonClickListener);
        holder.btnContentDelete.setOnClickListener(listViewButtonClickListener);
        holder.layoutTitleReport.setOnClickListener(listViewButtonClickListener);
        holder.layoutContentReport.setOnClickListener(listViewButtonClickListener);
        holder.layoutTitleResult.setOnClickListener(listViewButtonClickListener);
        holder.layoutContentResult.setOnClickListener(listViewButtonClickListener);

        holder.ivContentImage01.setOnClickListener(listViewButtonClickListener);
        holder.ivContentImage02.setOnClickListener(listViewButtonClickListener);
        holder.ivContentImage03.setOnClickListener(listViewButtonClickListener);
        holder.ivContentImage04.setOnClickListener(listViewButtonClickListener);
        holder.ivContentImage05.setOnClickListener(listViewButtonClickListener);

        return cell;
    }

    /**
     * Caches the views of both the title and content parts of one cell, looked up once when the
     * cell is inflated.
     */
    private class ViewHolder
    {
        private TextView tvTitleTypeName;           //제목시험명
        private TextView tvTitleTestDate;           //제목시험날자
        private TextView tvTitleTestTime;           //제목시험시간
        private TextView tvTitleIsCheckUp;

        private TextView tvHWResultId;              //결과에 대한 ID

        private TextView tvContentTypeName;         //콘텐츠시험명
        private TextView tvContentTestDate;         //콘텐츠시험날자
        private TextView tvContentTestTime;         //콘텐츠시험시간
        private TextView tvContentIsCheckUp;
        private TextView tvContentDoctorName;       //콘텐츠 의사이름
        private TextView tvContentMemo;             //콘텐츠 메모

        private TextView tvContentImageCount;

        private LinearLayout layoutTitleResult;     //검사결과 Layout
        private LinearLayout layoutTitleReport;     //결과지 Layout
        private LinearLayout layoutContentResult;   //검사결과 Layout
        private LinearLayout layoutContentReport;   //결과지 Layout

        private ImageView ivContentImage01;         //콘텐츠 이미지1
        private ImageView ivContentImage02;         //콘텐츠 이미지2
        private ImageView ivContentImage03;         //콘텐츠 이미지3
        private ImageView ivContentImage04;         //콘텐츠 이미지4
        private ImageView ivContentImage05;         //콘텐츠 이미지5

        private Button btnContentModify;            //콘텐츠 수정
        private Button btnContentDelete;            //콘텐츠 삭제
    }

    /**
     * Works in two passes: the first decodes each image row into m_aryRegisteredImages, skipping
     * rows that fail to decode, and the second assigns the list to five slots in order. Slot
     * visibility is then set from nImageCount.
     */
    private void setContentImageFile(ViewHolder holder, VisitHistoryListItemData visitHistoryListData, int nImageCount)
    {
        Cursor imageCursor = this.dbManager.getImage(visitHistoryListData.GetHWResultId());
        imageCursor.moveToFirst();
        Bitmap bitmap;
        m_aryRegisteredImages.clear();
        while (!imageCursor.isAfterLast())
        {
            bitmap = null;
            int nWidth = imageCursor.getInt(imageCursor.getColumnIndex("ImageWidth"));
            int nHeight = imageCursor.getInt(imageCursor.getColumnIndex("ImageHeight"));
            // nSize is whatever DataUtil.ApplyDimension(100) returns; it is the target edge the
            // sample size is computed against.
            int nSize = DataUtil.ApplyDimension(100);
            // Picks the coarser fit of the two edges, e.g. 1000x800 with nSize 200 gives min(5, 4)
            // = 4. An image smaller than nSize gives 0, which BitmapFactory treats as 1 (no
            // downsampling).
            int nScaleSize = Math.min(nWidth / nSize, nHeight / nSize);
            String strImagePath = "";
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // These options reach only the blob decode below; file images are decoded with
            // bfOptions and no sample size, so they load at full resolution.
            options.inSampleSize = nScaleSize;
            options.inPurgeable = true;
            // A non-null ImagePath means the image lives in a file under the default folder;
            // otherwise the bytes come from the ImageBitmap column. strImagePath stays "" for blob
            // rows, which the second pass relies on.
            if (!imageCursor.isNull(imageCursor.getColumnIndex("ImagePath")))
            {
                strImagePath = imageCursor.getString(imageCursor.getColumnIndex("ImagePath"));
                File mFileCheck = new File(SystemUtil.getDefaultFolderPath() + strImagePath);
                // A missing file leaves bitmap null, so that row is dropped and later images move
                // up a slot.
                if (mFileCheck.exists())
                {
                    BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                    bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeFile(SystemUtil.getDefaultFolderPath() + strImagePath, bfOptions);
                }
            }
            else
            {
                byte[] bytes = imageCursor.getBlob(imageCursor.getColumnIndex("ImageBitmap"));
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
            // Only successfully decoded images are kept, so slot numbers count decoded images, not
            // cursor rows.
            if (bitmap != null)
            {
                HashMap<String, Object> hashImages = new HashMap<>();
                hashImages.put("IMAGETAG", imageCursor.getString(imageCursor.getColumnIndex("ImageTag")));
                hashImages.put("IMAGEBITMAP", bitmap);
                hashImages.put("IMAGEPATH", strImagePath);
                m_aryRegisteredImages.add(hashImages);
            }
            imageCursor.moveToNext();
        }
        imageCursor.close();
        // Every slot is cleared first so a recycled cell cannot keep a previous row's image in a
        // slot this row leaves empty.
        holder.ivContentImage01.setImageDrawable(null);
        holder.ivContentImage02.setImageDrawable(null);
        holder.ivContentImage03.setImageDrawable(null);
        holder.ivContentImage04.setImageDrawable(null);
        holder.ivContentImage05.setImageDrawable(null);
        int j = 0;
        Bitmap bitmap01;
        // Slots are filled in cursor order, and any image after the fifth is ignored. A slot with
        // no decoded image is left empty.
        for (HashMap<String, Object> eachImageTag : m_aryRegisteredImages)
        {
            String strImagePath = (String) eachImageTag.get("IMAGEPATH");

            // A non-empty path means a file image, which is decoded again from disk here at full
            // size; the bitmap stored in the first pass is used only for blob images.
            if (!Objects.requireNonNull(strImagePath).equals(""))
            {
                BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap01 = BitmapFactory.decodeFile(SystemUtil.getDefaultFolderPath() + strImagePath, bfOptions);
            }
            else
            {
                bitmap01 = (Bitmap) eachImageTag.get("IMAGEBITMAP");
            }
            // j selects the slot; from the sixth image on (j of 5 or more) no branch matches, so
            // the decode result is discarded.
            if (j == 0)
            {
                holder.ivContentImage01.setImageBitmap(bitmap01);
            }
            else if (j == 1)
            {
                holder.ivContentImage02.setImageBitmap(bitmap01);
            }
            else if (j == 2)
            {
                holder.ivContentImage03.setImageBitmap(bitmap01);
            }
            else if (j == 3)
            {
                holder.ivContentImage04.setImageBitmap(bitmap01);
            }
            else if (j == 4)
            {
                holder.ivContentImage05.setImageBitmap(bitmap01);
            }
            j++;
        }
        // Visibility follows the item's stored image count, not the number of images actually
        // decoded. A slot can therefore be visible while empty, or
        // hidden while holding a decoded one.
        switch (nImageCount)
        {
            case 0:
                holder.ivContentImage01.setVisibility(View.GONE);
                holder.ivContentImage02.setVisibility(View.GONE);
                holder.ivContentImage03.setVisibility(View.GONE);
                holder.ivContentImage04.setVisibility(View.GONE);
                holder.ivContentImage05.setVisibility(View.GONE);
                break;
            case 1:
                holder.ivContentImage01.setVisibility(View.VISIBLE);
                holder.ivContentImage02.setVisibility(View.GONE);
                holder.ivContentImage03.setVisibility(View.GONE);
                holder.ivContentImage04.setVisibility(View.GONE);
                holder.ivContentImage05.setVisibility(View.GONE);
                break;
            case 2:
                holder.ivContentImage01.setVisibility(View.VISIBLE);
                holder.ivContentImage02.setVisibility(View.VISIBLE);
                holder.ivContentImage03.setVisibility(View.GONE);
                holder.ivContentImage04.setVisibility(View.GONE);
                holder.ivContentImage05.setVisibility(View.GONE);
                break;
            case 3:
                holder.ivContentImage01.setVisibility(View.VISIBLE);
                holder.ivContentImage02.setVisibility(View.VISIBLE);
                holder.ivContentImage03.setVisibility(View.VISIBLE);
                holder.ivContentImage04.setVisibility(View.GONE);
                holder.ivContentImage05.setVisibility(View.GONE);
                break;
            case 4:
                holder.ivContentImage01.setVisibility(View.VISIBLE);
                holder.ivContentImage02.setVisibility(View.VISIBLE);
                holder.ivContentImage03.setVisibility(View.VISIBLE);
                holder.ivContentImage04.setVisibility(View.VISIBLE);
                holder.ivContentImage05.setVisibility(View.GONE);
                break;
            case 5:
                holder.ivContentImage01.setVisibility(View.VISIBLE);
                holder.ivContentImage02.setVisibility(View.VISIBLE);
                holder.ivContentImage03.setVisibility(View.VISIBLE);
                holder.ivContentImage04.setVisibility(View.VISIBLE);
                holder.ivContentImage05.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Flips only the stored state for the position; the cell on screen is not touched here. The
     * stored state takes effect the next time getView binds a reused cell at that position.
     */
    public void registerToggle(int position)
    {
        if (unfoldedIndexes.contains(position))
            registerFold(position);
        else
            registerUnfold(position);
    }

    private void registerFold(int position)
    {
        unfoldedIndexes.remove(position);
    }

    private void registerUnfold(int position)
    {
        unfoldedIndexes.add(position);
    }

    /**
     * Lets a caller implement only onListBtnClick: the default onClick forwards to it, so an
     * implementation can be passed straight to setListViewButtonClickListener.
     */
    public interface ListViewBtnClickListener extends View.OnClickListener
    {
        void onListBtnClick(View v);

        @Override
        default void onClick(View v) { onListBtnClick(v); }
    }

    /**
     * Takes effect for rows bound after this call, since getView attaches the listener at bind
     * time.
     */
    public void setListViewButtonClickListener(View.OnClickListener listViewButtonClickListener)
    {
        this.listViewButtonClickListener = listViewButtonClickListener;
    }

    /**
     * Appends to the shared list without notifying observers, so the list view sees the new row
     * only after the caller signals a data change.
     */
    public void add(VisitHistoryListItemData eachItem)
    {
        list.add(eachItem);
    }
}
