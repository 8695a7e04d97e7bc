/*
 * Presents blood pressure records received over Bluetooth so the user can check and classify them
 * before saving, with a check-all toggle and a save button. onCreate publishes this dialog through
 * the static mBloodPressureDataDialog and then builds the adapter. Each checkbox change in the
 * adapter calls setSelectedCountData with the number of checked rows. setSelectedCountData keeps
 * the counter text, the save button state and the check-all caption in step with that count, and
 * updates isAllChecked. The check-all button passes isAllChecked to the adapter's setAllCheck.
 * Close and save actions go to listeners supplied by the caller.
 */
package rensavik.mobile.hospital.library.control;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.bluetooth.BloodPressureRecord;
import rensavik.mobile.hospital.library.common.JobManager;

public class BluetoothBloodPressureDataDialog extends Dialog {
    public static BluetoothBloodPressureDataDialog mBloodPressureDataDialog;
    private final JobManager jobManager = JobManager.getInstance();
    private final SparseArray<BloodPressureRecord> mListBloodPressureData;
    private final View.OnClickListener closeButtonListener;
    private BloodPressureDataSaveButtonListener dataSaveListener;
    private Button m_btnAllCheck;
    private Button m_btnSave;
    private TextView m_tvDataCount;
    private View m_viewDivider;
    /**
     * True when the check-all button should uncheck everything; changed only by
     * setSelectedCountData at 0 or at the full count, and left as it is for counts in between.
     */
    private boolean isAllChecked;

    public interface BloodPressureDataSaveButtonListener
    {
        void BloodPressureDataSaveClicked();
    }

    public BluetoothBloodPressureDataDialog(@NonNull Context context, int themeResId,  View.OnClickListener closeButtonListener, SparseArray<BloodPressureRecord> mListBloodPressureData) {
        super(context, themeResId);
        this.closeButtonListener = closeButtonListener;
        this.mListBloodPressureData = mListBloodPressureData;
    }

    public void setSaveClickListener(BloodPressureDataSaveButtonListener dataSaveClickListener) {
        this.dataSaveListener = dataSaveClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must happen before any adapter callback, since the adapter reaches this dialog only
        // through this static field.
        mBloodPressureDataDialog = this;
        isAllChecked = true;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.3f;
        Objects.requireNonNull(getWindow()).setAttributes(layoutParams);
        setContentView(R.layout.dialog_bluetooth_blood_pressure_data);
        ViewGroup itemViewGroup = findViewById(R.id.dialog_bluetooth_blood_pressure_data);
        jobManager.SetFont(itemViewGroup);

        ImageButton ibClose = findViewById(R.id.ib_close);
        ListView listView = findViewById(R.id.listView_bluetooth_blood_pressure_data);
        TextView tvDataNone = findViewById(R.id.tv_bluetooth_blood_pressure_data_none);
        m_tvDataCount = findViewById(R.id.tv_bluetooth_blood_pressure_data_count);
        m_btnAllCheck = findViewById(R.id.btn_bluetooth_blood_pressure_data_check_all);
        m_btnSave = findViewById(R.id.btn_data_save);
        m_viewDivider = findViewById(R.id.view_bluetooth_blood_pressure_divider);

        // With no records the list is replaced by the empty-data text, and save starts disabled.
        if(mListBloodPressureData.size() == 0){
            listView.setVisibility(View.GONE);
            tvDataNone.setVisibility(View.VISIBLE);
            m_tvDataCount.setVisibility(View.INVISIBLE);
            m_btnSave.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_main_bg));
            m_btnSave.setEnabled(false);
        }
        else{
            listView.setVisibility(View.VISIBLE);
            tvDataNone.setVisibility(View.GONE);
            m_tvDataCount.setVisibility(View.VISIBLE);
            m_btnSave.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.turquoise_main));
            m_btnSave.setEnabled(true);
        }

        View headerView = getLayoutInflater().inflate(R.layout.listview_item_bluetooth_blood_pressure_header, listView, false);
        // Read before the adapter is attached and restored with setSelection after it.
        int scrolledIndex = listView.getFirstVisiblePosition();
        BluetoothBloodPressureDataAdapter bluetoothBloodPressureDataAdapter = new BluetoothBloodPressureDataAdapter(getContext(), mListBloodPressureData);
        // With a header added, ListView positions are one higher than the adapter positions that
        // getView receives.
        listView.addHeaderView(headerView);
        listView.setAdapter(bluetoothBloodPressureDataAdapter);
        listView.setSelection(scrolledIndex);

        ibClose.setOnClickListener(closeButtonListener);
        m_btnAllCheck.setOnClickListener(view -> {
            // Passes the current isAllChecked, so the same button clears every row when all are
            // checked and checks every row otherwise.
            BluetoothBloodPressureDataAdapter.mBloodPressureDataAdapter.setAllCheck(isAllChecked);
        });

        // The save listener must be set through setSaveClickListener before the button is tapped.
        m_btnSave.setOnClickListener(view -> dataSaveListener.BloodPressureDataSaveClicked());
        // Starts from the full record count, matching the adapter's initial all-checked state.
        setSelectedCountData(mListBloodPressureData.size());
    }

    @SuppressLint("SetTextI18n")
    public void setSelectedCountData(int count){
        m_tvDataCount.setText(String.format(getContext().getString(R.string.dialog_bluetooth_previous_data_count), count));

        // Both checks can apply to one call. With no records, 0 also equals the list size, so
        // isAllChecked ends true and the caption shows the uncheck-all text while save stays
        // disabled. With 3 records, unchecking one gives 2: save stays enabled, neither caption
        // branch runs, and isAllChecked keeps its earlier value.
        if(count == 0){
            m_btnSave.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_main_bg));
            m_viewDivider.setVisibility(View.VISIBLE);
            m_btnAllCheck.setText(getContext().getString(R.string.caption_bluetooth_data_all_checked));
            m_btnAllCheck.setTextColor(ContextCompat.getColor(getContext(), R.color.turquoise_main));
            m_btnAllCheck.setBackground(getContext().getDrawable(R.drawable.btn_border_turquoise));
            m_btnSave.setEnabled(false);
            isAllChecked = false;
        }else{
            m_btnSave.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.turquoise_main));
            m_viewDivider.setVisibility(View.GONE);
            m_btnSave.setEnabled(true);
        }

        if(count == mListBloodPressureData.size()){
            m_btnAllCheck.setText(getContext().getString(R.string.caption_bluetooth_data_all_unchecked));
            m_btnAllCheck.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            m_btnAllCheck.setBackground(getContext().getDrawable(R.drawable.btn_color_turquoise));
            isAllChecked = true;
        }
    }
}
