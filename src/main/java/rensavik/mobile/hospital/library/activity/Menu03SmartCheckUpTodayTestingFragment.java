/*
 * Shows one test room's name and status text, both handed in through the arguments Bundle that
 * create() fills and onCreateView() reads back, with the JobManager font applied to the inflated
 * view before the texts are set.
 */
package rensavik.mobile.hospital.library.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

/**
 * Menu03SmartCheckUpTodayTesting View Fragment
 *
 */
public class Menu03SmartCheckUpTodayTestingFragment extends Fragment {

    private final JobManager jobManager = JobManager.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(
                R.layout.fragment_today_testroom_testing,
                container,
                false);

        // 글꼴 설정
        jobManager.SetFont(v);
        // requireNonNull throws a NullPointerException when the fragment has no arguments, for
        // example when built directly instead of through create(); the unchecked getArguments()
        // call below relies on this.
        String roomName = Objects.requireNonNull(getArguments()).getString("ROOMNAME");
        String itemStatus = getArguments().getString("ITEMSTATUS");

        TextView tv_testroom_name = v.findViewById(R.id.tv_testroom_name);
        tv_testroom_name.setText(roomName);

        TextView tv_room_name = v.findViewById(R.id.tv_room_status);
        tv_room_name.setText(itemStatus);

        return v;
    }

    // 프레그먼트를 생성하는 메소드로 public access가 필요하다.
    public static Menu03SmartCheckUpTodayTestingFragment create(String roomName, String roomID, String itemStatus) {
        // Arguments go through setArguments rather than a constructor because Android recreates
        // fragments with the empty constructor and restores only the saved arguments Bundle.
        Menu03SmartCheckUpTodayTestingFragment fragment = new Menu03SmartCheckUpTodayTestingFragment();

        // 프래그먼트에 전달할 인수(Arguments) 생성.
        Bundle args = new Bundle();
        args.putString("ROOMNAME", roomName);
        args.putString("ROOMID", roomID);
        args.putString("ITEMSTATUS", itemStatus);

        // 인수를 프래그먼트에 전달
        fragment.setArguments(args);

        return fragment;
    }


}
