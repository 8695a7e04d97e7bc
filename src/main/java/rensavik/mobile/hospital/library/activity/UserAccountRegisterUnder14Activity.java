/*
 * Collects a name, birth date, own phone number, parent phone number and gender for a user under
 * 14, and returns them to the caller without storing anything. Intent extras choose the guide text
 * and whether the parent phone is prefilled and locked. A text watcher on each of the four fields
 * re-checks the whole form on every edit and turns the add button on or off. Confirming the dialog
 * puts the values into result extras, with dashes removed from both phones, and finishes with
 * RESULT_OK.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.JobManager;

public class UserAccountRegisterUnder14Activity extends Activity {

    private ApplicationContextProvider  globalApplication;
    private final JobManager            jobManager              = JobManager.getInstance();
    /**
     * Defaults to 1 when the extra is missing, which selects the main-account guide text.
     */
    private Integer                     isMainAccount;
    /**
     * getStringExtra yields null when the extra is absent, and initLayout calls equals on it, so
     * callers pass an empty string when the parent phone should be typed in.
     */
    private String                      parentPhoneNumber;

    /**
     * Holds "1" for male and "0" for female and is returned as "userGender".
     */
    private String                      gender;

    /**
     * Kept as fields because setTypeButtonSelected restyles both buttons outside initLayout.
     */
    Button btnMale;
    Button btnFemale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account_under_14_add);

        globalApplication   = (ApplicationContextProvider) getApplication();
        ViewGroup viewGroup = findViewById(R.id.activity_user_account_under_14_add);
        jobManager.SetFont(viewGroup);

        isMainAccount       =   getIntent().getIntExtra("isMainAccount", 1);
        parentPhoneNumber   =   getIntent().getStringExtra("parentPhoneNumber");

        // 초기 Gender 값은 남자
        gender = "1";

        initLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalApplication.onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        globalApplication.onActivityPaused();
    }

    @Override
    public void onBackPressed() {
        backButtonProcess();
    }

    private void backButtonProcess() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void initLayout() {

        // Local because only the listeners created in this method use them, and they capture them
        // directly.
        TextView            guide01, guide02;
        EditText            edUserName, edUserBirthDate, edUserPhoneNumber, edUserParentPhoneNumber;
        final Button        btnUserAdd;

        guide01             =   findViewById(R.id.tv_account_under_14_guide_01);
        guide02             =   findViewById(R.id.tv_account_under_14_guide_02);

        edUserName          =   findViewById(R.id.ed_account_under_14_user_name);
        edUserBirthDate     =   findViewById(R.id.ed_account_under_14_birth_date);
        edUserPhoneNumber   =   findViewById(R.id.ed_account_under_14_phone_number);
        edUserParentPhoneNumber  =   findViewById(R.id.ed_account_under_14_parent_phone_number);

        btnMale             =   findViewById(R.id.btn_account_under_14_male);
        btnFemale           =   findViewById(R.id.btn_account_under_14_female);

        btnUserAdd          =   findViewById(R.id.btn_account_under_14_add);

        RelativeLayout btnBack          = findViewById(R.id.layout_btn_back);

        btnBack.setOnClickListener(
                view -> backButtonProcess());

        guide02.setText(Html.fromHtml(getString(R.string.caption_user_account_14_under_guide_02)));

        // All four watchers apply one rule. The button is enabled and turquoise only when the name
        // is non-empty, the birth date is exactly 8 characters and both phones are non-empty;
        // otherwise it is disabled and gray.
        edUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!editable.toString().equals("")) {
                    // Only the length of the birth date is checked, not its characters: "20150402"
                    // passes and "2015042" does not.
                    if(edUserBirthDate.getText().toString().length() == 8 && !edUserPhoneNumber.getText().toString().equals("") && !edUserParentPhoneNumber.getText().toString().equals("")) {
                        btnUserAdd.setEnabled(true);
                        btnUserAdd.setBackgroundColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.turquoise_main));
                    } else {
                        btnUserAdd.setEnabled(false);
                        btnUserAdd.setBackgroundColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.gray_main_bg));
                    }
                } else {
                    btnUserAdd.setEnabled(false);
                    btnUserAdd.setBackgroundColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.gray_main_bg));
                }
            }
        });

        // Runs the same check whenever the birth date is edited.
        edUserBirthDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!editable.toString().equals("")) {
                    // Here the field's own length is re-read from the view after the non-empty
                    // test, so 1 to 7 characters keep the button disabled.
                    if(!edUserName.getText().toString().equals("") && !edUserPhoneNumber.getText().toString().equals("") && !edUserParentPhoneNumber.getText().toString().equals("") && edUserBirthDate.getText().toString().length() == 8) {
                        btnUserAdd.setEnabled(true);
                        btnUserAdd.setBackgroundColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.turquoise_main));
                    } else {
                        btnUserAdd.setEnabled(false);
                        btnUserAdd.setBackgroundColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.gray_main_bg));
                    }
                } else {
                    btnUserAdd.setEnabled(false);
                    btnUserAdd.setBackgroundColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.gray_main_bg));
                }
            }
        });

        // The framework watcher inserts dashes as the user types; that formatted text is what the
        // non-empty check sees, and the dashes are removed again when the result is built.
        edUserPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public synchronized void afterTextChanged(Editable editable) {
                // Must run first so the formatting is applied before the form is re-checked.
                super.afterTextChanged(editable);

                if(!editable.toString().equals("")) {
                    if(!edUserName.getText().toString().equals("") && edUserBirthDate.getText().toString().length() == 8 && !edUserParentPhoneNumber.getText().toString().equals("")) {
                        btnUserAdd.setEnabled(true);
                        btnUserAdd.setBackgroundColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.turquoise_main));
                    } else {
                        btnUserAdd.setEnabled(false);
                        btnUserAdd.setBackgroundColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.gray_main_bg));
                    }
                } else {
                    btnUserAdd.setEnabled(false);
                    btnUserAdd.setBackgroundColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.gray_main_bg));
                }
            }
        });

        // Registered before the prefill below, so setText on a passed-in parent number also runs
        // this check; with the other fields still empty, the button stays disabled.
        edUserParentPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public synchronized void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);

                if(!editable.toString().equals("")) {
                    if(!edUserName.getText().toString().equals("") && edUserBirthDate.getText().toString().length() == 8 && !edUserPhoneNumber.getText().toString().equals("")) {
                        btnUserAdd.setEnabled(true);
                        btnUserAdd.setBackgroundColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.turquoise_main));
                    } else {
                        btnUserAdd.setEnabled(false);
                        btnUserAdd.setBackgroundColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.gray_main_bg));
                    }
                } else {
                    btnUserAdd.setEnabled(false);
                    btnUserAdd.setBackgroundColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.gray_main_bg));
                }
            }
        });

        // Exactly 1 picks the main-account guide; any other value picks the family-account guide.
        if(isMainAccount == 1) {
            guide01.setText(getResources().getString(R.string.caption_user_account_main_14_under_guide_01));
        } else {
            guide01.setText(getResources().getString(R.string.caption_user_account_family_14_under_guide_01));
        }

        // An empty extra leaves the parent phone editable; otherwise the number is shown and the
        // field is locked.
        if(parentPhoneNumber.equals("")) {
            edUserParentPhoneNumber.setEnabled(true);
        } else {
            edUserParentPhoneNumber.setText(parentPhoneNumber);
            edUserParentPhoneNumber.setEnabled(false);
        }

        // 1 selects male and 2 selects female; see setTypeButtonSelected.
        btnMale.setOnClickListener(
                view -> setTypeButtonSelected(1));

        btnFemale.setOnClickListener(
                view -> setTypeButtonSelected(2));

        btnUserAdd.setOnClickListener(
                view -> {
                    // A confirmation dialog stands between the enabled button and returning the
                    // data.
                    final Dialog dialog = new Dialog(UserAccountRegisterUnder14Activity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
                    dialog.setCanceledOnTouchOutside(false);
                    ViewGroup viewGroup = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
                    jobManager.SetFont(viewGroup);

                    TextView dialogMsg = dialog.findViewById(R.id.tv_dialog_msg);
                    dialogMsg.setText(R.string.dialog_account_under_14_message);

                    Button btnOk = dialog.findViewById(R.id.btn_ok);
                    btnOk.setOnClickListener(
                            view1 -> {
                                // These keys are the only data handed back; the caller reads them
                                // from the result intent.
                                Bundle extras = new Bundle();
                                extras.putString("userName", edUserName.getText().toString());
                                extras.putString("userBirthDate", edUserBirthDate.getText().toString());
                                extras.putString("userGender", gender);
                                // Dashes from the formatting watcher are stripped: "010-1234-5678"
                                // becomes "01012345678".
                                extras.putString("userPhoneNumber", edUserPhoneNumber.getText().toString().replace("-", ""));
                                extras.putString("userParentPhoneNumber", edUserParentPhoneNumber.getText().toString().replace("-", ""));

                                Intent intent = new Intent();
                                intent.putExtras(extras);
                                // setResult comes before finish so the caller receives these
                                // extras.
                                setResult(RESULT_OK, intent);
                                dialog.dismiss();
                                finish();
                            });
                    Button btnCancel = dialog.findViewById(R.id.btn_cancel);
                    btnCancel.setOnClickListener(
                            view12 -> dialog.dismiss());
                    dialog.show();
                });
    }

    // type 2 selects female ("0"), anything else male ("1")
    private void setTypeButtonSelected(int type) {
        if(type == 2) {
            // The button styles and the gender value change together, so the highlighted button
            // always matches the value that will be returned.
            btnMale.setBackgroundResource(R.drawable.btn_border_default_inactive);
            btnMale.setTextColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.gray_sub_text));

            btnFemale.setBackgroundResource(R.drawable.btn_border_default_active);
            btnFemale.setTextColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.gray_main_text));

            gender = "0";
        } else {
            btnMale.setBackgroundResource(R.drawable.btn_border_default_active);
            btnMale.setTextColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.gray_main_text));

            btnFemale.setBackgroundResource(R.drawable.btn_border_default_inactive);
            btnFemale.setTextColor(ContextCompat.getColor(UserAccountRegisterUnder14Activity.this, R.color.gray_sub_text));

            gender = "1";
        }
    }
}
