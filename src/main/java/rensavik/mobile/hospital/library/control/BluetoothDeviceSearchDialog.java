package rensavik.mobile.hospital.library.control;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

/**
 * Dialog that lists Bluetooth devices as a scan finds them. The caller feeds devices in through
 * addDevice and receives the chosen one through BluetoothDeviceDialogListener.
 */
public class BluetoothDeviceSearchDialog extends Dialog
{
    /*****************************************************************
     * 변수 선언
     *****************************************************************/
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Supplied by the caller and attached to the cancel button in onCreate; this dialog itself
     * decides nothing about closing.
     */
    private final View.OnClickListener closeButtonListener;
    private BluetoothDeviceDialogListener selectedListener;
    private ListView m_listViewDevice;
    private TextView m_tvDeviceNone;
    private BluetoothDeviceSearchAdapter mBluetoothDeviceSearchAdapter;
    /**
     * onCreate replaces this list and builds the adapter on it. addDevice therefore only works
     * after onCreate, since before that the views and adapter are null. addDevice skips a device
     * already in the list.
     */
    private ArrayList<BluetoothDevice> mListBluetoothDevice;
    
    
    /*****************************************************************
     * 생성자
     *****************************************************************/
    /**
     * 생성자
     * @param context 부모 Context
     * @param themeResId 테마 설정
     * @param listener 닫기 버튼 설정
     */
    public BluetoothDeviceSearchDialog(Context context, int themeResId, View.OnClickListener listener)
    {
        // 부모 클래스 생성자 호출
        super(context, themeResId);
        
        // 닫기버튼 리스너 설정
        closeButtonListener = listener;
        // ArrayList 설정
        mListBluetoothDevice = new ArrayList<>();
    }
    
    /*****************************************************************
     * public 메소드
     *****************************************************************/
    /**
     * 선택 버튼 리스너 설정
     * @param listener 리스너
     */
    public void setSelectedClickListener(BluetoothDeviceDialogListener listener)
    {
        // Must be set before the user taps a row, because the row click handler calls it without a
        // null check.
        selectedListener = listener;
    }
    
    /**
     * ListView에 검색된 기기 노출
     * @param devices 검색된 기기
     */
    public void addDevice(BluetoothDevice devices)
    {
        // 아직 추가되지 않은 기기인 경우
        if (!mListBluetoothDevice.contains(devices))
        {
            // 선택안됨 변수 안보이게 하기
            m_tvDeviceNone.setVisibility(View.GONE);
            // Bluetooth 기기 List 보이게 하기
            m_listViewDevice.setVisibility(View.VISIBLE);
            // 선택할 수 있는 Bluetooth 기기 추가 및 갱신
            mListBluetoothDevice.add(devices);
            // View에 데이터 반영
            mBluetoothDeviceSearchAdapter.notifyDataSetChanged();
        }
    }
    
    /*****************************************************************
     * protected 메소드
     *****************************************************************/
    /**
     * 생성 시 호출
     * @param savedInstanceState 데이터
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // 부모 함수 호출 및 데이터 전송
        super.onCreate(savedInstanceState);
        
        // A fresh LayoutParams replaces the window's attributes as a whole, dimming the screen
        // behind the dialog to 30%.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.3f;
        // getWindow is null when the dialog has no window, and requireNonNull then throws instead
        // of failing later.
        Objects.requireNonNull(getWindow()).setAttributes(layoutParams);
        
        // Layout 설정
        setContentView(R.layout.dialog_bluetooth_device_select);
        
        // The app font is applied to the whole dialog layout before any rows exist; rows get it in
        // the adapter.
        ViewGroup mainLayout = findViewById(R.id.dialog_bluetooth_device_select);
        jobManager.SetFont(mainLayout);
        
        // 변수 설정
        m_listViewDevice = findViewById(R.id.listView_bluetooth_device);
        m_tvDeviceNone = findViewById(R.id.tv_bluetooth_device_none);
        // Despite the variable name, this is the cancel button, wired to the caller's close
        // listener.
        Button btnSelect = findViewById(R.id.btn_cancel);
        
        // ArrayList 설정
        mListBluetoothDevice = new ArrayList<>();
        // Adapter 설정
        mBluetoothDeviceSearchAdapter = new BluetoothDeviceSearchAdapter(getContext(), mListBluetoothDevice);
        // ListView에 Adapter 할당
        m_listViewDevice.setAdapter(mBluetoothDeviceSearchAdapter);
        
        // 버튼 Listener 설정
        // 닫기 버튼
        btnSelect.setOnClickListener(closeButtonListener);
        
        // ListView의 Item 클릭 리스너 설정
        m_listViewDevice.setOnItemClickListener((adapterView, view, i, l) -> selectedListener.onDeviceClicked(mBluetoothDeviceSearchAdapter.getDevice(i)));
    }
    
    /*****************************************************************
     * Interface
     *****************************************************************/
    /** 기기 선택 리스너 */
    public interface BluetoothDeviceDialogListener {
        /**
         * 기기가 선택되었을 경우
         * @param device 선택된 기기 정보
         */
        void onDeviceClicked(BluetoothDevice device);
    }
}
