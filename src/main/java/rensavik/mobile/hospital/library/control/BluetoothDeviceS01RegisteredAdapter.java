/*
 * Backs a ListView with the glucose devices the caller passes in, drawing each one as a
 * name-and-manufacturer row in the registered layout. The list is kept by reference, so the caller
 * owns its contents. After changing it, the caller must call notifyDataSetChanged for the ListView
 * to see the new count and rows. getView inflates only when no recycled view is offered, sets the
 * shared font, and caches the child views in a ViewHolder tag. It then rewrites both texts.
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

public class BluetoothDeviceS01RegisteredAdapter extends BaseAdapter
{
    /*****************************************************************
     * 변수 선언
     *****************************************************************/
    private final JobManager jobManager = JobManager.getInstance();
    private final Context context;
    private ArrayList<BluetoothDeviceRegisterData> list;

    /*****************************************************************
     * 생성자
     *****************************************************************/
    public BluetoothDeviceS01RegisteredAdapter(Context context, ArrayList<BluetoothDeviceRegisterData> list)
    {
        // Adapter 변수 설정
        this.context = context;
        this.list = new ArrayList<>();
        // The caller's list is stored as is; it must be non-null, since getCount calls size on it.
        this.list = list;
    }
    
    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int i)
    {
        // Index i must be below the list's current size, otherwise ArrayList.get throws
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
            view = inflater.inflate(R.layout.listview_item_bluetooth_glucose_registered, viewGroup, false);
            
            ViewGroup mainLayout = view.findViewById(R.id.listview_item_bluetooth_glucose_registered);
            // The font is applied once per inflated row; reused rows keep the font they got here.
            jobManager.SetFont(mainLayout);
            
            // holder 설정
            holder = new ViewHolder();
            holder.deviceImage = view.findViewById(R.id.iv_bluetooth_glucose_device);
            holder.deviceName = view.findViewById(R.id.tv_bluetooth_glucose_device_name);
            holder.deviceManufacture = view.findViewById(R.id.tv_bluetooth_glucose_device_manufacture);
    
            // 설정한 holder 입력
            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();

        // 데이터 적용
        holder.deviceName.setText(deviceData.getName());
        // Both texts are rewritten on every call, so a recycled row shows only the current device.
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
