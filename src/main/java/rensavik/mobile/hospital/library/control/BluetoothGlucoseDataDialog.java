/*
 * Shows a dialog listing glucose records, with a header row, a select-all toggle and a save
 * button. The caller supplies a close listener and the records when constructing it, and must call
 * setSaveClickListener before save can be clicked. onCreate builds the views, switches between the
 * list and an empty message, and stores the dialog in a static field. The select-all click goes
 * through the adapter's static instance. setSelectedCountData keeps the count text, the save
 * button and the select-all caption in step with the selection, and updates isAllChecked, which
 * the next select-all click passes on.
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

import androidx.core.content.ContextCompat;

import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.bluetooth.GlucoseRecord;
import rensavik.mobile.hospital.library.common.JobManager;

public class BluetoothGlucoseDataDialog extends Dialog {

    /**
     * Set to this instance in onCreate, so it refers to the most recently created dialog.
     */
    public static BluetoothGlucoseDataDialog mGlucoseDataDialog;

    private final JobManager jobManager = JobManager.getInstance();

    private TextView m_tvDataCount;
    private Button m_btnAllCheck;
    private Button m_btnSave;

    private final View.OnClickListener closeButtonListener;
    private GlucoseDataSaveButtonListener dataSaveListener;

    /**
     * Passed to the adapter's setAllCheck on each select-all click. It is set to true in onCreate
     * and whenever every record is selected, set to false when the count reaches zero, and left
     * unchanged for partial selections.
     */
    private boolean isAllChecked;
    /**
     * Its size counts as the total: zero selects the empty layout, and a selected count equal to
     * it means everything is selected.
     */
    private final SparseArray<GlucoseRecord> mListGlucoseData;
    private View m_viewDivider;

    /**
     * Only stores the arguments; the views exist only after onCreate, so setSelectedCountData
     * cannot run before the dialog is shown.
     */
    public BluetoothGlucoseDataDialog(Context context, int themeResId, View.OnClickListener close_button_listener, final SparseArray<GlucoseRecord> list_data) {
        super(context, themeResId);

        this.closeButtonListener = close_button_listener;
        this.mListGlucoseData = list_data;
    }

    public void setSaveClickListener(GlucoseDataSaveButtonListener save_listener) {
        dataSaveListener = save_listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGlucoseDataDialog = this;
        isAllChecked = true;

        // A fresh LayoutParams replaces the window attributes, dimming what lies behind the dialog
        // to 30 percent.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.3f;
        Objects.requireNonNull(getWindow()).setAttributes(layoutParams);

        setContentView(R.layout.dialog_bluetooth_glucose_data);

        ViewGroup dialog_ViewGroup = findViewById(R.id.dialog_bluetooth_glucose_data);
        jobManager.SetFont(dialog_ViewGroup);

        ImageButton btn_close = findViewById(R.id.ib_close);

        ListView listView_glucose_data = findViewById(R.id.listView_bluetooth_glucose_data);
        TextView tv_none = findViewById(R.id.tv_bluetooth_glucose_data_none);

        m_tvDataCount = findViewById(R.id.tv_bluetooth_glucose_data_count);
        m_btnAllCheck = findViewById(R.id.btn_bluetooth_glucose_data_check_all);
        m_btnSave = findViewById(R.id.btn_data_save);
        m_viewDivider = findViewById(R.id.view_bluetooth_glucose_divider);

        // With no records the list, count and select-all are hidden, the empty message is shown
        // and save is grayed and disabled; otherwise the reverse.
        if (mListGlucoseData.size() == 0) {
            listView_glucose_data.setVisibility(View.GONE);
            tv_none.setVisibility(View.VISIBLE);

            m_tvDataCount.setVisibility(View.INVISIBLE);
            m_btnAllCheck.setVisibility(View.INVISIBLE);
            m_btnSave.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_main_bg));
            m_btnSave.setEnabled(false);
        } else {
            listView_glucose_data.setVisibility(View.VISIBLE);
            tv_none.setVisibility(View.GONE);

            m_tvDataCount.setVisibility(View.VISIBLE);
            m_btnAllCheck.setVisibility(View.VISIBLE);
            m_btnSave.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.turquoise_main));
            m_btnSave.setEnabled(true);
        }

        // Inflated with the list as parent but not attached, so the list's layout params apply to
        // the header.
        @SuppressLint("InflateParams") View header = getLayoutInflater().inflate(R.layout.listview_item_bluetooth_glucose_header, listView_glucose_data, false);

        int idx = listView_glucose_data.getFirstVisiblePosition();
        BluetoothGlucoseDataAdapter adapter = new BluetoothGlucoseDataAdapter(getContext(), mListGlucoseData);

        // The header is added before setAdapter, which older Android versions require.
        listView_glucose_data.addHeaderView(header);
        listView_glucose_data.setAdapter(adapter);
        listView_glucose_data.setSelection(idx);

        btn_close.setOnClickListener(closeButtonListener);
        // Goes through the adapter's static instance rather than the local adapter, passing
        // whatever isAllChecked holds at click time.
        m_btnAllCheck.setOnClickListener(v -> BluetoothGlucoseDataAdapter.mGlucoseDataAdapter.setAllCheck(isAllChecked));
        // Calls the save listener directly, so setSaveClickListener must have been called first.
        m_btnSave.setOnClickListener(v -> dataSaveListener.GlucoseDataSaveClicked());

        // Starts with everything selected: with 5 records the count shows 5, save is enabled and
        // select-all shows its unchecked caption.
        setSelectedCountData(mListGlucoseData.size());
    }

    public interface GlucoseDataSaveButtonListener {
        void GlucoseDataSaveClicked();
    }

    /**
     * Trace with 3 records: count 0 grays save, shows the divider, switches select-all to its
     * check caption and clears the flag. Count 3 enables save and then takes the branch below.
     * Count 1 enables save but leaves the caption and flag as they were.
     */
    public void setSelectedCountData(int count) {
        m_tvDataCount.setText(String.format(getContext().getString(R.string.dialog_bluetooth_previous_data_count), count));

        if (count == 0) {
            m_btnSave.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray_main_bg));
            m_viewDivider.setVisibility(View.VISIBLE);

            m_btnAllCheck.setText(getContext().getString(R.string.caption_bluetooth_data_all_checked));
            m_btnAllCheck.setTextColor(ContextCompat.getColor(getContext(), R.color.turquoise_main));
            m_btnAllCheck.setBackground(getContext().getDrawable(R.drawable.btn_border_turquoise));

            m_btnSave.setEnabled(false);
            isAllChecked = false;
        } else {
            m_btnSave.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.turquoise_main));
            m_viewDivider.setVisibility(View.GONE);

            m_btnSave.setEnabled(true);
        }

        // Checked separately from the branch above, so with an empty list (count 0, size 0) both
        // run and this caption and flag win.
        if (count == mListGlucoseData.size()) {
            m_btnAllCheck.setText(getContext().getString(R.string.caption_bluetooth_data_all_unchecked));
            m_btnAllCheck.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            m_btnAllCheck.setBackground(getContext().getDrawable(R.drawable.btn_color_turquoise));

            isAllChecked = true;
        }
    }
}
