/*
 * Lets the user write a text message to a doctor chosen from a spinner and post it to a messenger
 * web service. onResume requests the doctor list for the active hospital app code. WCFCallback
 * parses the reply into StringWithTag items, each showing a doctor name and tagged with the doctor
 * id, and also records the hospital number and name. Picking an item stores the doctor id and
 * name; the Send area checks the memo and the doctor, builds a JSON payload and hands it to
 * SendMsgToServer, with m_bSending blocking repeats. WCFCallback2 clears that flag and, on a
 * "true" reply, saves hospital, doctor and message rows locally before a result dialog closes the
 * screen.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PostWCFAsyncTask;
import rensavik.mobile.hospital.library.common.WCFAsyncTask;

/**
 * The fields below carry state between the UI listeners, which run on the main thread, and the two
 * service callbacks.
 */
public class HWMessageAddActivity extends Activity {
    /**
     * The %s receives the active hospital app code in onResume.
     */
    private final String SERVICE_NAME_GETSERVICEDOCTORLIST = "api/messengers/hospitals/%s";
    /**
     * SendMsgToServer fills the %s with the whole JSON payload text, so a payload such as
     * {"type":"T"} yields the path "api/messengers/users{"type":"T"}".
     */
    private final String SERVICE_NAME_SENDUSERCONTENTS = "api/messengers/users%s";
    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened during field initialization, before onCreate, through the application context; it
     * supplies the active hospital database name and the app code used by the list request and the
     * local saves.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
    private ApplicationContextProvider globalApplication;
    private DBManager dbManager;
    /**
     * WCFCallback overwrites both hospital fields for each array element, so the last element's
     * values remain; if nothing is parsed they stay empty and SaveMsgToLocalDB skips the hospital
     * and doctor inserts.
     */
    private String m_strHospitalName = "";
    private String m_strHospitalNo = "";
    /**
     * An empty id means no doctor is chosen, and the Send handler refuses to post in that case.
     */
    private String m_strSelectedDoctorId = "";
    private String m_strSelectedDoctorName = "";
    private Spinner m_spinServiceDoctor;
    private EditText m_edMemo;
    /**
     * Snapshot of the memo taken when Send is pressed; SaveMsgToLocalDB stores this text rather
     * than whatever the field holds when the reply arrives.
     */
    private String m_strSentMemo = "";
    /**
     * Set by the Send handler and cleared first thing in WCFCallback2, so taps made while a post
     * is outstanding are ignored; if that callback never runs, the flag stays set.
     */
    private boolean m_bSending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hwmessage_add);

        // Per-hospital database chosen by name from the common database; it must be open before
        // Send, since GetUniqueKey and SaveMsgToLocalDB read and write it.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
        // The cast requires the application class to be ApplicationContextProvider; the object is
        // used for the resume and pause notifications.
        globalApplication = (ApplicationContextProvider) getApplication();

        ViewGroup layout = findViewById(R.id.activity_hwmessage_add);
        jobManager.SetFont(layout);

        RelativeLayout layoutSend = findViewById(R.id.layout_send_hwmessage);
        m_edMemo = findViewById(R.id.ed_memo);
        Button btnBack = findViewById(R.id.btn_back);
        View viewBtnBack = findViewById(R.id.v_btn_back);

        m_spinServiceDoctor = findViewById(R.id.spinner_servicedoctor);
        m_spinServiceDoctor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                         @Override
                                                         public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                                                             // Items come from the adapter built in WCFCallback,
                                                             // so each is a StringWithTag whose toString is the
                                                             // doctor name.
                                                             StringWithTag strItem = (StringWithTag) adapter.getItemAtPosition(position);

                                                             // A tag equal to the placeholder key clears the
                                                             // selected id; any other tag is taken as the doctor
                                                             // id.
                                                             if (!strItem.tag.equals("DEFAULT_MSG_SELECT_HOSPITAL")) {
                                                                 m_strSelectedDoctorId = (String) strItem.tag;
                                                                 m_strSelectedDoctorName = strItem.toString();
                                                             } else {
                                                                 m_strSelectedDoctorId = "";
                                                             }
                                                         }

                                                         @Override
                                                         public void onNothingSelected(AdapterView<?> parentView) {

                                                         }
                                                     }

        );
        // Title shown above the choices when the spinner opens as a dialog.
        m_spinServiceDoctor.setPrompt(getString(R.string.dialog_messenger_not_selected_doctor));

        // Imitates a hint with real text: on gaining focus the hint string is cleared and dark
        // text is set; on losing focus an empty field gets the hint back in grey. Because the hint
        // is real text, the non-blank checks in the back and send handlers count it as content.
        m_edMemo.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                if (m_edMemo.getText().toString().equals(getString(R.string.hint_messenger_how_to_use_message))) {
                    m_edMemo.setText(("").trim());
                    m_edMemo.setTextColor(Color.parseColor("#222222"));
                }
            } else {
                if (m_edMemo.getText().toString().equals("")) {
                    m_edMemo.setText(getString(R.string.hint_messenger_how_to_use_message));
                    m_edMemo.setTextColor(Color.parseColor("#AAAAAA"));
                }
            }
        });

        // back button 누를 시
        btnBack.setOnClickListener(view -> {
            // 작성 중인 데이터가 있는지 확인.
            if (!m_edMemo.getText().toString().trim().equals("")) {
                // Confirmation dialog that outside touches cannot dismiss: OK hides the keyboard
                // and closes the screen, while Cancel only closes the dialog.
                final Dialog dialogFinish = new Dialog(this);
                dialogFinish.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogFinish.setContentView(R.layout.dialog_default_msg_ok_cancel);
                dialogFinish.setCanceledOnTouchOutside(false);
                ViewGroup layoutDialog = dialogFinish.findViewById(R.id.dialog_default_msg_ok_cancel);
                jobManager.SetFont(layoutDialog);
                ((TextView) dialogFinish.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.dialog_close_without_save_message));
                (dialogFinish.findViewById(R.id.btn_ok)).setOnClickListener(innerView -> {
                    // The keyboard is hidden before finish, while the memo's window token is still
                    // valid.
                    HideKeyboard();
                    finish();
                    // Called right after finish so the exit uses the slide animation.
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
                    dialogFinish.dismiss();
                });
                (dialogFinish.findViewById(R.id.btn_cancel)).setOnClickListener(innerView -> dialogFinish.dismiss());
                dialogFinish.show();
            } else {
                finish();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
            }
        });

        // back 누를 시
        viewBtnBack.setOnClickListener(view -> {
            // 작성 중인 데이터가 있는지 확인.
            if (!m_edMemo.getText().toString().trim().equals("")) {
                // Same confirmation flow as the back button, for this separate tappable view.
                final Dialog dialogFinish = new Dialog(this);
                dialogFinish.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogFinish.setContentView(R.layout.dialog_default_msg_ok_cancel);
                dialogFinish.setCanceledOnTouchOutside(false);
                ViewGroup layoutDialog = dialogFinish.findViewById(R.id.dialog_default_msg_ok_cancel);
                jobManager.SetFont(layoutDialog);
                ((TextView) dialogFinish.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.dialog_close_without_save_message));
                (dialogFinish.findViewById(R.id.btn_ok)).setOnClickListener(innerView -> {

                    HideKeyboard();
                    finish();
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
                    dialogFinish.dismiss();
                });
                (dialogFinish.findViewById(R.id.btn_cancel)).setOnClickListener(innerView -> dialogFinish.dismiss());
                dialogFinish.show();
            } else {
                finish();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
            }
        });

        // 보내기 버튼 클릭 시
        layoutSend.setOnClickListener(view -> {
            // Checks run in order: blank memo first, then missing doctor; only when both pass is
            // the message posted.
            if (m_edMemo.getText().toString().trim().equals("")) {
                final Dialog dialogFinish = new Dialog(this);
                dialogFinish.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogFinish.setContentView(R.layout.dialog_default_msg_ok);
                dialogFinish.setCanceledOnTouchOutside(false);
                ViewGroup layoutDialog = dialogFinish.findViewById(R.id.dialog_default_msg_ok);
                jobManager.SetFont(layoutDialog);
                ((TextView) dialogFinish.findViewById(R.id.tv_guide_msg)).setText(getString(R.string.dialog_messenger_writing_message_none));
                (dialogFinish.findViewById(R.id.btn_ok)).setOnClickListener(innerView -> {
                    // Each warning dialog leaves the screen open and keeps the memo text.
                    HideKeyboard();
                    dialogFinish.dismiss();
                });
                dialogFinish.show();
            } else if (m_strSelectedDoctorId.equals("")) {
                final Dialog dialogFinish = new Dialog(this);
                dialogFinish.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogFinish.setContentView(R.layout.dialog_default_msg_ok);
                dialogFinish.setCanceledOnTouchOutside(false);
                ViewGroup layoutDialog = dialogFinish.findViewById(R.id.dialog_default_msg_ok);
                jobManager.SetFont(layoutDialog);
                ((TextView) dialogFinish.findViewById(R.id.tv_guide_msg)).setText(getString(R.string.dialog_messenger_not_selected_doctor));
                (dialogFinish.findViewById(R.id.btn_ok)).setOnClickListener(innerView -> {
                    HideKeyboard();
                    dialogFinish.dismiss();
                });
                dialogFinish.show();
            } else {
                // Drops repeated taps until WCFCallback2 reports the outcome of the current post.
                if (m_bSending) {
                    return;
                }
                m_bSending = true;
                m_strSentMemo = m_edMemo.getText().toString();
                JSONObject obj = new JSONObject();
                // The device's local time as "yyyy-MM-dd HH:mm:ss"; the same string goes into the
                // payload and, through WCFCallback2, into the local message row, so both record
                // one moment.
                String strCurDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                try {
                    // A JSONException here is only printed, and the payload is still sent with
                    // whatever keys were added before the failure.
                    obj.put("uniqueKey", jobManager.GetUniqueKey(dbManager));
                    obj.put("sendDate", strCurDate);
                    obj.put("doctorId", m_strSelectedDoctorId);
                    obj.put("contents", m_strSentMemo);
                    // The "T" type matches the type written by SaveMsgToLocalDB.
                    obj.put("type", "T");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The send date travels separately so the callback can store exactly the value
                // that was posted.
                SendMsgToServer(SERVICE_NAME_SENDUSERCONTENTS, obj.toString(), strCurDate);

            }
        });
    }

    /**
     * Formats the service path with strArg and starts the POST from a new thread; the outcome
     * arrives in WCFCallback2, which carries strSendDate to the local save.
     */
    private void SendMsgToServer(String strServiceName, String strArg, String strSendDate) {
        final String strSendMessageServiceUrl = "https://ws.messenger.example/service/";

        new Thread(() -> {
            // With the send template, the JSON text replaces the %s in the path.
            String strFormattedServiceName = String.format(strServiceName, strArg);

            // 서비스 호출
            PostWCFAsyncTask postMsgTask = new PostWCFAsyncTask(new WCFCallback2(strSendDate));
            // The first argument is the base URL joined to the formatted path; the other two are
            // passed through to the task unchanged.
            postMsgTask.execute(strSendMessageServiceUrl + strFormattedServiceName, "YOUR_SERVICE_USER", "YOUR_SERVICE_PASSWORD");
        }).start();
    }

    /**
     * Same confirm-before-leaving rule as the two back controls in onCreate.
     */
    @Override
    public void onBackPressed() {
        // 돌아가기 전에 작성 중인 데이터가 있는지 확인
        if (!m_edMemo.getText().toString().trim().equals("")) {
            final Dialog dialogFinish = new Dialog(this);
            dialogFinish.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogFinish.setContentView(R.layout.dialog_default_msg_ok_cancel);
            dialogFinish.setCanceledOnTouchOutside(false);
            ViewGroup layoutDialog = dialogFinish.findViewById(R.id.dialog_default_msg_ok_cancel);
            jobManager.SetFont(layoutDialog);
            ((TextView) dialogFinish.findViewById(R.id.tv_dialog_msg)).setText(getString(R.string.dialog_close_without_save_message));
            (dialogFinish.findViewById(R.id.btn_ok)).setOnClickListener(innerView -> {
                HideKeyboard();
                finish();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
                dialogFinish.dismiss();
            });
            (dialogFinish.findViewById(R.id.btn_cancel)).setOnClickListener(innerView -> dialogFinish.dismiss());
            dialogFinish.show();
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
        }
    }

    /**
     * Requests the doctor list on every resume, so returning to the screen fetches it again and
     * WCFCallback installs a new adapter, which resets the spinner's selection.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Paired with onActivityPaused in onPause so the application object sees this screen's
        // visibility changes.
        globalApplication.onActivityResumed();

        // Load the list of service doctors from the server
        final String strListServiceUrl = "https://ws.messenger.example/service/";
        // The active hospital app code fills the %s of the list path.
        String strFormattedServiceName = String.format(SERVICE_NAME_GETSERVICEDOCTORLIST, dbCommonManager.getActiveHospitalAppCode());

        // 서비스 호출
        WCFAsyncTask messageListTask = new WCFAsyncTask(new WCFCallback());
        messageListTask.execute(strListServiceUrl + strFormattedServiceName, "YOUR_SERVICE_USER", "YOUR_SERVICE_PASSWORD");

    }

    @Override
    protected void onPause() {
        super.onPause();

        globalApplication.onActivityPaused();
    }

    /**
     * Hides the soft keyboard using the memo field's window token; requireNonNull throws if the
     * input service cannot be obtained.
     */
    private void HideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        Objects.requireNonNull(imm).hideSoftInputFromWindow(m_edMemo.getWindowToken(), 0);
    }

    /**
     * Shared by the success and failure paths; OK always finishes the activity, so even a failed
     * send leaves the screen once the user acknowledges it.
     */
    private void ShowResultDialog(String strMessage) {
        final Dialog dialogFinish = new Dialog(this);
        dialogFinish.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogFinish.setContentView(R.layout.dialog_default_msg_ok);
        dialogFinish.setCanceledOnTouchOutside(false);
        ViewGroup layoutDialog = dialogFinish.findViewById(R.id.dialog_default_msg_ok);
        jobManager.SetFont(layoutDialog);
        ((TextView) dialogFinish.findViewById(R.id.tv_guide_msg)).setText(strMessage);
        (dialogFinish.findViewById(R.id.btn_ok)).setOnClickListener(innerView -> {
            finish();
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
            dialogFinish.dismiss();
        });
        dialogFinish.show();
    }

    /**
     * Reached only from WCFCallback2 after a "true" reply; strMessage is the text shown in the
     * final dialog.
     */
    private void SaveMsgToLocalDB(String strSendDate, String strMessage) {
        // The text is the one captured when Send was pressed, so it matches what was sent.
        String strMessageContents = m_strSentMemo;

        // Service doctor is not saved if hospital information does not exists.
        if (!m_strHospitalName.equals("") && !m_strHospitalNo.equals("")) {
            // The doctor row is saved only together with the hospital row, so both depend on the
            // hospital fields set by WCFCallback; the app code is stored as a string.
            dbManager.insertHospitalInfo(m_strHospitalName, m_strHospitalNo, String.valueOf(dbCommonManager.getActiveHospitalAppCode()));
            dbManager.insertDoctorInfo(m_strSelectedDoctorId, m_strSelectedDoctorName, String.valueOf(dbCommonManager.getActiveHospitalAppCode()));
        }

        // The id returned here is passed as the first argument of the message insert below.
        int nServiceDoctorFromId = dbManager.insertHWMessageFrom(String.valueOf(dbCommonManager.getActiveHospitalAppCode()), m_strSelectedDoctorId, 0);

        // The main user id is stored as the last column of the message row.
        int nMainUserId = dbManager.getUserIdMain();

        // 작성한 메시지를 로컬DB에 저장.
        dbManager.insertHWMessage(nServiceDoctorFromId, strMessageContents, strSendDate, 1, "T", 0, "", nMainUserId);

        // Shown only after the database writes, so closing the dialog cannot interrupt them.
        ShowResultDialog(strMessage);
    }

    /**
     * Turns the doctor-list reply into spinner items and installs the adapter, whether or not
     * parsing succeeded.
     */
    protected class WCFCallback implements WCFAsyncTask.OnWCFTaskCompleted {
        @Override
        public void onWCFTaskCompleted(String result) {
            // JSonParsing
            result = result.replace("\"[", "[");
            // Together with the line above, this unwraps an array sent as a quoted string with
            // escaped quotes, so the text "[{\"doctorId\":\"7\"}]" in quotes becomes
            // [{"doctorId":"7"}]; any backslash inside names is removed as well.
            result = result.replace("\"]", "]");
            result = result.replace("\\", "");

            final List<StringWithTag> listDoctorInfoTmp = new ArrayList<>();
            try {
                // If parsing fails partway, items added before the bad element remain and are
                // still shown through the finally block.
                JSONArray arr = new JSONArray(result);
                if (arr.length() > 0) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);

                        String strServiceDoctorIdTmp = obj.getString("doctorId");
                        String strServiceDoctorNameTmp = obj.getString("doctorName");
                        // Overwritten on each iteration, so the last element's hospital number and
                        // name remain.
                        m_strHospitalNo = obj.getString("hospitalNo");
                        m_strHospitalName = obj.getString("hospitalName");

                        // The name is the text the spinner shows, and the id is the tag that
                        // onItemSelected reads back.
                        listDoctorInfoTmp.add(new StringWithTag(strServiceDoctorNameTmp, strServiceDoctorIdTmp));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // List 설정
                final ArrayAdapter<StringWithTag> dataAdapter = new ArrayAdapter<StringWithTag>(HWMessageAddActivity.this,
                        android.R.layout.simple_spinner_item, listDoctorInfoTmp) {
                    // Applies the app font to the closed spinner view; the cast relies on the
                    // platform item layout being a TextView.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView v = (TextView) super.getView(position, convertView, parent);
                        jobManager.SetFont(v);
                        return v;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        // Applies the same font to each row of the open drop-down list.
                        TextView v = (TextView) super.getDropDownView(position, convertView, parent);
                        jobManager.SetFont(v);
                        return v;
                    }
                };
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Runs in finally, so even an empty list replaces the previous adapter and clears
                // the old choices.
                m_spinServiceDoctor.setAdapter(dataAdapter);
            }
        }
    }

    /**
     * Keeps the send date chosen when Send was pressed so the saved row matches the posted
     * payload.
     */
    protected class WCFCallback2 implements PostWCFAsyncTask.OnWCFTaskCompletedPost {
        private final String m_strSendDate;

        WCFCallback2(String strSendData) {
            m_strSendDate = strSendData;
        }

        @Override
        public void onWCFTaskCompletedPost(String result) {
            // The guard is cleared before the reply is inspected, so it is released on both
            // success and failure.
            m_bSending = false;

            result = result.replace("\"[", "[");
            result = result.replace("\"]", "]");
            result = result.replace("\\", "");
            // Removing the line separator lets a reply like "true" followed by a newline compare
            // equal below.
            result = result.replace(Objects.requireNonNull(System.getProperty("line.separator")), "");

            try {
                // Only the exact text "true" counts as success; anything else, including an empty
                // reply, shows the failure dialog.
                if (result.equals("true")) {
                    String strResultMsg = getString(R.string.toast_messenger_message_success_to_send);
                    SaveMsgToLocalDB(m_strSendDate, strResultMsg);
                } else {
                    String strResultMsg = getString(R.string.toast_messenger_message_fail_to_send);
                    ShowResultDialog(strResultMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pairs display text with a tag object; ArrayAdapter renders each item through toString, so
     * the spinner shows only the text.
     */
    class StringWithTag {
        final String string;
        final Object tag;

        StringWithTag(String stringPart, Object tagPart) {
            string = stringPart;
            tag = tagPart;
        }

        /**
         * Returning the text alone lets the adapter display it and lets onItemSelected use it as
         * the doctor name.
         */
        @Override
        public String toString() {
            return string;
        }
    }
}
