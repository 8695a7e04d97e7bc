/*
 * Fragment for one completed test room: create packs the checkup id, room name, room id and a
 * results flag into arguments, and onCreateView reads them back under the same keys. It shows the
 * room name, and when the flag is nonzero it reveals the results label and opens a result dialog
 * for that checkup and room on tap.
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
import rensavik.mobile.hospital.library.control.CheckupTestResultRoomDialog;

/**
 * @description : 검진진행 - 오늘 검진 완료한 검사실 프래그먼트 공용 객체
 */

public class Menu03SmartCheckUpTodayCompletedFragment extends Fragment {
    private final JobManager jobManager = JobManager.getInstance ();

    private String m_strHWCheckupId = "";
    private String m_strTestRoomName;
    private int m_nTestRoomId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup)inflater.inflate(R.layout.fragment_today_testroom_completed, container, false);

        jobManager.SetFont (viewGroup);

        // requireNonNull throws if the fragment was built without arguments; create always
        // supplies them.
        m_strHWCheckupId = Objects.requireNonNull (getArguments()).getString("HWCHECKUPID");
        m_strTestRoomName = getArguments().getString("ROOMNAME");
        m_nTestRoomId = getArguments().getInt("ROOMID");
        int nExistTestResult = getArguments().getInt("EXISTTRESULT");

        TextView txtTestRoom = viewGroup.findViewById(R.id.tv_testroom_name);
        txtTestRoom.setText(m_strTestRoomName);

        RelativeLayout layoutTestResults = viewGroup.findViewById(R.id.layout_testroom_test_results);
        TextView txtTestResults = viewGroup.findViewById(R.id.tv_testroom_test_results);

        // When the flag is 0, no click listener is attached, so tapping the results area does
        // nothing.
        if (nExistTestResult == 0){
            txtTestResults.setVisibility (View.GONE);
        }else{
            txtTestResults.setVisibility (View.VISIBLE);
            layoutTestResults.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckupTestResultRoomDialog checkupTestResultRoomDialog = new CheckupTestResultRoomDialog ();
                    Bundle args = new Bundle();
                    args.putString("HWCheckupId", m_strHWCheckupId);
                    args.putInt("roomId", m_nTestRoomId);
                    args.putString("roomName", m_strTestRoomName);
                    checkupTestResultRoomDialog.setArguments (args);
                    // Throws if the fragment is no longer attached to an activity at the moment of
                    // the click.
                    checkupTestResultRoomDialog.show (Objects.requireNonNull(getActivity()).getSupportFragmentManager (), "addons_fragment");
                }
            });
        }

        return viewGroup;
    }

    // 전달받은 값을 인자로 담은 새 프래그먼트 생성
    public static Menu03SmartCheckUpTodayCompletedFragment create(String strHWCheckupId, String strRoomName, String strRoomId, int nExistTestResult){
        Menu03SmartCheckUpTodayCompletedFragment vwMenu03SmartCheckUpTodayWaitTested = new Menu03SmartCheckUpTodayCompletedFragment ();

        Bundle args = new Bundle();
        args.putString("HWCHECKUPID", strHWCheckupId);
        args.putString("ROOMNAME", strRoomName);
        // Integer.valueOf throws NumberFormatException for a null or non-numeric room id; for
        // example, "12" is stored as the int 12.
        args.putInt("ROOMID", Integer.valueOf(strRoomId));
        args.putInt("EXISTTRESULT", nExistTestResult);
        vwMenu03SmartCheckUpTodayWaitTested.setArguments(args);

        return vwMenu03SmartCheckUpTodayWaitTested;
    }
}
