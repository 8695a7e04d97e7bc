package rensavik.mobile.hospital.library.control;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

/**
 * Package-private adapter that shows the name and address of each Bluetooth device found by a
 * scan.
 */
class BluetoothDeviceSearchAdapter extends BaseAdapter {
    /*****************************************************************
     * 변수 선언
     *****************************************************************/
    private final JobManager jobManager = JobManager.getInstance();
    private final Context context;
    private final ArrayList<BluetoothDevice> devices;

    /*****************************************************************
     * 생성자
     *****************************************************************/
    /**
     * 생성자
     * @param context 부모 Context
     */
    public BluetoothDeviceSearchAdapter(Context context, ArrayList<BluetoothDevice> devices) {
        // Adapter 변수 설정
        this.context = context;
        // Held by reference, not copied: the dialog appends to this same list and then calls
        // notifyDataSetChanged. A copy here would hide every device added later.
        this.devices = devices;
    }

    /**
     * 해당 위치의 기기를 반환해준다.
     * @param index 해당 위치
     * @return 기기
     */
    public BluetoothDevice getDevice(int index) {
        // Same lookup as getItem, but typed, so the click handler gets a BluetoothDevice without
        // casting. An index outside the list throws.
        return devices.get(index);
    }

    /**
     * 기기 개수
     * @return 개수
     */
    @Override
    public int getCount() {
        return devices.size();
    }

    /**
     * 해당 위치의 기기를 반환해준다.
     * @param position 해당 위치
     * @return 기기
     */
    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    /**
     * ListView의 해당 Item을 반환해준다.
     * @param i 해당 위치
     * @param view ListView내의 View
     * @param viewGroup ListView자체
     * @return ListView의 해당 Item
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflater 설정
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 기기 정보 가져오기
        BluetoothDevice deviceData = devices.get(i);
        // 새로운 View인 경우
        ViewHolder holder;
        // Only new views are inflated, given the font and tagged with a ViewHolder; recycled views
        // reuse the holder from their tag.
        if (view == null) {
            // View 생성
            Objects.requireNonNull(inflater);
            view = inflater.inflate(R.layout.listview_item_bluetooth_device_select, viewGroup, false);
            
            ViewGroup mainLayout = view.findViewById(R.id.listView_item_bluetooth_device_select);
            jobManager.SetFont(mainLayout);
            
            // holder 설정
            holder = new ViewHolder();
            holder.deviceName = view.findViewById(R.id.tv_bluetooth_device_name);
            holder.deviceAddress = view.findViewById(R.id.tv_bluetooth_device_address);
            // 설정한 holder 입력
            view.setTag(holder);
        }
        else {
            // 기존 View인 경우 holder 설정
            holder = (ViewHolder) view.getTag();
        }
        
        // 기기 정보로 화면 변환
        holder.deviceName.setText(deviceData.getName());
        // The address is always set. The name line above may receive null for a device with no
        // name, and TextView then shows it as empty.
        holder.deviceAddress.setText(deviceData.getAddress());
        
        return view;
    }
    
    /**
     * 해당 위치 반환
     * @param i 해당 위치
     * @return 해당 위치
     */
    @Override
    public long getItemId(int i) {
        // The position is the row id. Rows are only appended, so a row's id stays the same while
        // the dialog is open.
        return i;
    }

    /*****************************************************************
     * ViewHolder 클래스
     *****************************************************************/
    /**
     * ViewHolder 클래스
     */
    private class ViewHolder {
        /*****************************************************************
         * 변수 선언
         *****************************************************************/
        public TextView deviceName;
        public TextView deviceAddress;
    }
}
