package rensavik.mobile.hospital.library.control;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;

/**
 * Read-only list of test result rows. Rows cannot be selected. Tapping a test name opens a dialog
 * built from the hospital database, and its button asks the server for more detail.
 */
public class TestResultDetailListViewAdapter extends BaseAdapter {
    //region Field(s)
    private final JobManager jobManager = JobManager.getInstance();                             //JobManager 객체 선언
    /**
     * Initialised as a field so that it exists before the constructor body asks it for the active
     * hospital database name that dbManager opens.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private final Activity activity;                                                            //Activity 객체 선언
    private final ArrayList<TestResultDetailListItemData> list;                                 //목록을 갖고 있을 ArrayList 선언
    private DBManager dbManager;                                                                //DBManager 객체 선언
    private String mEDICode;
    private static final String SERVICE_NAME = "api/test-contents/%s";
    //endregion

    //region 생성자
    //리스트 뷰 어댑터 생성자
    public TestResultDetailListViewAdapter(Activity ArgActivity, ArrayList<TestResultDetailListItemData> ArgData) {
        this.activity = ArgActivity;                                                            //현재 페이지의 엑티비티 받아오기
        // The caller's list is kept itself, not copied. Changes to it show only after
        // notifyDataSetChanged.
        this.list = ArgData;                                                                    //상세 항목 출력을 위한 데이터 받기

        //DBManager 초기화 및 오픈
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
    }
    //endregion

    //region getCount()
    //해당 항목의 개수를 반환하는 함수
    @Override
    public int getCount() {
        return list.size();
    }
    //endregion

    //region getItem(int Position)
    //해당 항목의 오브젝트를 반환하는 함수
    @Override
    public Object getItem(int Position) {
        return list.get(Position);
    }
    //endregion

    //region getItemId(int Position)
    //해당 항목의 ID를 반환하는 함수
    @Override
    public long getItemId(int Position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
    //endregion

    //region getView(final int Position, View ArgConvertView, ViewGroup ArgParent)
    //해당 위치의 항목에 대한 뷰를 반환하는 함수
    @Override
    public View getView(final int Position, View ArgConvertView, ViewGroup ArgParent) {
        LayoutInflater inflater = activity.getLayoutInflater();                                 //LayoutInflater 객체 변수 초기화
        ViewHolder holder;                                                                      //ViewHolder 객체 변수 선언

        //만일 View가 없을 경우 - View 생성 및 초기화, 객체 화면에 부착
        if (ArgConvertView == null) {
            // Not attached to the parent, because the ListView attaches rows itself. Passing the
            // parent still gives the row its layout params.
            ArgConvertView = inflater.inflate(R.layout.listview_item_testresult_detail, ArgParent, false);

            //뷰의 폰트 설정
            ViewGroup itemLayout = ArgConvertView.findViewById(R.id.listview_item_testresult_detail);
            // Fonts are applied only when a view is inflated; recycled views keep them.
            jobManager.SetFont(itemLayout);

            holder = new ViewHolder();                                                          //ViewHolder 생성

            //각종 객체 연결
            holder.m_tvTestname = ArgConvertView.findViewById(R.id.tv_item_testname);
            holder.m_tvUnit = ArgConvertView.findViewById(R.id.tv_item_unit);
            holder.m_tvResultData = ArgConvertView.findViewById(R.id.tv_item_result);
            holder.m_tvDecision = ArgConvertView.findViewById(R.id.tv_item_decision);
            holder.m_tvReference = ArgConvertView.findViewById(R.id.tv_item_reference);
            holder.m_tvFindings = ArgConvertView.findViewById(R.id.tv_item_findings);
            holder.m_tvTestnameF = ArgConvertView.findViewById(R.id.tv_item_testname_findings);
            holder.m_layoutCommon = ArgConvertView.findViewById(R.id.layout_common);
            holder.m_layoutFindings = ArgConvertView.findViewById(R.id.layout_findings);

            //ViewHolder와 View가 묶임
            ArgConvertView.setTag(holder);
        }
        //View가 존재할 경우
        else {
            // A reused view always carries the holder stored when it was inflated.
            holder = (ViewHolder) ArgConvertView.getTag();                                      //ViewHolder를 View의 Tag로 초기화
        }

        //받아온 데이터 적용
        TestResultDetailListItemData data = list.get(Position);                                 //Position에 해당하는 데이터 받기

        // The colouring below calls equals on this value, so it must not be null. An unmatched or
        // empty decision falls to the gray branch.
        final String strDecision = data.GetDecision();                                     //소견

        //결과값이 길어 검사명과 결과값만 전용으로 사용하는 레이아웃에서 출력하는 조건
        if (data.GetResultData().length() > 34) {
            // Both visibilities are set on every bind, because a recycled view may still show the
            // other layout.
            holder.m_layoutCommon.setVisibility(View.GONE);
            holder.m_layoutFindings.setVisibility(View.VISIBLE);

            // The findings name view has no click listener, so rows in this layout open no
            // information dialog.
            holder.m_tvTestnameF.setText(data.GetTestName());                               //검사명
            holder.m_tvFindings.setText(data.GetResultData());                              //결과값
        } else {
            holder.m_layoutCommon.setVisibility(View.VISIBLE);
            holder.m_layoutFindings.setVisibility(View.GONE);

            holder.m_tvTestname.setText(data.GetTestName());                                //검사명
            holder.m_tvUnit.setText(data.GetUnit());                                        //단위
            holder.m_tvResultData.setText(data.GetResultData());                            //결과값
            holder.m_tvDecision.setText(strDecision);                                       //소견
            holder.m_tvReference.setText(data.GetReference());                              //참고치
        }

        //소견에 따른 컬러 적용
        if (strDecision.equals(ApplicationContextProvider.getAppContext().getString(R.string.caption_test_result_decision_high))) {     //하이
            // Matching is by text against string resources, so decision values must equal the
            // resource text for the app's current language.
            holder.m_tvTestname.setTextColor(ContextCompat.getColor(activity, R.color.red_main));
            holder.m_tvUnit.setTextColor(ContextCompat.getColor(activity, R.color.red_main));
            holder.m_tvResultData.setTextColor(ContextCompat.getColor(activity, R.color.red_main));
            holder.m_tvDecision.setTextColor(ContextCompat.getColor(activity, R.color.red_main));
            holder.m_tvReference.setTextColor(ContextCompat.getColor(activity, R.color.red_main));
        } else if (strDecision.equals(ApplicationContextProvider.getAppContext().getString(R.string.caption_test_result_decision_low))) {       //로우
            holder.m_tvTestname.setTextColor(ContextCompat.getColor(activity, R.color.blue_main));
            holder.m_tvUnit.setTextColor(ContextCompat.getColor(activity, R.color.blue_main));
            holder.m_tvResultData.setTextColor(ContextCompat.getColor(activity, R.color.blue_main));
            holder.m_tvDecision.setTextColor(ContextCompat.getColor(activity, R.color.blue_main));
            holder.m_tvReference.setTextColor(ContextCompat.getColor(activity, R.color.blue_main));
        } else if (strDecision.equals(ApplicationContextProvider.getAppContext().getString(R.string.caption_test_result_decision_asterisk))) {       //경계값
            holder.m_tvTestname.setTextColor(ContextCompat.getColor(activity, R.color.violet_main));
            holder.m_tvUnit.setTextColor(ContextCompat.getColor(activity, R.color.violet_main));
            holder.m_tvResultData.setTextColor(ContextCompat.getColor(activity, R.color.violet_main));
            holder.m_tvDecision.setTextColor(ContextCompat.getColor(activity, R.color.violet_main));
            holder.m_tvReference.setTextColor(ContextCompat.getColor(activity, R.color.violet_main));
        }
        else {
            // The default resets all five colours. Without it a recycled row would keep red, blue
            // or violet from an earlier row. Colours go to the common-layout views even when that
            // layout is hidden.
            holder.m_tvTestname.setTextColor(ContextCompat.getColor(activity,R.color.gray_main_text));
            holder.m_tvUnit.setTextColor(ContextCompat.getColor(activity,R.color.gray_main_text));
            holder.m_tvResultData.setTextColor(ContextCompat.getColor(activity,R.color.gray_main_text));
            holder.m_tvDecision.setTextColor(ContextCompat.getColor(activity,R.color.gray_main_text));
            holder.m_tvReference.setTextColor(ContextCompat.getColor(activity,R.color.gray_main_text));
        }

        //검사명 텍스트뷰 클릭리스너
        holder.m_tvTestname.setOnClickListener(v -> {
            //EDICode가 있을 경우
            if (data.GetEDICode() != null && !data.GetEDICode().equals("")) {
                // The listener is replaced on every bind and captures this row's data, so a
                // recycled view never acts on an earlier row. Lookup order is the main query, then
                // getTestInformationFromEDICode02, then a toast. Only the first row of the cursor
                // that matched is shown.
                Cursor cursor = dbManager.getTestInformationFromEDICode(data.GetEDICode());
                // Must run before any getString below. On an empty cursor it returns false, and
                // getCount() keeps the read from happening.
                cursor.moveToFirst();

                //검사 정보가 있는 경우
                if (cursor.getCount() > 0) {
                    final Dialog dialog = new Dialog(activity);                                     //검사 정보를 보여줄 Dialog 초기화
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);                           //타이틀 바 사용 안함
                    dialog.setContentView(R.layout.dialog_library_test_information);        //검사 정보 레이아웃 설정
                    dialog.setCanceledOnTouchOutside(true);                                         //바깥 영역 터치시 닫기

                    //폰트 설정
                    ViewGroup testInfoLayout = dialog.findViewById(R.id.dialog_library_test_information);
                    jobManager.SetFont(testInfoLayout);

                    TextView m_tvTestName = dialog.findViewById(R.id.tv_test_name);              //검사명
                    TextView m_tvCheckPurpose = dialog.findViewById(R.id.tv_test_purpose);       //검사 목적

                    // Stored text is decoded twice, here and again at setText, so entities that
                    // survive one pass still decode: "&amp;lt;b&amp;gt;" becomes "&lt;b&gt;" and
                    // then "<b>". The fallback, sibling and server dialogs do the same.
                    String testName = Html.fromHtml(cursor.getString(cursor.getColumnIndex("TestName"))).toString(); //검사명
                    String testPurpose = Html.fromHtml(cursor.getString(cursor.getColumnIndex("TestPurpose"))).toString();   //검사 목적

                    //각종 객체에 검사 정보 텍스트를 넣기
                    m_tvTestName.setText(Html.fromHtml(testName).toString());
                    m_tvCheckPurpose.setText(Html.fromHtml(testPurpose).toString());
                    // This is a field, not a local. The more-information listener reads it when
                    // the button is tapped, so it sends the code of whichever dialog was built
                    // last.
                    mEDICode = cursor.getString(cursor.getColumnIndex("EDICode"));

                    //닫기 클릭 리스너
                    View.OnClickListener btnCloseListener = closeView -> dialog.dismiss();

                    View m_btnClose = dialog.findViewById(R.id.v_btn_close);                           //닫기 버튼

                    m_btnClose.setOnClickListener(btnCloseListener);                                //닫기 버튼에 클릭 리스너 등록

                    Button m_btnMoreTestInformation = dialog.findViewById(R.id.btn_more_information);  // 상세정보보기 버튼

                    //상세 정보보기 클릭 리스너
                    View.OnClickListener btnMoreInformationListener = moreView -> {
                        // The request runs asynchronously and is not tied to this dialog, so
                        // dismissing it does not affect the request. The result opens its own
                        // dialog through WCFCallback.
                        SendCodeToServer(SERVICE_NAME, mEDICode);
                        dialog.dismiss();
                    };

                    m_btnMoreTestInformation.setOnClickListener(btnMoreInformationListener);                                //상세정보보기 버튼에 클릭 리스너 등록

                    dialog.show();                                                                  //검사 정보 Dialog Show. 보여주기
                }
                //검사 정보가 없을 경우
                else {
                    // Closed before the variable is reassigned to the fallback query, because the
                    // first cursor cannot be reached afterwards.
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }

                    cursor = dbManager.getTestInformationFromEDICode02(data.GetEDICode());
                    cursor.moveToFirst();

                    //EDICODE DB가 있을 경우
                    if (cursor.getCount() > 0) {
                        final Dialog dialog = new Dialog(activity);                                     //검사 정보를 보여줄 Dialog 초기화
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);                           //타이틀 바 사용 안함
                        dialog.setContentView(R.layout.dialog_library_test_information);        //검사 정보 레이아웃 설정
                        dialog.setCanceledOnTouchOutside(true);                                         //바깥 영역 터치시 닫기

                        //폰트 설정
                        ViewGroup testInfoLayout = dialog.findViewById(R.id.dialog_library_test_information);
                        jobManager.SetFont(testInfoLayout);

                        TextView m_tvTestName = dialog.findViewById(R.id.tv_test_name);              //검사명
                        TextView m_tvCheckPurpose = dialog.findViewById(R.id.tv_test_purpose);       //검사 목적

                        String testName = Html.fromHtml(cursor.getString(cursor.getColumnIndex("TestName"))).toString(); //검사명
                        String testPurpose = Html.fromHtml(cursor.getString(cursor.getColumnIndex("TestPurpose"))).toString();   //검사 목적

                        //각종 객체에 검사 정보 텍스트를 넣기
                        m_tvTestName.setText(Html.fromHtml(testName).toString());
                        m_tvCheckPurpose.setText(Html.fromHtml(testPurpose).toString());
                        mEDICode = cursor.getString(cursor.getColumnIndex("EDICode"));

                        //닫기 클릭 리스너
                        View.OnClickListener btnCloseListener = closeView -> dialog.dismiss();

                        View m_btnClose = dialog.findViewById(R.id.v_btn_close);                           //닫기 버튼

                        m_btnClose.setOnClickListener(btnCloseListener);                                //닫기 버튼에 클릭 리스너 등록

                        Button m_btnMoreTestInformation = dialog.findViewById(R.id.btn_more_information);  // 상세정보보기 버튼

                        //상세 정보보기 클릭 리스너
                        View.OnClickListener btnMoreInformationListener = moreView -> {
                            SendCodeToServer(SERVICE_NAME, mEDICode);
                            dialog.dismiss();
                        };

                        m_btnMoreTestInformation.setOnClickListener(btnMoreInformationListener);                                //상세정보보기 버튼에 클릭 리스너 등록

                        dialog.show();                                                                  //검사 정보 Dialog Show. 보여주기
                    }
                    //EDIODE DB에 없을 경우 -> 선택한 검사 정보가 없습니다.
                    else {
                        Toast.makeText(activity, activity.getString(R.string.toast_test_result_not_exist_selected_test), Toast.LENGTH_SHORT).show();
                    }

                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }

                // Either branch can arrive here with the cursor already closed, so it is closed
                // only while still open.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            //EDICode가 없을 경우 - 리스트 항목 아래의 항목 EDICode를 뽑아 Select 진행
            else {
                // A row without its own EDICode borrows one from other items with the same
                // reception and library code. The first code that has test information wins.
                Cursor newCursor = dbManager.getEDICodeFromReceptionHId(data.GetReceptionHId(), data.GetLibraryCode());
                newCursor.moveToFirst();
                boolean isFind = false;

                // Stops at the first match or past the last row. Rows whose EDICode is null or
                // empty are skipped. An empty result leaves isAfterLast true, so the loop never
                // runs and the toast below is shown.
                while (!newCursor.isAfterLast() && !isFind) {
                    if (newCursor.getString(newCursor.getColumnIndex("EDICode")) != null && !newCursor.getString(newCursor.getColumnIndex("EDICode")).equals("")) {
                        Cursor cursor = dbManager.getTestInformationFromEDICode(newCursor.getString(newCursor.getColumnIndex("EDICode")));
                        cursor.moveToFirst();

                        //검사 정보가 있는 경우
                        if (cursor.getCount() > 0) {
                            final Dialog dialog = new Dialog(activity);                                     //검사 정보를 보여줄 Dialog 초기화
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);                           //타이틀 바 사용 안함
                            dialog.setContentView(R.layout.dialog_library_test_information);        //검사 정보 레이아웃 설정
                            dialog.setCanceledOnTouchOutside(true);                                         //바깥 영역 터치시 닫기

                            //폰트 설정
                            ViewGroup testInfoLayout = dialog.findViewById(R.id.dialog_library_test_information);
                            jobManager.SetFont(testInfoLayout);

                            TextView m_tvTestName = dialog.findViewById(R.id.tv_test_name);              //검사명
                            TextView m_tvCheckPurpose = dialog.findViewById(R.id.tv_test_purpose);       //검사 목적

                            String testName = Html.fromHtml(cursor.getString(cursor.getColumnIndex("TestName"))).toString(); //검사명
                            String testPurpose = Html.fromHtml(cursor.getString(cursor.getColumnIndex("TestPurpose"))).toString();   //검사 목적

                            //각종 객체에 검사 정보 텍스트를 넣기
                            m_tvTestName.setText(Html.fromHtml(testName).toString());
                            m_tvCheckPurpose.setText(Html.fromHtml(testPurpose).toString());

                            mEDICode = cursor.getString(cursor.getColumnIndex("EDICode"));

                            //닫기 클릭 리스너
                            View.OnClickListener btnCloseListener = closeView -> dialog.dismiss();

                            View m_btnClose = dialog.findViewById(R.id.v_btn_close);                           //닫기 버튼

                            m_btnClose.setOnClickListener(btnCloseListener);                                //닫기 버튼에 클릭 리스너 등록

                            Button m_btnMoreTestInformation = dialog.findViewById(R.id.btn_more_information);  // 상세정보보기 버튼

                            //상세 정보보기 클릭 리스너
                            View.OnClickListener btnMoreInformationListener = moreView -> {
                                SendCodeToServer(SERVICE_NAME, mEDICode);
                                dialog.dismiss();
                            };

                            m_btnMoreTestInformation.setOnClickListener(btnMoreInformationListener);                                //상세정보보기 버튼에 클릭 리스너 등록

                            dialog.show();

                            // The cursor is not advanced on a match; isFind alone ends the loop.
                            isFind = true;
                            cursor.close();
                        } else {
                            // Each unmatched lookup is closed before the next code is tried.
                            cursor.close();
                            newCursor.moveToNext();
                        }
                    } else {
                        newCursor.moveToNext();
                    }
                }

                //선택한 검사 정보가 없음을 출력
                if (!isFind) {
                    Toast.makeText(activity, activity.getString(R.string.toast_test_result_not_exist_selected_test), Toast.LENGTH_SHORT).show();
                }

                if (!newCursor.isClosed()) {
                    newCursor.close();
                }
            }
        });

        return ArgConvertView;                                                        //최종적으로 정해진 View를 반환
    }
    //endregion

    //region isEnabled(int Position)
    @Override
    public boolean isEnabled(int Position) {
        // Turns off the list's own row clicks and selection. Taps reach only the test-name view's
        // listener.
        return false;
    }
    //endregion

    private class ViewHolder {
        TextView m_tvTestname;              //검사명
        TextView m_tvUnit;                  //단위
        TextView m_tvResultData;            //결과값
        TextView m_tvDecision;              //소견
        TextView m_tvReference;             //참고치
        TextView m_tvFindings;              //소견 결과값
        TextView m_tvTestnameF;             //소견 검사명
        LinearLayout m_layoutCommon;         //공통 레이아웃
        LinearLayout m_layoutFindings;       //소견 레이아웃
    }

    //WCF 전송 데이터 Response 값 받을 콜백 클래스.
    protected class WCFCallback implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String Result) {
            try {
                // The response arrives as an escaped JSON string. Quotes around brackets are
                // dropped so arrays parse as arrays. Escaped "\n" pairs are removed before every
                // other backslash, so A\nB becomes AB rather than AnB, and \"testName\" becomes
                // "testName".
                Result = Result.replace("\"[", "[");
                Result = Result.replace("\"]", "]");
                Result = Result.replace("\\n", "");
                Result = Result.replace("\\", "");
                JSONObject jsonObject = new JSONObject(Result);

                // All four keys are required. A missing key, a parse failure or a null Result
                // falls to the catch below, which only prints the trace, so no dialog appears and
                // the user sees nothing.
                String sTestName = jsonObject.getString("testName");
                String sTestPurpose = jsonObject.getString("testPurpose");
                String sTestSuspectedDisease = jsonObject.getString("testSuspectedDisease");
                String sTestOtherInformation = jsonObject.getString("testOtherInformation");

                final Dialog dialog = new Dialog(activity);                                     //검사 정보를 보여줄 Dialog 초기화
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);                           //타이틀 바 사용 안함
                dialog.setContentView(R.layout.dialog_library_test_detail_information);        //검사 정보 레이아웃 설정
                dialog.setCanceledOnTouchOutside(true);                                         //바깥 영역 터치시 닫기

                //폰트 설정
                ViewGroup testInfoLayout = dialog.findViewById(R.id.dialog_library_test_detail_information);
                jobManager.SetFont(testInfoLayout);

                TextView m_tvTestName = dialog.findViewById(R.id.tv_test_name);              //검사명
                TextView m_tvTestPurpose = dialog.findViewById(R.id.tv_test_purpose);
                TextView m_tvTestSuspectedDisease = dialog.findViewById(R.id.tv_test_suspected_disease);
                TextView m_tvTestOtherInformation = dialog.findViewById(R.id.tv_test_other_information);

                String testName = Html.fromHtml(sTestName).toString(); //검사명
                String testPurpose = Html.fromHtml(sTestPurpose).toString();
                String testSuspectedDisease = Html.fromHtml(sTestSuspectedDisease).toString();
                String testOtherInformation = Html.fromHtml(sTestOtherInformation).toString();

                m_tvTestName.setText(Html.fromHtml(testName).toString());
                m_tvTestPurpose.setText(Html.fromHtml(testPurpose).toString());
                m_tvTestSuspectedDisease.setText(Html.fromHtml(testSuspectedDisease).toString());
                m_tvTestOtherInformation.setText(Html.fromHtml(testOtherInformation).toString());

                //닫기 클릭 리스너
                View.OnClickListener btnCloseListener = closeView -> dialog.dismiss();

                View m_btnClose = dialog.findViewById(R.id.v_btn_close);                           //닫기 버튼

                m_btnClose.setOnClickListener(btnCloseListener);

                dialog.show();

            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void SendCodeToServer(String ServiceName, String EDICode){
        // ServiceName carries one %s for the code: "B1050" gives "api/test-contents/B1050", and a
        // null code gives "api/test-contents/null".
        String strService = String.format(ServiceName, EDICode);

        //request uri 생성
        final String reqUri = "https://ws.hospital-service.example/service/" + strService;

        //WCF 전송 데이터 Task
        WCFAsyncTask wcfTask = new WCFAsyncTask(new TestResultDetailListViewAdapter.WCFCallback());
        wcfTask.execute(reqUri, "<WCF_USERNAME>", "<WCF_PASSWORD>");
    }
}
