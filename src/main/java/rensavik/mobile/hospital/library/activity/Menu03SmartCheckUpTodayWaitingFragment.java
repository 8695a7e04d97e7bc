/*
 * Shows a test room's name with the user's place in its queue; create() stores the room name and
 * turn number in the arguments Bundle and onCreateView() reads them back after applying the
 * JobManager font. One of six panels is made visible: turns 1 to 5 each have their own, and any
 * other value uses the catch-all panel.
 */
package rensavik.mobile.hospital.library.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

/**
 * Test Room Waiting Fragment Class
 *
 */
public class Menu03SmartCheckUpTodayWaitingFragment extends Fragment {

    private final JobManager jobManager = JobManager.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(
                R.layout.fragment_today_testroom_waiting,
                container,
                false);

        // 글꼴 설정
        jobManager.SetFont(v);
        // Throws a NullPointerException when no arguments were set, as happens if the fragment is
        // built without create(); the following getArguments() call is unchecked and relies on it.
        String roomName = Objects.requireNonNull(getArguments()).getString("ROOMNAME");
        // A missing MYTURN key reads as 0.
        int myTurn = getArguments().getInt("MYTURN");

        TextView tv_testroom_name = v.findViewById(R.id.tv_testroom_name);
        tv_testroom_name.setText(roomName);

        // There is no zero panel here, so a turn of 0, including the missing-key default, falls to
        // the catch-all panel along with 6 and above; the other panels keep their layout
        // visibility.
        RelativeLayout layout_waiting_count_one = v.findViewById(R.id.layout_waiting_count_one);
        RelativeLayout layout_waiting_count_two = v.findViewById(R.id.layout_waiting_count_two);
        RelativeLayout layout_waiting_count_three = v.findViewById(R.id.layout_waiting_count_three);
        RelativeLayout layout_waiting_count_four = v.findViewById(R.id.layout_waiting_count_four);
        RelativeLayout layout_waiting_count_five = v.findViewById(R.id.layout_waiting_count_five);
        RelativeLayout layout_waiting_count_else = v.findViewById(R.id.layout_waiting_count_else);

        // 내 차례 화면을 보이게 한다.
        if( myTurn == 1 )
            layout_waiting_count_one.setVisibility(View.VISIBLE);
        else if( myTurn == 2 )
            layout_waiting_count_two.setVisibility(View.VISIBLE);
        else if( myTurn == 3 )
            layout_waiting_count_three.setVisibility(View.VISIBLE);
        else if( myTurn == 4 )
            layout_waiting_count_four.setVisibility(View.VISIBLE);
        else if( myTurn == 5 )
            layout_waiting_count_five.setVisibility(View.VISIBLE);
        else
            layout_waiting_count_else.setVisibility(View.VISIBLE);

        // 내 차례를 설정한다.
        String myturn = String.format(getString(R.string.caption_checkup_status_my_turn), myTurn);
        // For example a turn of 3 shows the third panel and a caption built from 3.
        TextView tv_deadline = v.findViewById(R.id.tv_myturn);
        tv_deadline.setText(myturn);

        return v;
    }

    // 프레그먼트를 생성하는 메소드로 public access가 필요하다.
    public static Menu03SmartCheckUpTodayWaitingFragment create(String roomName, int myTurn) {
        Menu03SmartCheckUpTodayWaitingFragment fragment = new Menu03SmartCheckUpTodayWaitingFragment();

        // 프래그먼트에 전달할 인수(Arguments) 생성.
        Bundle args = new Bundle();
        args.putString("ROOMNAME", roomName);
        args.putInt("MYTURN", myTurn);

        // 인수를 프래그먼트에 전달
        fragment.setArguments(args);

        return fragment;
    }
}
