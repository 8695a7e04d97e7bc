/*
 * A two-tab fragment lists hospital reservations, and the "tabPosition" argument picks which tab
 * this instance builds. Tab 0 asks a web service for the hospital's connection details.
 * WCFCallback keeps them in m_dataHospitalInfo and requests the reservation information, and
 * WCFCallback2 stores each entry in the local database and lists it. For the main user's entries
 * dated today, WCFCallback4 also fetches the checkup status. Tab 1 fetches today's appointments,
 * which WCFCallback3 lists. In both tabs the account dialog swaps the user shown and repeats the
 * request for the chosen account, reusing the dbManager opened in onCreateView.
 */
package rensavik.mobile.hospital.library.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.GetLegacyAsyncTask;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;
import rensavik.mobile.hospital.library.control.AccountSelectData;
import rensavik.mobile.hospital.library.control.AccountSelectDialog;
import rensavik.mobile.hospital.library.control.ReserveCheckUpListItemData;
import rensavik.mobile.hospital.library.control.ReserveItemListItemData;
import rensavik.mobile.hospital.library.control.ReserveListViewAdapter;
import rensavik.mobile.hospital.library.control.ReserveSimpleListItemData;
import rensavik.mobile.hospital.library.control.ReserveSimpleListViewAdapter;

/**
 * One instance builds only one tab, so only the fields of that tab's group are bound; the other
 * group stays null.
 */
public class HospitalReserveFragment extends Fragment {
    /**
     * Its one placeholder takes the active hospital app code.
     */
    private static final String SERVICE_NAME_GET_CHECKUP_HOSPITAL_LIST = "api/hospitals/%s/checkup";
    /**
     * The four placeholders are hospital app code, user unique key, date as yyyy-MM-dd, and the
     * literal "0".
     */
    private static final String SERVICE_NAME_GET_RESERVE_SIMPLE = "api/appointment/hospitals/%s/users/%s/%s/%s";
    /**
     * The path is appended to the ws address taken from m_dataHospitalInfo, not to a fixed base.
     */
    private static final String SERVICE_NAME_GET_RESERVE_INFORMATION = "Get_ReserveInformation?uniqueKey=%s";
    /**
     * The placeholders are the main user's unique key and the checkup id, which is the second part
     * of an "HNo_HWCheckupId" flag.
     */
    private final String SERVICE_NAME_GET_CHECKUP_STATUS = "Get_CheckupStatus?uniqueKey=%s&HWCheckupId=%s";
    /**
     * It is opened in the constructor, so the active hospital DB name and app code can be read as
     * soon as onCreateView runs.
     */
    private final DBCommonManager dbCommonManager;
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * This stays null until WCFCallback parses at least one entry, and setReserveUserInfo does
     * nothing while it is null.
     */
    private ReserveCheckUpListItemData m_dataHospitalInfo;
    private RelativeLayout m_layoutReserveNone, m_layoutReserve, m_layoutReserveProgressBar;
    private RelativeLayout m_layoutReserveSimpleNone, m_layoutReserveSimple, m_layoutReserveSimpleProgressBar;
    private ListView m_lvHospitalReserve, m_lvHospitalReserveSimple;
    private DBManager dbManager;
    /**
     * Both lists are replaced wholesale by the callbacks on each successful response.
     */
    private ArrayList<ReserveItemListItemData> m_arrayReserveItem = new ArrayList<>();
    private ArrayList<ReserveSimpleListItemData> m_arrayReserveSimpleItem = new ArrayList<>();
    private RelativeLayout mLayoutReserveMainAccount, mLayoutReserveSubAccount, mLayoutSimpleMainAccount, mLayoutSimpleSubAccount;
    private TextView mTvReserveMainAccount, mTvReserveSubAccount, mTvSimpleMainAccount, mTvSimpleSubAccount;
    private AccountSelectDialog mAccountSelectDialog;
    /**
     * Tab 1 starts this at the main user's id and the account dialog updates it. The add button
     * passes it to the next screen.
     */
    private Integer mSelectedUserId;
    /**
     * Both account dialogs share this listener. It dismisses whichever dialog was last created,
     * then opens family account selection.
     */
    private final View.OnClickListener addButtonListener = view -> {
        mAccountSelectDialog.dismiss();
        Intent intent = new Intent(getContext(), UserAccountFamilySelectionActivity.class);
        startActivity(intent);
    };

    /**
     * This only dismisses the dialog; the current account and lists stay as they are.
     */
    private final View.OnClickListener cancelButtonListener = view -> mAccountSelectDialog.dismiss();

    /**
     * Opening the common database here means dbCommonManager is final and ready before any view
     * exists.
     */
    public HospitalReserveFragment() {
        dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        RelativeLayout view = null;
        // This throws when the fragment has no arguments. A tabPosition other than 0 or 1 leaves
        // view null, so no layout is created.
        final int tabPosition = Objects.requireNonNull(getArguments()).getInt("tabPosition");
        // Every callback below reads and writes through this manager, so it must be opened before
        // the init methods start requests.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
        switch (tabPosition) {
            case 0:
                view = (RelativeLayout) inflater.inflate(R.layout.fragment_hospital_reserve, container, false);
                ViewGroup layout = view.findViewById(R.id.fragment_hospital_reserve);
                // The font is applied to the inflated root once, before the init methods bind
                // child views.
                jobManager.SetFont(layout);
                initReserveControls(view);
                break;
            case 1:
                view = (RelativeLayout) inflater.inflate(R.layout.fragment_hospital_reserve_simple, container, false);
                layout = view.findViewById(R.id.fragment_hospital_reserve_simple);
                jobManager.SetFont(layout);
                initReserveSimpleControls(view);
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * This binds the tab 0 views, fills the account labels, and starts the chain that ends in
     * WCFCallback2.
     */
    private void initReserveControls(@NonNull RelativeLayout view) {
        m_layoutReserveNone = view.findViewById(R.id.layout_hospital_reserve_none);
        m_layoutReserve = view.findViewById(R.id.layout_hospital_reserve);
        m_layoutReserveProgressBar = view.findViewById(R.id.layout_hospital_reserve_progressBar);
        mLayoutReserveMainAccount = view.findViewById(R.id.layout_account_main);
        mLayoutReserveSubAccount = view.findViewById(R.id.layout_account_sub);
        FloatingActionButton mFabAccountMain = view.findViewById(R.id.fab_account_main);
        FloatingActionButton mFabAccountSub = view.findViewById(R.id.fab_account_sub);
        mTvReserveMainAccount = view.findViewById(R.id.tv_account_main);
        mTvReserveSubAccount = view.findViewById(R.id.tv_account_sub);
        m_lvHospitalReserve = view.findViewById(R.id.listView_hospital_reserve_item);
        // This must follow the findViewById calls, because it writes to the account layouts and
        // text views bound just above.
        setUserInfo();
        // The active hospital app code fills the single placeholder of the checkup path.
        String addr = "https://ws.reserve-service.example/ws/" + String.format(Locale.getDefault(), SERVICE_NAME_GET_CHECKUP_HOSPITAL_LIST, dbCommonManager.getActiveHospitalAppCode());
        // WCFCallback handles the reply and, on success, starts the second request.
        WCFAsyncTask t1 = new WCFAsyncTask(new WCFCallback());
        t1.execute(new String[]{addr, "YOUR_WS_USER_ID", "YOUR_WS_PASSWORD"});
        // Both buttons open the same dialog, so whichever account label is visible behaves the
        // same way.
        mFabAccountMain.setOnClickListener(v -> showAccountSelectDialogReserve());
        mFabAccountSub.setOnClickListener(v -> showAccountSelectDialogReserve());
    }

    private void initReserveSimpleControls(@NonNull RelativeLayout view) {
        m_layoutReserveSimpleNone = view.findViewById(R.id.layout_hospital_reserve_simple_none);
        m_layoutReserveSimple = view.findViewById(R.id.layout_hospital_reserve_simple);
        m_layoutReserveSimpleProgressBar = view.findViewById(R.id.layout_hospital_reserve_simple_progressBar);
        mLayoutSimpleMainAccount = view.findViewById(R.id.layout_account_main);
        mLayoutSimpleSubAccount = view.findViewById(R.id.layout_account_sub);
        FloatingActionButton mFabAccountMain = view.findViewById(R.id.fab_account_main);
        FloatingActionButton mFabAccountSub = view.findViewById(R.id.fab_account_sub);
        mTvSimpleMainAccount = view.findViewById(R.id.tv_account_main);
        mTvSimpleSubAccount = view.findViewById(R.id.tv_account_sub);
        m_lvHospitalReserveSimple = view.findViewById(R.id.listView_hospital_reserve_simple_item);
        // The footer is inflated against the list without attaching to it, and addFooterView below
        // attaches it.
        View footerView = Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.listview_footer_hospital_reserve_simple, m_lvHospitalReserveSimple, false);
        LinearLayout layout = footerView.findViewById(R.id.layout_footer_hospital_reserve_simple);
        jobManager.SetFont(layout);
        m_lvHospitalReserveSimple.addFooterView(footerView);

        // This runs after the account views are bound, because it sets their visibility and text.
        initFabControls();
        // Until the user picks an account, the add button and requests act for the main user.
        mSelectedUserId = dbManager.getUserIdMain();
        //예약추가버튼 클릭 이벤트
        FloatingActionButton fab = view.findViewById(R.id.fab_reserve_simple_add);
        // This passes the currently selected user id to the add screen, started with request code
        // 2.
        fab.setOnClickListener(view1 -> {
            Intent intent = new Intent(getActivity(), HospitalReserveAddActivity.class);
            intent.putExtra("userId", mSelectedUserId);
            // If the static activity reference is null, this throws before anything is launched,
            // so the transition call below never sees null.
            Objects.requireNonNull(HospitalReserveActivity.mHospitalReserveActivity);
            startActivityForResult(intent, 2);
            // Called right after starting the activity, this makes the add screen slide in from
            // the bottom.
            HospitalReserveActivity.mHospitalReserveActivity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        });

        mFabAccountMain.setOnClickListener(v -> showAccountSelectDialogSimple());
        mFabAccountSub.setOnClickListener(v -> showAccountSelectDialogSimple());

        // When the stored "isMobileCertification" value equals "true", no request is sent and only
        // the empty layout is shown. Any other value fetches today's appointments.
        if (dbManager.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true")).equals("true")) {
            m_layoutReserveSimpleNone.setVisibility(View.VISIBLE);
            m_layoutReserveSimpleProgressBar.setVisibility(View.GONE);//Loading페이지
        } else {
            // Today's date in yyyy-MM-dd form fills the third placeholder of the appointment path.
            SimpleDateFormat today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String strToDay = today.format(new Date());
            // The main user's unique key comes from GetUniqueKey here, while setSimpleUserInfo
            // looks the key up by the chosen user id.
            String strParam = String.format(SERVICE_NAME_GET_RESERVE_SIMPLE, dbCommonManager.getActiveHospitalAppCode(), jobManager.GetUniqueKey(dbManager), strToDay, "0");
            String addr = "https://ws.reserve-service.example/ws/" + strParam;
            // WCFCallback3 fills the list, or shows the empty layout, when the reply arrives.
            WCFAsyncTask t1 = new WCFAsyncTask(new WCFCallback3());
            t1.execute(new String[]{addr, "YOUR_WS_USER_ID", "YOUR_WS_PASSWORD"});
        }
    }

    /**
     * The tab 0 labels are filled from the local user table. With more than one row, the main
     * label is shown and the sub label hidden. IsMainAccount 1 sets the main text, and every other
     * row overwrites the sub text, so the last non-main row wins. For rows main, A, B, the sub
     * text ends as B. With one row or none, both labels are hidden.
     */
    private void setUserInfo() {
        Cursor c1 = dbManager.GetUserInformation();
        // On an empty cursor moveToFirst does nothing useful, but then getCount is 0 and the loop
        // is skipped.
        c1.moveToFirst();
        if (c1.getCount() > 1) {
            mLayoutReserveMainAccount.setVisibility(View.VISIBLE);
            mLayoutReserveSubAccount.setVisibility(View.GONE);
            while (!c1.isAfterLast()) {
                int isMainAccount = c1.getInt(c1.getColumnIndex("IsMainAccount"));
                if (isMainAccount == 1) {
                    String name = c1.getString(c1.getColumnIndex("Name"));
                    mTvReserveMainAccount.setText(name);
                } else {
                    String name = c1.getString(c1.getColumnIndex("Name"));
                    mTvReserveSubAccount.setText(name);
                }
                c1.moveToNext();
            }
        } else {
            mLayoutReserveMainAccount.setVisibility(View.GONE);
            mLayoutReserveSubAccount.setVisibility(View.GONE);
        }
        c1.close();


    }

    /**
     * This matches setUserInfo but fills only the tab 1 main label. It stops at the first row with
     * IsMainAccount 1 and never sets the sub text.
     */
    private void initFabControls() {
        Cursor c1 = dbManager.GetUserInformation();
        c1.moveToFirst();
        if (c1.getCount() > 1) {
            mLayoutSimpleMainAccount.setVisibility(View.VISIBLE);
            mLayoutSimpleSubAccount.setVisibility(View.GONE);
            while (!c1.isAfterLast()) {
                int isMainAccount = c1.getInt(c1.getColumnIndex("IsMainAccount"));
                if (isMainAccount == 1) {
                    String name = c1.getString(c1.getColumnIndex("Name"));
                    mTvSimpleMainAccount.setText(name);
                    break;
                }
                c1.moveToNext();
            }
        } else {
            mLayoutSimpleMainAccount.setVisibility(View.GONE);
            mLayoutSimpleSubAccount.setVisibility(View.GONE);
        }
        c1.close();
    }

    /**
     * The tab 0 user is switched. The call is ignored until the hospital connection details have
     * loaded. Otherwise it hides both result layouts, shows the progress bar, shows the label
     * matching the chosen account type, and asks for that user's reservation information.
     */
    private void setReserveUserInfo(@NonNull AccountSelectData data) {
        if (m_dataHospitalInfo == null) return;
        m_layoutReserveNone.setVisibility(View.GONE);
        m_layoutReserve.setVisibility(View.GONE);
        m_layoutReserveProgressBar.setVisibility(View.VISIBLE);
        if (data.getIsMainAccount() == 1) {
            mLayoutReserveMainAccount.setVisibility(View.VISIBLE);
            mLayoutReserveSubAccount.setVisibility(View.GONE);
            mTvReserveMainAccount.setText(data.getUserName());
        } else {
            mLayoutReserveMainAccount.setVisibility(View.GONE);
            mLayoutReserveSubAccount.setVisibility(View.VISIBLE);
            mTvReserveSubAccount.setText(data.getUserName());
        }
        // isFirst is false, so an empty result for a chosen account never switches tabs. The user
        // id passed here becomes the owner of the stored rows.
        WCFCallback2 wcfCallback2 = new WCFCallback2(jobManager.getUniqueKeyById(dbManager, data.getUserId()), data.getUserId(), false);
        GetLegacyAsyncTask t1 = new GetLegacyAsyncTask(wcfCallback2);
        t1.execute(new String[]{m_dataHospitalInfo.GetWSAddress() + String.format(Locale.getDefault(), SERVICE_NAME_GET_RESERVE_INFORMATION, jobManager.getUniqueKeyById(dbManager, data.getUserId())),
                m_dataHospitalInfo.GetWSUserId(), m_dataHospitalInfo.GetWSUserPwd()});
    }

    /**
     * The tab 1 user is switched by toggling the labels and fetching today's appointments with the
     * chosen user's unique key. The progress bar is not shown while the request runs.
     */
    private void setSimpleUserInfo(@NonNull AccountSelectData data) {
        if (data.getIsMainAccount() == 1) {
            mLayoutSimpleMainAccount.setVisibility(View.VISIBLE);
            mLayoutSimpleSubAccount.setVisibility(View.GONE);
            mTvSimpleMainAccount.setText(data.getUserName());
        } else {
            mLayoutSimpleMainAccount.setVisibility(View.GONE);
            mLayoutSimpleSubAccount.setVisibility(View.VISIBLE);
            mTvSimpleSubAccount.setText(data.getUserName());
        }
        SimpleDateFormat today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String strToDay = today.format(new Date());
        String strParam = String.format(SERVICE_NAME_GET_RESERVE_SIMPLE, dbCommonManager.getActiveHospitalAppCode(), jobManager.getUniqueKeyById(dbManager, data.getUserId()), strToDay, "0");
        String addr = "https://ws.reserve-service.example/ws/" + strParam;
        WCFAsyncTask t1 = new WCFAsyncTask(new WCFCallback3());
        t1.execute(new String[]{addr, "YOUR_WS_USER_ID", "YOUR_WS_PASSWORD"});
    }

    /**
     * A new dialog is created on each open and stored in the shared field. The add and cancel
     * listeners therefore always dismiss the most recent dialog.
     */
    private void showAccountSelectDialogReserve() {
        mAccountSelectDialog = new AccountSelectDialog(Objects.requireNonNull(getContext()), android.R.style.Theme_Translucent_NoTitleBar, addButtonListener, cancelButtonListener, false);
        mAccountSelectDialog.setCancelable(true);
        // Back closes the dialog, but a touch outside it does not.
        mAccountSelectDialog.setCanceledOnTouchOutside(false);
        mAccountSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On selection the dialog is dismissed and the tab 0 data is reloaded for the chosen
        // account.
        mAccountSelectDialog.setSelectedClickListener(data -> {
            mAccountSelectDialog.dismiss();
            setReserveUserInfo(data);
        });
        mAccountSelectDialog.show();
    }

    private void showAccountSelectDialogSimple() {
        mAccountSelectDialog = new AccountSelectDialog(Objects.requireNonNull(getContext()), android.R.style.Theme_Translucent_NoTitleBar, addButtonListener, cancelButtonListener, false);
        mAccountSelectDialog.setCancelable(true);
        mAccountSelectDialog.setCanceledOnTouchOutside(false);
        mAccountSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAccountSelectDialog.setSelectedClickListener(data -> {
            mAccountSelectDialog.dismiss();
            // The id is stored before the reload, so the add button uses the newly chosen user
            // even while the request is still running.
            mSelectedUserId = data.getUserId();
            setSimpleUserInfo(data);
        });
        mAccountSelectDialog.show();
    }

    /**
     * The first tab 0 reply gives the connection details of the reservation web service.
     */
    protected class WCFCallback implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String r) {
            String strBuff;
            try {
                // The reply is a JSON array wrapped as an escaped string. Dropping the quote
                // before "[" and after "]" and removing every backslash turns "[{\"k\":\"v\"}]" in
                // quotes into [{"k":"v"}]. Any backslash inside a value is removed as well.
                strBuff = r.replace("\"[", "[").replace("\"]", "]").replace("\\", "");
                JSONArray jArray = new JSONArray(strBuff);
                // Each element overwrites m_dataHospitalInfo, so only the last entry is kept. An
                // empty array leaves the field unchanged.
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = jArray.getJSONObject(i);
                    String strWSAddress = jObject.getString("wsAddress");//ws address
                    String strWSUserId = jObject.getString("wsUserId");
                    String strWSUserPwd = jObject.getString("wsUserPwd");
                    m_dataHospitalInfo = new ReserveCheckUpListItemData(strWSAddress, strWSUserId, strWSUserPwd);
                }
                // With no details, tab 0 shows the empty layout and sends no second request.
                if (m_dataHospitalInfo == null) {
                    m_layoutReserveNone.setVisibility(View.VISIBLE);
                    m_layoutReserveProgressBar.setVisibility(View.GONE);
                    return;
                }
                // The first load uses the main user's key and id, with isFirst true so an empty
                // result can switch to tab 1.
                WCFCallback2 wcfCallback2 = new WCFCallback2(jobManager.GetUniqueKey(dbManager), dbManager.getUserIdMain(), true);
                GetLegacyAsyncTask t1 = new GetLegacyAsyncTask(wcfCallback2);
                t1.execute(new String[]{m_dataHospitalInfo.GetWSAddress() + String.format(SERVICE_NAME_GET_RESERVE_INFORMATION, jobManager.GetUniqueKey(dbManager)),
                        m_dataHospitalInfo.GetWSUserId(), m_dataHospitalInfo.GetWSUserPwd()});
            } catch (JSONException e) {
                // On unparsable JSON, tab 0 shows the empty layout and hides the progress bar, and
                // no reservation request is sent.
                e.printStackTrace();
                m_layoutReserveNone.setVisibility(View.VISIBLE);
                m_layoutReserveProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Local checkup state is synced from the status service. Only the first element of "Info" is
     * read. Status "30" stores a reception row stamped with the device's current date and time,
     * and status "40" ends the checkup for that flag. Any other status changes nothing.
     */
    protected class WCFCallback4 implements GetLegacyAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String s) {
            String strBuff;
            strBuff = s.replace("\"[", "[").replace("\"]", "]").replace("\\", "");
            try {
                JSONObject jsonResult = new JSONObject(strBuff);
                // "Info" arrives as a string holding JSON, so it is read with getString and parsed
                // a second time.
                JSONArray jsonInfo = new JSONArray(jsonResult.getString("Info"));
                JSONObject jObject = jsonInfo.getJSONObject(0);

                String strHNo = jObject.getString("HNo");
                String strHName = jObject.getString("HName");
                String strHTelNum = jObject.getString("HTelNum");
                String strHWCheckupId = jObject.getString("HWCheckupId");
                String strCStatus = jObject.getString("CStatus");
                String strGender = jObject.getString("Gender");
                String strPatAge = jObject.getString("PatAge");
                String strQType = jObject.getString("QType");
                // The flag has the same "HNo_HWCheckupId" form as the one WCFCallback2 builds, so
                // EndCheckup and the insert refer to the same record.
                String strHFlag = strHNo + "_" + strHWCheckupId;

                int userId = dbManager.getUserIdMain();
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String strSysDate = format.format(new Date());
                // The 14-character stamp is cut at fixed offsets: 0-4 year, 4-6 month, 6-8 day,
                // then 8-10, 10-12 and 12-14 for hours, minutes and seconds. This gives
                // "YYYY-MM-DD" and "hh:mm:ss".
                String sDate = strSysDate.substring(0, 4) + "-" + strSysDate.substring(4, 6) + "-" + strSysDate.substring(6, 8);
                String sTime = strSysDate.substring(8, 10) + ":" + strSysDate.substring(10, 12) + ":" + strSysDate.substring(12, 14);

                // compareTo equal to 0 here means exact string equality.
                if (strCStatus.compareTo("30") == 0) { // 검진 진행 중
                    dbManager.insertReceptionC(strHFlag, strHNo, strHName, strHTelNum, sDate, sTime, getString(R.string.caption_checkup), 0, strGender, strPatAge, strQType, strCStatus, userId);
                } else if (strCStatus.compareTo("40") == 0) { // 검진 종료
                    dbManager.EndCheckup(strHFlag);
                }
            } catch (Exception e) {
                // Any parse or database error is only logged, and nothing on screen changes.
                e.printStackTrace();
            } finally {
                // The manager is closed whether the response succeeded or not.
                dbManager.close();
            }
        }
    }

    /**
     * The reply is the tab 1 appointment list, shown as list rows.
     */
    protected class WCFCallback3 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(@NonNull String r) {
            String strBuff;
            try {
                // Same unwrapping as in WCFCallback: the string wrapping is removed and every
                // backslash dropped before parsing.
                strBuff = r.replace("\"[", "[").replace("\"]", "]").replace("\\", "");
                JSONArray jArray = new JSONArray(strBuff);
                ArrayList<ReserveSimpleListItemData> mArrayItem = new ArrayList<>();
                for (int i = 0; i < jArray.length(); i++)
                {
                    JSONObject jObject = jArray.getJSONObject(i);
                    String strReserveId = jObject.getString("reserveId");//예약 id
                    String strRequestDate = jObject.getString("requestDate");// 예약 요청 일시
                    String strReserveClassName = jObject.getString("reserveClassName"); // 프로그램 명칭
                    String strReserveDate = jObject.getString("reserveDate"); // 예약 일자
                    String strReserveTime = jObject.getString("reserveTime"); //예약 시간
                    String strConfirmDate = jObject.getString("confirmDate"); //예약 확정일자
                    String strConfirmTime = jObject.getString("confirmTime"); //예약 확정 시간
                    String strCelNumber = jObject.getString("celNumber"); //전화번호
                    String strReserveStatus = jObject.getString("reserveStatus"); //예약 상태

                    // requestDate must hold a space. For "... 09:30:00" the day is the part before
                    // it and the time is cut to "09:30". A value without a space throws
                    // ArrayIndexOutOfBoundsException, which the JSONException handler does not
                    // catch.
                    String strRequestDay = strRequestDate.split(" ")[0];
                    String strRequestTime = strRequestDate.split(" ")[1].substring(0, 5);
                    ReserveSimpleListItemData item = new ReserveSimpleListItemData(strReserveId, strReserveClassName, strRequestDay, strRequestTime, strReserveDate, strReserveTime,
                            strConfirmDate, strConfirmTime, strCelNumber, strReserveStatus);
                    mArrayItem.add(item);
                }
                // The old list object is emptied before the field points to the new one.
                m_arrayReserveSimpleItem.clear();
                m_arrayReserveSimpleItem = mArrayItem;

                // An empty array shows the empty layout, and any entries show the list. Both cases
                // hide the progress bar.
                if (m_arrayReserveSimpleItem.size() == 0) {
                    m_layoutReserveSimpleNone.setVisibility(View.VISIBLE);
                    m_layoutReserveSimple.setVisibility(View.GONE);
                    m_layoutReserveSimpleProgressBar.setVisibility(View.GONE);
                } else {
                    m_layoutReserveSimpleNone.setVisibility(View.GONE);
                    m_layoutReserveSimple.setVisibility(View.VISIBLE);
                    m_layoutReserveSimpleProgressBar.setVisibility(View.GONE);
                }
                // A new adapter is built and set for each response, so the list always reflects
                // the latest reply.
                ReserveSimpleListViewAdapter bookReserveAdapterHospital = new ReserveSimpleListViewAdapter(getActivity(), m_arrayReserveSimpleItem);
                m_lvHospitalReserveSimple.setAdapter(bookReserveAdapterHospital);
                bookReserveAdapterHospital.notifyDataSetChanged();
            } catch (JSONException ex) {
                // On bad JSON, tab 1 shows the empty layout; the previous list object and adapter
                // are left as they were.
                ex.printStackTrace();
                m_layoutReserveSimpleNone.setVisibility(View.VISIBLE);
                m_layoutReserveSimple.setVisibility(View.GONE);
                m_layoutReserveSimpleProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The reservation information is turned into local reception rows and the tab 0 list. userId
     * owns the stored rows, and isFirst allows an empty initial result to switch the pager to tab
     * 1.
     */
    protected class WCFCallback2 implements GetLegacyAsyncTask.OnWCFTaskCompleted {
        private final String uniqueKey;
        private final boolean isFirst;
        private int userId;

        WCFCallback2(String uniqueKey, int userId, boolean isFirst) {
            this.uniqueKey = uniqueKey;
            this.userId = userId;
            this.isFirst = isFirst;
        }

        @Override
        public void onWCFTaskCompleted(String r) {
            String strBuff;

            try {
                // Info 결과값 파싱 처리
                strBuff = r.replace("\"[", "[").replace("\"]", "]").replace("\\", "");
                // Unlike in WCFCallback4, "Info" is read directly as an array here.
                JSONObject jsonResult = new JSONObject(strBuff);
                JSONArray jsonInfo = jsonResult.getJSONArray("Info");
                ArrayList<ReserveItemListItemData> mArrayItem = new ArrayList<>();
                for (int i = 0; i < jsonInfo.length(); i++) // Info 갯수만큼 반복
                {
                    JSONObject jObject = jsonInfo.getJSONObject(i);
                    String strHNo = jObject.getString("HNo");
                    String strHName = jObject.getString("HName");
                    String strHTelNum = jObject.getString("HTelNum");
                    String strHWCheckupId = jObject.getString("HWCheckupId");
                    String strInfoDate = jObject.getString("InfoDate");
                    // InfoDate must have at least 14 characters in
                    // year-month-day-hour-minute-second order. A shorter value throws, which the
                    // catch-all handler below turns into the empty layout.
                    String sDate = String.format("%s-%s-%s", strInfoDate.substring(0, 4), strInfoDate.substring(4, 6), strInfoDate.substring(6, 8));
                    String sTime = String.format("%s:%s:%s", strInfoDate.substring(8, 10), strInfoDate.substring(10, 12), strInfoDate.substring(12, 14));
                    String strClass = jObject.getString("Class");
                    String strGender = jObject.getString("Gender");
                    String strPatAge = jObject.getString("PatAge");
                    String strQType = jObject.getString("QType");

                    String strHFlag = strHNo + "_" + strHWCheckupId;

                    // The returned sequence is used to clear the existing item rows of this
                    // reception, so the items written below replace them instead of adding to
                    // them.
                    int reserveSeq = dbManager.insertReceptionC(strHFlag, strHNo, strHName, strHTelNum, sDate, sTime, strClass, 0, strGender, strPatAge, strQType, "10", userId); // 검진 대기 중
                    dbManager.deleteReceptionCItem(reserveSeq); // 기존 처방내역 삭제

                    // Order 결과값 파싱 처리
                    JSONArray jsonOrder = new JSONArray(jsonResult.getString("Order"));

                    // Only this checkup's items are listed
                    ArrayList<String> strRItem = new ArrayList<>();
                    // "Order" is parsed again for every Info entry and filtered by checkup id. The
                    // stored sequence is the index in the whole array plus 1, so for ids A, B, A
                    // the items of A get 1 and 3.
                    for (int j = 0; j < jsonOrder.length(); j++) //orderset 갯수만큼 반복
                    {
                        jObject = jsonOrder.getJSONObject(j);
                        if (jObject.getString("HWCheckupId").equals(strHWCheckupId)) {
                            strRItem.add(jObject.getString("RItem"));
                            dbManager.insertReceptionCItem(strHFlag, jObject.getString("RItem"), j + 1);
                        }
                    }
                    // Each list row carries only the order items of its own checkup.
                    ReserveItemListItemData item = new ReserveItemListItemData(strHFlag, strHNo, strHName, strHTelNum, sDate, sTime, strRItem.toArray(new String[0]));
                    mArrayItem.add(item);

                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String strDate = format.format(new Date());
                    // Only entries dated today that belong to the main user trigger a status
                    // request. That request uses jobManager's service address and credentials, not
                    // those in m_dataHospitalInfo, and passes the checkup id part of the flag.
                    if (sDate.compareTo(strDate) == 0 && userId == dbManager.getUserIdMain()) { // 당일이면서 본인의 예약 내역인 경우
                        String[] strHFlags = strHFlag.split("_");
                        WCFCallback4 wcfCallback4 = new WCFCallback4();
                        GetLegacyAsyncTask t1 = new GetLegacyAsyncTask(wcfCallback4);
                        t1.execute(new String[]{jobManager.GetWebServiceAddress() + String.format(SERVICE_NAME_GET_CHECKUP_STATUS, jobManager.GetUniqueKey(dbManager), strHFlags[1]),
                                jobManager.GetWebServiceUserId(), jobManager.GetWebServicePassword()});
                    }
                }
                // An empty result on the initial load switches the pager to the simple tab. A
                // reload for a chosen account never does.
                if (jsonInfo.length() == 0 && isFirst) {
                    HospitalReserveActivity hospitalReserveActivity = (HospitalReserveActivity) Objects.requireNonNull(getActivity());
                    hospitalReserveActivity.getViewPagerHospitalReserve().setCurrentItem(1);
                }
                // The previous list object is emptied and then replaced by the freshly built one.
                m_arrayReserveItem.clear();
                m_arrayReserveItem = mArrayItem;

                ReserveListViewAdapter mReserveListViewAdapter = new ReserveListViewAdapter(getActivity(), m_arrayReserveItem);
                m_lvHospitalReserve.setAdapter(mReserveListViewAdapter);

                // The non-empty branch does not hide the empty layout; setReserveUserInfo hides it
                // before reloading.
                if (m_arrayReserveItem.size() == 0) {
                    m_layoutReserveNone.setVisibility(View.VISIBLE);
                    m_layoutReserveProgressBar.setVisibility(View.GONE);
                } else {
                    m_layoutReserve.setVisibility(View.VISIBLE);
                    m_layoutReserveProgressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Any failure, including a JSON error, a bad date string or a database error,
                // shows the tab 0 empty layout.
                e.printStackTrace();
                m_layoutReserveNone.setVisibility(View.VISIBLE);
                m_layoutReserveProgressBar.setVisibility(View.GONE);
            }
        }
    }
}
