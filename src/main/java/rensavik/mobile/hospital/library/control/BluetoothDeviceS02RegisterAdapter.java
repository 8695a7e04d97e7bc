/*
 * Feeds a ListView a single fixed row describing the blood pressure monitor that can be
 * registered, built in the constructor from the name and manufacturer string resources. When the
 * ListView offers no recycled view, getView inflates the register layout, gives it the shared
 * JobManager font, and stores its three child views in a ViewHolder tag. A recycled view reuses
 * that holder instead. Either way the row's two texts are then set from the data at that position,
 * and the position is returned as the id.
 */
package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

public class BluetoothDeviceS02RegisterAdapter extends BaseAdapter
{
    /*****************************************************************
     * 변수 선언
     *****************************************************************/
    private final JobManager jobManager = JobManager.getInstance();
    private final Context context;
    /**
     * Final and only added to in the constructor, so getCount returns 1 for the adapter's whole
     * life.
     */
    private final ArrayList<BluetoothDeviceRegisterData> list;
    
    /*****************************************************************
     * 생성자
     *****************************************************************/
    public BluetoothDeviceS02RegisterAdapter(Context context)
    {
        // Adapter 변수 설정
        this.context = context;
        this.list = new ArrayList<>();
        
        // Both strings are read through the given Context when the adapter is built, so they
        // follow the resource configuration current at that moment.
        list.add(new BluetoothDeviceRegisterData(context.getString(R.string.caption_bluetooth_blood_pressure_device_name),
                                                 context.getString(R.string.caption_bluetooth_blood_pressure_device_manufacture)));
    }
    
    @Override
    public int getCount()
    {
        return list.size();
    }
    
    @Override
    public Object getItem(int i)
    {
        // Only index 0 is valid; any other index makes ArrayList.get throw
        // IndexOutOfBoundsException.
        return list.get(i);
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
        // 기기 데이터 가져오기
        final BluetoothDeviceRegisterData deviceData = list.get(i);
        
        // 새로운 View인 경우
        ViewHolder holder;
        if (view == null)
        {
            // View 생성
            Objects.requireNonNull(inflater);
            // With attachToRoot false the parent only supplies layout parameters, and the ListView
            // adds the returned row itself.
            view = inflater.inflate(R.layout.listview_item_bluetooth_blood_pressure_register, viewGroup, false);
            
            ViewGroup mainLayout = view.findViewById(R.id.listview_item_bluetooth_blood_pressure_register);
            jobManager.SetFont(mainLayout);
            
            // holder 설정
            holder = new ViewHolder();
            holder.deviceImage = view.findViewById(R.id.iv_bluetooth_blood_pressure_device);
            holder.deviceName = view.findViewById(R.id.tv_bluetooth_blood_pressure_device_name);
            holder.deviceManufacture = view.findViewById(R.id.tv_bluetooth_blood_pressure_device_manufacture);
            
            // 설정한 holder 입력
            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();
        
        // 데이터 적용
        holder.deviceName.setText(deviceData.getName());
        // Both texts are set on every call, so a recycled row is overwritten with this position's
        // values.
        holder.deviceManufacture.setText(deviceData.getManufacture());
        
        return view;
    }
    
    /** ViewHolder */
    private class ViewHolder
    {
        public ImageView deviceImage;
        public TextView deviceName;
        public TextView deviceManufacture;
    }
}
