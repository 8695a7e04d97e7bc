/*
 * Shows one test room's name with a waiting-count panel and caption; create() packs the room name,
 * id and count into the arguments Bundle, and onCreateView() reads the name and count back after
 * applying the JobManager font. Exactly one of seven panels is made visible: counts 0 to 5 each
 * have their own, and every other value uses the catch-all panel.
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
 * Test Room Todo Fragment Class
 *
 */
public class Menu03SmartCheckUpTodayTodoFragment extends Fragment {

    private final JobManager jobManager = JobManager.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(
                R.layout.fragment_today_testroom_todo,
                container,
                false);

        // 글꼴 설정
        jobManager.SetFont(v);
        // requireNonNull throws when the fragment was made without create() and has no arguments;
        // the unchecked getArguments() call below depends on this.
        String roomName = Objects.requireNonNull(getArguments()).getString("ROOMNAME");
        // getInt yields 0 when the key is absent, which would select the zero panel.
        int waitingcount = getArguments().getInt("WAITINGCOUNT");

        TextView tv_testroom_name = v.findViewById(R.id.tv_testroom_name);
        tv_testroom_name.setText(roomName);

        // Only the panel matching the count is switched on below; the rest keep the visibility set
        // in the layout resource. A count of 7, or a negative count, matches no branch and shows
        // the catch-all panel.
        RelativeLayout layout_waiting_count_zero = v.findViewById(R.id.layout_waiting_count_zero);
        RelativeLayout layout_waiting_count_one = v.findViewById(R.id.layout_waiting_count_one);
        RelativeLayout layout_waiting_count_two = v.findViewById(R.id.layout_waiting_count_two);
        RelativeLayout layout_waiting_count_three = v.findViewById(R.id.layout_waiting_count_three);
        RelativeLayout layout_waiting_count_four = v.findViewById(R.id.layout_waiting_count_four);
        RelativeLayout layout_waiting_count_five = v.findViewById(R.id.layout_waiting_count_five);
        RelativeLayout layout_waiting_count_else = v.findViewById(R.id.layout_waiting_count_else);

        // 대기 인원 화면을 보이게 한다.
        if( waitingcount == 0 )
            layout_waiting_count_zero.setVisibility(View.VISIBLE);
        else if( waitingcount == 1 )
            layout_waiting_count_one.setVisibility(View.VISIBLE);
        else if( waitingcount == 2 )
            layout_waiting_count_two.setVisibility(View.VISIBLE);
        else if( waitingcount == 3 )
            layout_waiting_count_three.setVisibility(View.VISIBLE);
        else if( waitingcount == 4 )
            layout_waiting_count_four.setVisibility(View.VISIBLE);
        else if( waitingcount == 5 )
            layout_waiting_count_five.setVisibility(View.VISIBLE);
        else
            layout_waiting_count_else.setVisibility(View.VISIBLE);

        // 대기 인원을 설정한다.
        String myturn = String.format(getString(R.string.caption_checkup_status_waiting_count), waitingcount);
        // The caption is formatted with the raw count, so a count of 7 still reads as 7 even
        // though the catch-all panel is shown.
        TextView tv_deadline = v.findViewById(R.id.tv_waitingcount);
        tv_deadline.setText(myturn);

        return v;
    }

    // 프레그먼트를 생성하는 메소드로 public access가 필요하다.
    public static Menu03SmartCheckUpTodayTodoFragment create(String roomName, String roomID, int waitingcount) {
        Menu03SmartCheckUpTodayTodoFragment fragment = new Menu03SmartCheckUpTodayTodoFragment();

        // 프래그먼트에 전달할 인수(Arguments) 생성.
        Bundle args = new Bundle();
        args.putString("ROOMNAME", roomName);
        args.putString("ROOMID", roomID);
        args.putInt("WAITINGCOUNT", waitingcount);

        // 인수를 프래그먼트에 전달
        fragment.setArguments(args);

        return fragment;
    }
}
