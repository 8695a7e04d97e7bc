/*
 * Lists received blood pressure records, each row with a checkbox and a type spinner, and tracks
 * which rows are checked and which type each row has. This state lives in two arrays sized to the
 * record count at construction: isChecked starts all true and numDataType all 0. A running count,
 * selectedData, starts at that size. Each change to the count is pushed to the dialog through its
 * static mBloodPressureDataDialog, and the dialog reaches this adapter through the static
 * mBloodPressureDataAdapter. Callers read the choices back by position through getIsChecked and
 * getNumDataType.
 */
package rensavik.mobile.hospital.library.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.bluetooth.BloodPressureRecord;
import rensavik.mobile.hospital.library.common.JobManager;

public class BluetoothBloodPressureDataAdapter extends BaseAdapter {

    /**
     * Set to the most recently constructed instance; the dialog's check-all button and setAllCheck
     * both go through it.
     */
    public static BluetoothBloodPressureDataAdapter mBloodPressureDataAdapter;
    private final JobManager jobManager = JobManager.getInstance();
    private final Context context;
    private final SparseArray<BloodPressureRecord> list;
    /**
     * Indexed by adapter position and sized once in the constructor, so the record list must keep
     * its size while this adapter is in use.
     */
    private final boolean[] isChecked;
    private final int[] numDataType;
    /**
     * Number of checked rows, kept in step with isChecked by each checkbox toggle and by
     * setAllCheck.
     */
    private int selectedData;

    public BluetoothBloodPressureDataAdapter(Context context, SparseArray<BloodPressureRecord> list) {
        mBloodPressureDataAdapter = this;
        this.context = context;
        this.list = list;
        this.selectedData = list.size();
        this.isChecked = new boolean[list.size()];
        this.numDataType = new int[list.size()];

        initChecked();
        initTypeNumber();
    }

    private void initChecked(){
        for(int i=0; i<this.isChecked.length; i++)
            this.isChecked[i] = true;
    }

    private void initTypeNumber(){
        for(int i=0; i<this.numDataType.length; i++)
            this.numDataType[i] = 0;
    }

    public boolean getIsChecked(int num){
        return this.isChecked[num];
    }

    public int getNumDataType(int num){
        return this.numDataType[num];
    }

    /**
     * The argument is the dialog's isAllChecked: true means everything is checked, so it clears
     * all rows and reports 0, while false checks all rows and reports the record count. With 4
     * records, setAllCheck(true) reports 0 and setAllCheck(false) reports 4.
     */
    public void setAllCheck(boolean clickImageId){
        if(clickImageId){
            for(int i=0; i<this.isChecked.length; i++)
                this.isChecked[i] = false;

            this.selectedData = 0;
            BluetoothBloodPressureDataDialog.mBloodPressureDataDialog.setSelectedCountData(this.selectedData);
        }else{
            for(int i=0; i<this.isChecked.length; i++)
                this.isChecked[i] = true;

            this.selectedData = list.size();
            BluetoothBloodPressureDataDialog.mBloodPressureDataDialog.setSelectedCountData(this.selectedData);
        }
        // Redraws the rows so the checkbox images follow the updated array.
        mBloodPressureDataAdapter.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final BloodPressureRecord data = this.list.valueAt(position);

        if(convertView == null){
            convertView = Objects.requireNonNull(mLayoutInflater).inflate(R.layout.listview_item_bluetooth_blood_pressure, parent, false);
            ViewGroup itemViewGroup = convertView.findViewById(R.id.listView_item_bluetooth_blood_pressure);
            jobManager.SetFont(itemViewGroup);

            holder = new ViewHolder();
            holder.dataDate = convertView.findViewById(R.id.tv_bluetooth_blood_pressure_date);
            holder.dataType = convertView.findViewById(R.id.spinner_bluetooth_blood_pressure_type);
            holder.dataValue = convertView.findViewById(R.id.tv_bluetooth_blood_pressure_value);
            holder.dataSelected = convertView.findViewById(R.id.ib_bluetooth_blood_pressure_select);
            // Each new row gets its own spinner adapter over the blood_pressure_type array, and
            // the app font is applied to both the closed view and the drop-down rows.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_bluetooth_type_item, context.getResources().getStringArray(R.array.blood_pressure_type)) {
                @NonNull
                @Override
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    TextView textView = (TextView) super.getView(position, convertView, parent);
                    jobManager.SetFont(textView);
                    return textView;
                }

                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
                    jobManager.SetFont(textView);
                    return textView;
                }
            };
            holder.dataType.setAdapter(adapter);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        if (isChecked[position]) {
            holder.dataSelected.setBackgroundResource(R.drawable.chb_common_on);
        }
        else {
            holder.dataSelected.setBackgroundResource(R.drawable.chb_common_off);
        }

        // Only types 0 and 1 select their own spinner entry; any other stored value shows entry 0.
        switch (numDataType[position]){
            case 0:
                holder.dataType.setSelection(0);
                break;

            case 1:
                holder.dataType.setSelection(1);
                break;

            default:
                holder.dataType.setSelection(0);
                break;
        }

        String strDateTime = getDate(data.time);
        holder.dataDate.setText(strDateTime);
        holder.dataValue.setText(String.format(context.getString(R.string.dialog_bluetooth_data_unit_blood_pressure_value), data.systolic, data.diastolic, data.pulseRate));

        // Listeners are reattached on every bind and capture this call's position, so a recycled
        // row updates the state of the record it now shows.
        ViewHolder finalHolder = holder;
        // Flips the row's flag, moves selectedData by one and repaints only this row's checkbox,
        // then sends the new count to the dialog, which updates its counter and buttons.
        holder.dataSelected.setOnClickListener(view -> {
            if(isChecked[position]){
                isChecked[position] = false;
                selectedData--;
                finalHolder.dataSelected.setBackgroundResource(R.drawable.chb_common_off);
                BluetoothBloodPressureDataDialog.mBloodPressureDataDialog.setSelectedCountData(selectedData);
            }
            else{
                isChecked[position] = true;
                selectedData++;
                finalHolder.dataSelected.setBackgroundResource(R.drawable.chb_common_on);
                BluetoothBloodPressureDataDialog.mBloodPressureDataDialog.setSelectedCountData(selectedData);
            }
        });

        holder.dataType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int type, long id) {
                // Stores the chosen spinner index as the row's type; this is the value
                // getNumDataType returns.
                numDataType[position] = type;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        return convertView;
    }

    private String getDate(long time){
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.format_date_bluetooth_data), Locale.getDefault());
        // Record times are in seconds and the formatter takes milliseconds, so 90 becomes 90000.
        return format.format(time*1000);
    }

    //ViewHolder
    private class ViewHolder{
        TextView dataDate;
        Spinner dataType;
        TextView dataValue;
        ImageButton dataSelected;
    }
}
