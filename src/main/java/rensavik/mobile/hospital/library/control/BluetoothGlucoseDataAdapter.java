/*
 * Lists glucose records with the highest SparseArray key first, and lets the user tick each record
 * and pick its type from a spinner. Those choices are kept in two arrays indexed by the record's
 * SparseArray index rather than by list position. A running count of ticked records is pushed to
 * BluetoothGlucoseDataDialog.mGlucoseDataDialog on every change, and a static field holds the last
 * constructed adapter. Both arrays are sized once in the constructor, so the SparseArray must keep
 * that size while the adapter is in use. getView rebinds the checkbox, spinner, texts and
 * listeners on every call.
 */
package rensavik.mobile.hospital.library.control;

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

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.bluetooth.GlucoseRecord;
import rensavik.mobile.hospital.library.common.JobManager;

public class BluetoothGlucoseDataAdapter extends BaseAdapter
{
    /**
     * Overwritten by each constructor call, so it refers to the most recently built adapter;
     * setAllCheck notifies through it.
     */
    public static BluetoothGlucoseDataAdapter mGlucoseDataAdapter;

    /*****************************************************************
     * 변수 선언
     *****************************************************************/
    private final JobManager jobManager = JobManager.getInstance();
    private final Context context;
    private final SparseArray<GlucoseRecord> list;
    /**
     * Tick state per SparseArray index; every entry starts true.
     */
    private final boolean[] isChecked;
    /**
     * Chosen spinner position per SparseArray index, matching the glucose_type item order; every
     * entry starts at 0, the first type.
     */
    private final int[] numDataType;
    /**
     * Count of true entries in isChecked, kept in step by the click listener and setAllCheck
     * rather than recomputed.
     */
    private int selectedData;

    /*****************************************************************
     * 생성자
     *****************************************************************/
    public BluetoothGlucoseDataAdapter(Context context, SparseArray<GlucoseRecord> list)
    {
        // Static 변수 생성
        mGlucoseDataAdapter = this;

        // Adapter 변수 설정
        this.context = context;
        this.list = list;
        // Starts equal to the record count because initChecked marks every record as ticked.
        this.selectedData = list.size();
        isChecked = new boolean[list.size()];
        numDataType = new int[list.size()];

        // 정보 입력
        initChecked();
        initTypeNumber();
    }

    /*****************************************************************
     * Private 메소드
     *****************************************************************/
    private void initChecked()
    {
        for (int i = 0; i < isChecked.length; i++)
            isChecked[i] = true;
    }
    
    private void initTypeNumber()
    {
        for (int i = 0; i < numDataType.length; i++)
            numDataType[i] = 0;
    }

    /*****************************************************************
     * Public 메소드
     *****************************************************************/
    public boolean getIsChecked(int i)
    {
        return isChecked[i];
    }
    
    public int getNumDataType(int i)
    {
        return numDataType[i];
    }
    
    /**
     * Passing true unticks every record and sets the count to 0; passing false ticks every record
     * and sets the count to the record count. Either way the dialog is told the new count, and the
     * list redraws so each row's checkbox image matches.
     */
    public void setAllCheck(boolean selectAll)
    {
        if(selectAll)
        {
            for (int i = 0; i < isChecked.length; i++)
                isChecked[i] = false;
    
            selectedData = 0;
            // Requires the dialog's static instance to be set, or this throws
            // NullPointerException.
            BluetoothGlucoseDataDialog.mGlucoseDataDialog.setSelectedCountData(selectedData);
        }
        else
        {
            for (int i = 0; i < isChecked.length; i++)
                isChecked[i] = true;
    
            selectedData = list.size();
            BluetoothGlucoseDataDialog.mGlucoseDataDialog.setSelectedCountData(selectedData);
        }
    
        // Notifies the static, most recently built adapter, which is this one unless another was
        // constructed later.
        mGlucoseDataAdapter.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int i)
    {
        // This uses the same reversed valueAt order as getView.
        return list.valueAt(list.size() - 1 - i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // Inflater 설정
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 역순 위치 설정
        final int dataSortNumber = list.size() - 1 - i;
        // 혈당 데이터 가져오기
        final GlucoseRecord glucoseRecord = list.valueAt(dataSortNumber);

        // 새로운 View인 경우
        ViewHolder holder;
        // Inflation and the spinner adapter happen only for new views; recycled views keep their
        // holder and spinner adapter.
        if (view == null)
        {
            // View 생성
            Objects.requireNonNull(inflater);
            view = inflater.inflate(R.layout.listview_item_bluetooth_glucose, viewGroup, false);
    
            ViewGroup mainLayout = view.findViewById(R.id.listView_item_bluetooth_glucose);
            jobManager.SetFont(mainLayout);
            
            // holder 설정
            holder = new ViewHolder();
            holder.dataDate = view.findViewById(R.id.tv_bluetooth_glucose_date);
            holder.dataType = view.findViewById(R.id.spinner_bluetooth_glucose_type);
            holder.dataValue = view.findViewById(R.id.tv_bluetooth_glucose_value);
            holder.dataSelected = view.findViewById(R.id.ib_bluetooth_glucose_select);
    
            // Wraps the glucose_type string array so that each spinner cell, both the closed view
            // and the drop-down list, gets the shared font. The casts rely on
            // spinner_bluetooth_type_item being a TextView.
            ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(context, R.layout.spinner_bluetooth_type_item, context.getResources().getStringArray(R.array.glucose_type))
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    jobManager.SetFont(view);
                    return view;
                }
    
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent)
                {
                    TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                    jobManager.SetFont(view);
                    return view;
                }
            };
            holder.dataType.setAdapter(typeAdapter);
    
            // 설정한 holder 입력
            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();
    
        // State is read by dataSortNumber, the SparseArray index; with 3 records, position 0 shows
        // index 2 and its tick.
        if (isChecked[dataSortNumber])
            holder.dataSelected.setBackgroundResource(R.drawable.chb_common_on);
        else
            holder.dataSelected.setBackgroundResource(R.drawable.chb_common_off);

        // Stored types 0 to 6 select that same spinner position; any other stored value shows
        // position 0.
        switch (numDataType[dataSortNumber])
        {
            case 0:
                holder.dataType.setSelection(0);
                break;
            case 1:
                holder.dataType.setSelection(1);
                break;
            case 2:
                holder.dataType.setSelection(2);
                break;
            case 3:
                holder.dataType.setSelection(3);
                break;
            case 4:
                holder.dataType.setSelection(4);
                break;
            case 5:
                holder.dataType.setSelection(5);
                break;
            case 6:
                holder.dataType.setSelection(6);
                break;
            default:
                holder.dataType.setSelection(0);
                break;
        }
        
        // 데이터 적용
        holder.dataDate.setText(getDate(glucoseRecord.time));
        holder.dataValue.setText(String.valueOf(glucoseRecord.glucoseData));

        // holder is assigned in both branches, so it is not effectively final, and this copy lets
        // the lambda capture it. The listeners set below replace those from the row's earlier
        // binding, so a recycled row acts on the record it now shows.
        ViewHolder finalHolder = holder;
        
        // Listener 설정
        // 데이터 선택
        holder.dataSelected.setOnClickListener(view1 ->
        {
            // Toggles this record's tick, moves the count by one in the same direction, swaps the
            // image on the captured holder and reports the count. For example, with 5 records all
            // ticked, one tap gives 4.
            if (isChecked[dataSortNumber])
            {
                isChecked[dataSortNumber] = false;
                selectedData--;

                finalHolder.dataSelected.setBackgroundResource(R.drawable.chb_common_off);
                BluetoothGlucoseDataDialog.mGlucoseDataDialog.setSelectedCountData(selectedData);
            }
            else
            {
                isChecked[dataSortNumber] = true;
                selectedData++;
                
                finalHolder.dataSelected.setBackgroundResource(R.drawable.chb_common_on);
                BluetoothGlucoseDataDialog.mGlucoseDataDialog.setSelectedCountData(selectedData);
            }
        });
        
        // 데이터 타입
        holder.dataType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Stores the chosen spinner position for this record, so a later getView restores
                // it through the switch above.
                numDataType[dataSortNumber] = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        return view;
    }

    /*****************************************************************
     * 시간 설정
     *****************************************************************/
    private String getDate(long milliSeconds)
    {
        // A new formatter is built per call, using the format_date_bluetooth_data pattern in the
        // default locale.
        SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.format_date_bluetooth_data), Locale.getDefault());
        // time is taken as seconds and scaled to milliseconds; for example, 90 becomes 90000,
        // formatted in the default time zone.
        return formatter.format(milliSeconds * 1000);
    }

    /*****************************************************************
     * ViewHolder 클래스
     *****************************************************************/
    private class ViewHolder
    {
        /*****************************************************************
         * 변수 선언
         *****************************************************************/
        public TextView dataDate;
        /**
         * Its adapter is set once when the row is inflated; getView only changes its selection and
         * listener.
         */
        public Spinner dataType;
        public TextView dataValue;
        public ImageButton dataSelected;
    }
}
