/*
 * Hospital detail screen that builds one of two tab pages, picked by the "tabPosition" argument.
 * The details tab is filled from the active hospital's local database and shows a map marker at
 * the stored coordinates; it also fetches the hospital image on a worker thread and the
 * social-link list through WCFAsyncTask. The notice tab asks the service for a notice URL
 * template, fills in the active app code, and loads the result into a JavaScript-enabled WebView
 * whose page can close the host activity. Map lifecycle calls are forwarded only when the details
 * tab bound the map view.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.CustomMapView;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;

public class HospitalDetailInformationFragment extends Fragment implements OnMapReadyCallback
{
    // Library Manager
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened when the fragment is constructed, before onCreateView runs; it supplies the active
     * hospital's database name and app code, which the details query, the image request and the
     * notice URL all depend on.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    /**
     * Holds the notice URL template after its "{appCode}" placeholder has been turned into a "%s"
     * format slot; it is written only by WCFCallback.
     */
    private String noticeUrl;
    /**
     * Built with no Looper argument, so it binds to the thread that constructs the fragment; the
     * image worker thread posts the decoded bitmap through it so the ImageView is updated on that
     * thread and not on the worker.
     */
    private final Handler handler = new Handler();

    // Database Manager
    private DBManager dbManager;

    // UI Variable
    private LinearLayout m_layoutBusinessHour;
    /**
     * The section containers below are filled by setHospitalInfo with one generated row each, or
     * hidden when their column is empty.
     */
    private LinearLayout m_layoutEmergencyTel;
    private LinearLayout m_layoutMedicalSubject;
    private LinearLayout m_layoutProfessionalHospital;
    private LinearLayout m_layoutSpecialClinic;
    private LinearLayout m_layoutDoctorInfo;
    private LinearLayout m_layoutMedicalEquipment;
    private LinearLayout m_layoutLocationGuide;
    private LinearLayout m_layoutTransportationInfo;
    private LinearLayout m_layoutParkingInfo;
    /**
     * Bound only on the details tab; it stays null on the notice tab, which is why every lifecycle
     * forwarder checks it before use.
     */
    private CustomMapView mGoogleMapView;
    private ImageView m_ivHospitalImage;
    private TextView m_tvHospitalName;
    private TextView m_tvClinicName;
    private TextView m_tvHospitalCall;
    private TextView m_tvHospitalHomepage;
    private LinearLayout m_layoutSns;
    private ScrollView m_svHospitalInfo;
    private RelativeLayout m_layoutHospitalLoading;
    /**
     * Bound only on the notice tab; WCFCallback loads the resolved notice URL into it.
     */
    private WebView m_webView;
    /**
     * Filled from the LocationY and LocationX columns in setHospitalInfo and read later by
     * onMapReady to place the marker and the camera.
     */
    private Location location;

    // WCF Service Name
    private static final String SERVICE_NAME_GET_NOTICE_URL = "api/hospitals/url/NT";
    /**
     * The "%s" slot takes the app_code string resource, so an app code of 12 gives
     * "api/hospitals/12/sns/list".
     */
    private static final String SERVICE_NAME_GET_SNS_LIST = "api/hospitals/%s/sns/list";

    /**
     * Chooses the layout by tab index: 0 builds the details page and starts the image and
     * social-link loads, 1 builds the notice page and requests the notice URL. Any other index
     * leaves rootView null, so the fragment has no view and none of the view fields are bound.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        // Throws NullPointerException when the fragment was created without an arguments bundle; a
        // bundle without the key reads as 0 and selects the details tab.
        int tabPosition = Objects.requireNonNull(getArguments()).getInt("tabPosition");
        LinearLayout rootView = null;
        // A fresh DBManager is opened on every view creation, against whichever hospital database
        // the common database marks as active at that moment.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

        switch(tabPosition) {
            // 상세정보
            case 0:
                rootView = (LinearLayout) inflater.inflate(R.layout.fragment_hospital_detail_information, container, false);

                ViewGroup viewGroup = rootView.findViewById(R.id.fragment_hospital_detail_information);
                jobManager.SetFont(viewGroup);

                // Must run before setHospitalInfo, because it binds every view field that
                // setHospitalInfo writes to and creates the map view that setHospitalInfo asks for
                // the map.
                initHospitalInfo(rootView, savedInstanceState);
                // Runs synchronously on this thread, so the text sections and the loading overlay
                // state are settled before the view is returned.
                setHospitalInfo();

                // Resolves to the base service address plus "api/hospitals/<app_code>/sns/list".
                String serviceUrl = "https://ws.hospital-app.example/service/"
                        + String.format(SERVICE_NAME_GET_SNS_LIST, getString(R.string.app_code));

                // The URL is the first element of the argument array; the parsed result is handled
                // by WCFCallback2, which expects m_layoutSns to be bound already.
                WCFAsyncTask asyncTask_getSNS = new WCFAsyncTask(new WCFCallback2());
                asyncTask_getSNS.execute(new String[]{ serviceUrl, "YOUR_WS_USER_ID", "YOUR_WS_PASSWORD" });

                break;

            // 공지사항
            case 1:
                // The notice layout has no map, so mGoogleMapView stays null for this tab.
                rootView = (LinearLayout) inflater.inflate(R.layout.fragment_hospital_notice, container, false);

                ViewGroup viewGroup_notice = rootView.findViewById(R.id.fragment_hospital_notice);
                jobManager.SetFont(viewGroup_notice);

                WCFAsyncTask asyncTask_Notice = new WCFAsyncTask(new WCFCallback());
                // WCFCallback dereferences m_webView, which initNoticeInfo assigns right after
                // this call returns; the flow relies on the callback not running before that.
                asyncTask_Notice.execute(new String[]{ "https://ws.hospital-app.example/service/" + SERVICE_NAME_GET_NOTICE_URL, "YOUR_WS_USER_ID", "YOUR_WS_PASSWORD" });

                initNoticeInfo(rootView);

                break;
        }

        // Null when tabPosition matched neither case.
        return rootView;
    }

    /**
     * Binds all details-tab views, starts the map view, launches the background image download and
     * wires the homepage and call buttons. It ends by showing the loading overlay and hiding the
     * scroll view; setHospitalInfo reverses both at its end.
     */
    private void initHospitalInfo(LinearLayout rootView, Bundle savedInstanceState)
    {
        m_svHospitalInfo = rootView.findViewById(R.id.sv_hospital_info);
        m_layoutHospitalLoading = rootView.findViewById(R.id.layout_hospital_info_loading);

        m_layoutBusinessHour = rootView.findViewById(R.id.layout_hospital_business_hour);
        m_layoutEmergencyTel = rootView.findViewById(R.id.layout_hospital_emergency_tel);
        m_layoutMedicalSubject = rootView.findViewById(R.id.layout_medical_subject);
        m_layoutProfessionalHospital = rootView.findViewById(R.id.layout_professional_hospital);
        m_layoutSpecialClinic = rootView.findViewById(R.id.layout_special_clinic);
        m_layoutDoctorInfo = rootView.findViewById(R.id.layout_hospital_doctor_info);
        m_layoutMedicalEquipment = rootView.findViewById(R.id.layout_medical_equipment);
        m_layoutLocationGuide = rootView.findViewById(R.id.layout_location_guide);
        m_layoutTransportationInfo = rootView.findViewById(R.id.layout_transportation_info);
        m_layoutParkingInfo = rootView.findViewById(R.id.layout_parking_info);

        LinearLayout m_layoutHomepage = rootView.findViewById(R.id.layout_btn_hospital_homepage);
        LinearLayout m_layoutCall = rootView.findViewById(R.id.layout_btn_hospital_call);

        m_layoutSns = rootView.findViewById(R.id.layout_sns);
        m_tvHospitalName = rootView.findViewById(R.id.tv_hospital_name);
        m_tvClinicName = rootView.findViewById(R.id.tv_hospital_clinic_name);
        m_tvHospitalCall = rootView.findViewById(R.id.tv_hospital_call);
        m_tvHospitalHomepage = rootView.findViewById(R.id.tv_hospital_homepage);
        m_ivHospitalImage = rootView.findViewById(R.id.iv_hospital_image);

        mGoogleMapView = rootView.findViewById(R.id.map_view_google);
        // The map view needs onCreate before getMapAsync is called in setHospitalInfo;
        // savedInstanceState is passed through so the map can restore its own state.
        mGoogleMapView.onCreate(savedInstanceState);
        // Called at once because the map view is created after the fragment may already be
        // resumed; later resumes come through onResume below.
        mGoogleMapView.onResume();

        // 병원 이미지 로딩
        Thread imageTask = new Thread(() -> {
            // Any failure here, whether network, JSON, Base64 or missing field, is caught below
            // and only printed, leaving the image view with its layout default.
            try {
                StringBuilder sb = new StringBuilder();

                HttpURLConnection conn = null;
                // The active hospital's app code is placed in the path, for example app code 12
                // gives ".../api/hospitals/12/image".
                URL mURL = new URL("https://ws.hospital-app.example/admin/api/hospitals/" + dbCommonManager.getActiveHospitalAppCode() + "/image");
                conn = (HttpURLConnection) mURL.openConnection();

                if (conn != null) {
                    try {
                    // Only the connect timeout is set; reading the body uses the default read
                    // timeout.
                    conn.setConnectTimeout(5000);
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

                    conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s", "YOUR_WS_USER_ID", "YOUR_WS_PASSWORD").getBytes("UTF-8"), Base64.NO_WRAP));
                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");

                    // Any status other than 200 skips parsing, so the image is left unchanged
                    // without an error being shown.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                        try {

                        String line;
                        // Lines are rejoined with newlines so the whole body can be parsed as one
                        // JSON object.
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }

                        JSONObject resData = new JSONObject(sb.toString());

                        // The "imageBase64String" field holds the encoded image bytes; getString
                        // throws JSONException when the field is absent.
                        byte[] decodedString = Base64.decode(resData.getString("imageBase64String"), Base64.DEFAULT);
                        // BitmapFactory returns null when the bytes are not a decodable image, in
                        // which case setImageBitmap below clears the view.
                        final Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                        // View changes must happen on the UI thread, so the bitmap is handed over
                        // through the handler instead of being set from this worker thread.
                        handler.post(() -> m_ivHospitalImage.setImageBitmap(decodedByte));

                        } finally {
                            bufferedReader.close();
                        }
                    }
                    } finally {
                        // Disconnect runs in finally so the connection is released on both the
                        // success and the error path, after the reader is closed.
                        conn.disconnect();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The thread is not joined or cancelled, so it may finish after the view is gone.
        imageTask.start();

        // 홈페이지 열기 (없으면 안내 팝업)
        m_layoutHomepage.setOnClickListener(view -> {
            // An empty homepage text means the database row had no homepage, or no row was found;
            // in that case a one-button notice dialog is shown instead of opening a browser.
            if (m_tvHospitalHomepage.getText().toString().equals("")) {
                // requireNonNull throws if the fragment is no longer attached when the tap is
                // handled.
                final Dialog dialog = new Dialog(Objects.requireNonNull(getActivity()));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_default_msg_ok);
                // Touching outside does not close the dialog; only the OK button dismisses it.
                dialog.setCanceledOnTouchOutside(false);

                ViewGroup viewGroup = dialog.findViewById(R.id.dialog_default_msg_ok);
                jobManager.SetFont(viewGroup);
                TextView m_tvGuideMsg = dialog.findViewById(R.id.tv_guide_msg);

                m_tvGuideMsg.setText(ApplicationContextProvider.getAppContext().getString(R.string.dialog_hospital_information_not_support_website));
                dialog.findViewById(R.id.btn_ok).setOnClickListener(view1 -> dialog.dismiss());

                dialog.show();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_tvHospitalHomepage.getText().toString()));
                Objects.requireNonNull(getActivity()).startActivity(intent);
            }
        });

        // 전화 걸기
        m_layoutCall.setOnClickListener(view -> jobManager.CallTo(getActivity(), m_tvHospitalCall.getText().toString()));

        // The overlay stays up only until setHospitalInfo finishes, which happens in the same
        // onCreateView call.
        m_layoutHospitalLoading.setVisibility(View.VISIBLE);
        m_svHospitalInfo.setVisibility(View.GONE);
    }

    /**
     * Shows one icon per social-link entry in the service response and wires each icon to open its
     * URL. An empty array hides the whole social row; a non-empty array shows it even when no
     * entry has a known type.
     */
    protected class WCFCallback2 implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String jsonData) {

            try {
                // The response arrives as a quoted, escaped JSON array string; removing the quotes
                // around the brackets and every backslash turns "[{\"snsType\":1}]" wrapped in
                // quotes into [{"snsType":1}]. A backslash inside a value is removed as well.
                String responseData = jsonData.replace("\"[", "[").replace("\"]", "]").replace("\\", "");

                // Only JSONException is caught, so a null jsonData would throw
                // NullPointerException out of this callback.
                JSONArray jsonArray = new JSONArray(responseData);

                // Each entry needs both "snsType" and "snsUrl"; a missing one throws and stops the
                // loop, leaving earlier icons shown but the row visibility unchanged.
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // Types 1 to 5 each select one icon; any other value is skipped. Two
                        // entries with the same type reuse the same icon, and the later URL
                        // replaces the earlier click handler.
                        int snsType = jsonObject.getInt("snsType");
                        final String snsUrl = jsonObject.getString("snsUrl");
                        ImageView m_ivSNS;
                        // snsUrl is final so each click lambda captures the URL of its own entry.
                        switch (snsType) {
                            case 1:
                                // Twitter
                                m_ivSNS = m_layoutSns.findViewById(R.id.iv_sns_twitter);
                                m_ivSNS.setOnClickListener(view -> Objects.requireNonNull(getActivity()).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(snsUrl))));
                                m_ivSNS.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                // Instagram
                                m_ivSNS = m_layoutSns.findViewById(R.id.iv_sns_instagram);
                                m_ivSNS.setOnClickListener(view -> Objects.requireNonNull(getActivity()).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(snsUrl))));
                                m_ivSNS.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                // Facebook
                                m_ivSNS = m_layoutSns.findViewById(R.id.iv_sns_facebook);
                                m_ivSNS.setOnClickListener(view -> Objects.requireNonNull(getActivity()).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(snsUrl))));
                                m_ivSNS.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                // Naver Blog
                                m_ivSNS = m_layoutSns.findViewById(R.id.iv_sns_naver);
                                m_ivSNS.setOnClickListener(view -> Objects.requireNonNull(getActivity()).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(snsUrl))));
                                m_ivSNS.setVisibility(View.VISIBLE);
                                break;
                            case 5:
                                // Kakao Channel
                                m_ivSNS = m_layoutSns.findViewById(R.id.iv_sns_kakao);
                                m_ivSNS.setOnClickListener(view -> Objects.requireNonNull(getActivity()).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(snsUrl))));
                                m_ivSNS.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                    // Shown once the loop ends; icons not matched by any entry keep the visibility
                    // they have in the layout.
                    m_layoutSns.setVisibility(View.VISIBLE);
                } else {
                    m_layoutSns.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                // On a parse failure the row keeps its layout-defined visibility and no message is
                // shown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the hospital detail row and fills the header texts, coordinates and every text
     * section, adding one generated row per non-empty column or hiding the section. With no row,
     * all views keep their layout defaults and location stays at latitude 0, longitude 0, which
     * onMapReady then uses for the marker.
     */
    private void setHospitalInfo()
    {
        // A new Location starts at latitude and longitude 0.0, so the marker falls back to that
        // point when the query returns no row.
        location = new Location("");

        // Only the first row is read; any further rows are ignored.
        Cursor cursor = dbManager.getHospitalDetailInfo();
        cursor.moveToFirst();

        // All reads below assume this row has every named column; getColumnIndex returns -1 for a
        // missing column.
        if (cursor.getCount() > 0) {
            m_tvHospitalName.setText(cursor.getString(cursor.getColumnIndex("HospitalName")));
            m_tvClinicName.setText(cursor.getString(cursor.getColumnIndex("ClinicName")));
            m_tvHospitalCall.setText(cursor.getString(cursor.getColumnIndex("TelNumber")));
            m_tvHospitalHomepage.setText(cursor.getString(cursor.getColumnIndex("Homepage")));

            // LocationY supplies latitude and LocationX longitude; for example "37.5" and "127.0"
            // give the point (37.5, 127.0). Non-numeric text makes parseDouble throw
            // NumberFormatException.
            location.setLatitude(Double.parseDouble(cursor.getString(cursor.getColumnIndex("LocationY"))));
            location.setLongitude(Double.parseDouble(cursor.getString(cursor.getColumnIndex("LocationX"))));

            // The business-hour section is hidden only when all three columns are empty; otherwise
            // each non-empty column gets its own row, in the order business hour, lunch time, day
            // off.
            if (cursor.getString(cursor.getColumnIndex("BusinessHour")).equals("") && cursor.getString(cursor.getColumnIndex("LunchTime")).equals("") && cursor.getString(cursor.getColumnIndex("DayOff")).equals("")) {
                m_layoutBusinessHour.setVisibility(View.GONE);
            } else {
                // Rows are appended to the layout's existing children, and this runs once per
                // freshly inflated layout, so rows are not duplicated.
                if (!cursor.getString(cursor.getColumnIndex("BusinessHour")).equals("")) {
                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    // Every generated row uses this pattern: a horizontal row filling the width
                    // with weight 1, holding one TextView.
                    LayoutParams layout_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
                    // Left, top and right margins of 19, 12 and 19 go through
                    // DataUtil.ApplyDimension before use, with no bottom margin.
                    layout_param.setMargins(DataUtil.ApplyDimension(19), DataUtil.ApplyDimension(12), DataUtil.ApplyDimension(19), 0);
                    linearLayout.setLayoutParams(layout_param);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                    TextView m_tvRow = new TextView(getActivity());
                    m_tvRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    // Stored text is entity-escaped HTML. It is unescaped here and then parsed by
                    // Html.fromHtml, so "&lt;b&gt;9-18&lt;/b&gt;" renders as a bold 9-18. "&amp;"
                    // is replaced after the other entities, so "&amp;lt;" becomes "&lt;" and shows
                    // as a literal '<' instead of opening a tag.
                    String bizHour = cursor.getString(cursor.getColumnIndex("BusinessHour"))
                            .replace("&lt;", "<")
                            .replace("&gt;", ">")
                            .replace("&apos;", "'")
                            .replace("&amp;", "&")
                            .replace("&quot;", "\"");
                    m_tvRow.setText(Html.fromHtml(bizHour), TextView.BufferType.SPANNABLE);
                    m_tvRow.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.gray_main_text));
                    m_tvRow.setLineSpacing(0, 1.3f);

                    jobManager.SetFont(m_tvRow);
                    linearLayout.addView(m_tvRow);

                    m_layoutBusinessHour.addView(linearLayout);
                }

                // Same unescape-and-parse step as the business-hour row above.
                if (!cursor.getString(cursor.getColumnIndex("LunchTime")).equals("")) {
                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    LayoutParams layout_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
                    layout_param.setMargins(DataUtil.ApplyDimension(19), DataUtil.ApplyDimension(12), DataUtil.ApplyDimension(19), 0);
                    linearLayout.setLayoutParams(layout_param);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                    TextView m_tvRow = new TextView(getActivity());
                    m_tvRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    String lunchTime = cursor.getString(cursor.getColumnIndex("LunchTime"))
                            .replace("&lt;", "<")
                            .replace("&gt;", ">")
                            .replace("&apos;", "'")
                            .replace("&amp;", "&")
                            .replace("&quot;", "\"");
                    m_tvRow.setText(Html.fromHtml(lunchTime), TextView.BufferType.SPANNABLE);
                    m_tvRow.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.gray_main_text));
                    m_tvRow.setLineSpacing(0, 1.3f);

                    jobManager.SetFont(m_tvRow);
                    linearLayout.addView(m_tvRow);

                    m_layoutBusinessHour.addView(linearLayout);
                }

                // The day-off row uses the same layout and unescaping but sets no text color, so
                // it keeps the TextView default.
                if (!cursor.getString(cursor.getColumnIndex("DayOff")).equals("")) {
                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    LayoutParams layout_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
                    layout_param.setMargins(DataUtil.ApplyDimension(19), DataUtil.ApplyDimension(12), DataUtil.ApplyDimension(19), 0);
                    linearLayout.setLayoutParams(layout_param);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                    TextView m_tvRow = new TextView(getActivity());
                    m_tvRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    // The HTML-parsed text set a few lines below replaces this value.
                    m_tvRow.setText(cursor.getString(cursor.getColumnIndex("DayOff")));

                    String dayOff = cursor.getString(cursor.getColumnIndex("DayOff"))
                            .replace("&lt;", "<")
                            .replace("&gt;", ">")
                            .replace("&apos;", "'")
                            .replace("&amp;", "&")
                            .replace("&quot;", "\"");
                    m_tvRow.setText(Html.fromHtml(dayOff), TextView.BufferType.SPANNABLE);
                    m_tvRow.setLineSpacing(0, 1.3f);

                    jobManager.SetFont(m_tvRow);
                    linearLayout.addView(m_tvRow);
                    // Day off is the last row added to the business-hour section.
                    m_layoutBusinessHour.addView(linearLayout);
                }
            }

            // These three sections are hidden whenever a row exists, whatever the data holds.
            m_layoutDoctorInfo.setVisibility(View.GONE);
            m_layoutEmergencyTel.setVisibility(View.GONE);
            m_layoutProfessionalHospital.setVisibility(View.GONE);

            // From here on, each remaining section follows one rule: an empty column hides the
            // section, and any other value adds a single unescaped, HTML-parsed row to it.
            if (cursor.getString(cursor.getColumnIndex("MedicalSubjectInfo")).equals("")) {
                m_layoutMedicalSubject.setVisibility(View.GONE);
            } else {
                // Same row construction, margins and unescaping as the business-hour rows.
                LinearLayout linearLayout = new LinearLayout(getActivity());
                LayoutParams layout_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
                layout_param.setMargins(DataUtil.ApplyDimension(19), DataUtil.ApplyDimension(12), DataUtil.ApplyDimension(19), 0);
                linearLayout.setLayoutParams(layout_param);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                TextView m_tvTag = new TextView(getActivity());
                m_tvTag.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                String medicalSubjectInfo = cursor.getString(cursor.getColumnIndex("MedicalSubjectInfo"))
                        .replace("&lt;", "<")
                        .replace("&gt;", ">")
                        .replace("&apos;", "'")
                        .replace("&amp;", "&")
                        .replace("&quot;", "\"");
                m_tvTag.setText(Html.fromHtml(medicalSubjectInfo), TextView.BufferType.SPANNABLE);
                m_tvTag.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.gray_main_text));
                m_tvTag.setLineSpacing(0, 1.3f);

                jobManager.SetFont(m_tvTag);
                linearLayout.addView(m_tvTag);
                m_layoutMedicalSubject.addView(linearLayout);
            }

            // The special-clinic section is filled from the SpecialMedicalInfo column.
            if (cursor.getString(cursor.getColumnIndex("SpecialMedicalInfo")).equals("")) {
                m_layoutSpecialClinic.setVisibility(View.GONE);
            } else {
                LinearLayout linearLayout = new LinearLayout(getActivity());
                LayoutParams layout_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
                layout_param.setMargins(DataUtil.ApplyDimension(19), DataUtil.ApplyDimension(12), DataUtil.ApplyDimension(19), 0);
                linearLayout.setLayoutParams(layout_param);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                TextView m_tvTag = new TextView(getActivity());
                m_tvTag.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                String specialMedicalInfo = cursor.getString(cursor.getColumnIndex("SpecialMedicalInfo"))
                        .replace("&lt;", "<")
                        .replace("&gt;", ">")
                        .replace("&apos;", "'")
                        .replace("&amp;", "&")
                        .replace("&quot;", "\"");
                m_tvTag.setText(Html.fromHtml(specialMedicalInfo), TextView.BufferType.SPANNABLE);
                m_tvTag.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.gray_main_text));
                m_tvTag.setLineSpacing(0, 1.3f);

                jobManager.SetFont(m_tvTag);
                linearLayout.addView(m_tvTag);
                m_layoutSpecialClinic.addView(linearLayout);
            }

            // The medical-equipment section is filled from the MedicalEquipmentInfo column.
            if (cursor.getString(cursor.getColumnIndex("MedicalEquipmentInfo")).equals("")) {
                m_layoutMedicalEquipment.setVisibility(View.GONE);
            } else {
                LinearLayout linearLayout = new LinearLayout(getActivity());
                LayoutParams layout_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
                layout_param.setMargins(DataUtil.ApplyDimension(19), DataUtil.ApplyDimension(12), DataUtil.ApplyDimension(19), 0);
                linearLayout.setLayoutParams(layout_param);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                TextView m_tvTag = new TextView(getActivity());
                m_tvTag.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                String medicalEquipmentInfo = cursor.getString(cursor.getColumnIndex("MedicalEquipmentInfo"))
                        .replace("&lt;", "<")
                        .replace("&gt;", ">")
                        .replace("&apos;", "'")
                        .replace("&amp;", "&")
                        .replace("&quot;", "\"");
                m_tvTag.setText(Html.fromHtml(medicalEquipmentInfo), TextView.BufferType.SPANNABLE);
                m_tvTag.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.gray_main_text));
                m_tvTag.setLineSpacing(0, 1.3f);

                jobManager.SetFont(m_tvTag);
                linearLayout.addView(m_tvTag);
                m_layoutMedicalEquipment.addView(linearLayout);
            }

            // The location-guide section is filled from the LocationInfo column.
            if (cursor.getString(cursor.getColumnIndex("LocationInfo")).equals("")) {
                m_layoutLocationGuide.setVisibility(View.GONE);
            } else {
                LinearLayout linearLayout = new LinearLayout(getActivity());
                LayoutParams layout_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
                layout_param.setMargins(DataUtil.ApplyDimension(19), DataUtil.ApplyDimension(12), DataUtil.ApplyDimension(19), 0);
                linearLayout.setLayoutParams(layout_param);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                TextView m_tvTag = new TextView(getActivity());
                m_tvTag.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                String locationInfo = cursor.getString(cursor.getColumnIndex("LocationInfo"))
                        .replace("&lt;", "<")
                        .replace("&gt;", ">")
                        .replace("&apos;", "'")
                        .replace("&amp;", "&")
                        .replace("&quot;", "\"");
                m_tvTag.setText(Html.fromHtml(locationInfo), TextView.BufferType.SPANNABLE);
                m_tvTag.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.gray_main_text));
                m_tvTag.setLineSpacing(0, 1.3f);

                jobManager.SetFont(m_tvTag);
                linearLayout.addView(m_tvTag);
                m_layoutLocationGuide.addView(linearLayout);
            }

            // The transportation section is filled from the TransportationInfo column.
            if (cursor.getString(cursor.getColumnIndex("TransportationInfo")).equals("")) {
                m_layoutTransportationInfo.setVisibility(View.GONE);
            } else {
                LinearLayout linearLayout = new LinearLayout(getActivity());
                LayoutParams layout_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
                layout_param.setMargins(DataUtil.ApplyDimension(19), DataUtil.ApplyDimension(12), DataUtil.ApplyDimension(19), 0);
                linearLayout.setLayoutParams(layout_param);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                TextView m_tvTag = new TextView(getActivity());
                m_tvTag.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                String transportationInfo = cursor.getString(cursor.getColumnIndex("TransportationInfo"))
                        .replace("&lt;", "<")
                        .replace("&gt;", ">")
                        .replace("&apos;", "'")
                        .replace("&amp;", "&")
                        .replace("&quot;", "\"");
                m_tvTag.setText(Html.fromHtml(transportationInfo), TextView.BufferType.SPANNABLE);
                m_tvTag.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.gray_main_text));
                m_tvTag.setLineSpacing(0, 1.3f);

                jobManager.SetFont(m_tvTag);
                linearLayout.addView(m_tvTag);
                m_layoutTransportationInfo.addView(linearLayout);
            }

            // The parking section is filled from the ParkingInfo column, the last section in the
            // list.
            if (cursor.getString(cursor.getColumnIndex("ParkingInfo")).equals("")) {
                m_layoutParkingInfo.setVisibility(View.GONE);
            } else {
                LinearLayout linearLayout = new LinearLayout(getActivity());
                LayoutParams layout_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
                layout_param.setMargins(DataUtil.ApplyDimension(19), DataUtil.ApplyDimension(12), DataUtil.ApplyDimension(19), 0);
                linearLayout.setLayoutParams(layout_param);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                TextView m_tvTag = new TextView(getActivity());
                m_tvTag.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                String parkingInfo = cursor.getString(cursor.getColumnIndex("ParkingInfo"))
                        .replace("&lt;", "<")
                        .replace("&gt;", ">")
                        .replace("&apos;", "'")
                        .replace("&amp;", "&")
                        .replace("&quot;", "\"");
                m_tvTag.setText(Html.fromHtml(parkingInfo), TextView.BufferType.SPANNABLE);
                m_tvTag.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.gray_main_text));
                m_tvTag.setLineSpacing(0, 1.3f);

                jobManager.SetFont(m_tvTag);
                linearLayout.addView(m_tvTag);
                m_layoutParkingInfo.addView(linearLayout);
            }
        }

        // The cursor is closed here whether or not a row was found.
        cursor.close();

        // Requested only after location and the hospital name are set, because onMapReady reads
        // both when it places the marker.
        mGoogleMapView.getMapAsync(this);

        // Reverses the loading state set at the end of initHospitalInfo, so the details appear as
        // soon as the local data is in place, while the image and social links may still be
        // loading.
        m_layoutHospitalLoading.setVisibility(View.GONE);
        m_svHospitalInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the notice WebView with JavaScript, a bridge object for the page, and page-load
     * clients; the URL itself is loaded later by WCFCallback.
     */
    private void initNoticeInfo(LinearLayout rootView)
    {
        // WebView 초기화
        m_webView = rootView.findViewById(R.id.wv_notice);
        // JavaScript has to be enabled for the page to reach the bridge object registered on the
        // next line.
        m_webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the bridge under the name given here, for example by calling its
        // closeNotice method.
        m_webView.addJavascriptInterface(new JavaScriptInterface(getActivity()), "Healthwallet");
        m_webView.setWebChromeClient(new WebChromeClient());
        // setWebViewClient keeps only the client from the latest call, so the client set a few
        // lines below is the one in effect.
        m_webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        m_webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Redraws the WebView once a page has finished loading.
                m_webView.invalidate();
            }
        });

        // Sets the default font size to 14 and starts pages in overview mode, zoomed out to fit
        // the content width.
        m_webView.getSettings().setDefaultFontSize(14);
        m_webView.getSettings().setLoadWithOverviewMode(true);
    }

    // 자바스크립트 인터페이스
    class JavaScriptInterface {
        /**
         * Holds the activity passed in when the interface is created in initNoticeInfo.
         */
        Context mContext;

        /**
         * Receives getActivity() from initNoticeInfo, so it is null if the fragment is detached at
         * that point.
         */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        // 공지 화면 종료
        @JavascriptInterface
        public void closeNotice() {
            // Ends the whole host activity, not just this fragment; it throws if the fragment has
            // already been detached when the page calls it.
            Objects.requireNonNull(getActivity()).finish();
        }
    }



    /**
     * Forwards resume to the map view, which needs lifecycle calls from its host; the null check
     * covers the notice tab, where no map is bound.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (mGoogleMapView != null) {
            mGoogleMapView.onResume();
        }
    }

    @Override
    public void onPause()
    {
        // Pausing the map before the fragment's own pause keeps the map's state in step with its
        // host.
        if (mGoogleMapView != null) {
            mGoogleMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // The map view is torn down together with the fragment's view; after a view rebuild,
        // initHospitalInfo binds and creates a new one.
        if (mGoogleMapView != null) {
            mGoogleMapView.onDestroy();
        }
        super.onDestroyView();
    }

    /** OnMapReadyCallback Override Method **/
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // The coordinates come from the location field set in setHospitalInfo, or (0, 0) when no
        // row was found.
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        // A single marker is added, and it is not removed, on this map instance.
        MarkerOptions option = new MarkerOptions();
        option.position(latLng);
        // The marker title is the displayed hospital name, which is empty when no database row was
        // found.
        option.title(m_tvHospitalName.getText().toString());
        googleMap.addMarker(option);
        // Moves the camera without animation to the marker, at zoom level 15.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    /**
     * Turns the service's notice URL template into a concrete URL for the active hospital and
     * loads it into the WebView. A parse failure shows a short toast about the connection instead
     * of loading anything.
     */
    protected class WCFCallback implements WCFAsyncTask.OnWCFTaskCompleted
    {
        @Override
        public void onWCFTaskCompleted(String jsonData)
        {
            // Applies the same unwrapping as WCFCallback2: it drops the quotes around brackets and
            // removes every backslash before parsing.
            String responseData = jsonData.replace("\"[", "[").replace("\"]", "]").replace("\\", "");

            try {
                JSONObject jsonObject = new JSONObject(responseData);
                // Turns the placeholder into a format slot; for example "x/{appCode}/y" becomes
                // "x/%s/y", and with app code 12 the loaded URL is "x/12/y". Any other "%" in the
                // URL is also read by String.format below as a format specifier.
                noticeUrl = jsonObject.getString("url").replace("{appCode}", "%s");

                // Integer.valueOf throws NumberFormatException for a non-numeric app code, and
                // only JSONException is caught here.
                m_webView.loadUrl(String.format(noticeUrl, Integer.valueOf(dbCommonManager.getActiveHospitalAppCode())));
            } catch (JSONException e) {
                e.printStackTrace();
                // The application context is used, so the toast can be shown even if the fragment
                // has been detached by the time the callback runs.
                Toast.makeText(ApplicationContextProvider.getAppContext(), R.string.toast_internet_cannot_connect, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
