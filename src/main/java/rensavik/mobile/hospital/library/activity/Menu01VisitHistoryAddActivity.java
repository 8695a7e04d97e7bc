/*
 * Lets the user record a new visit note (date, time, doctor, memo and note type), attach photos
 * from the camera or gallery, and then write the note through DBManager. On creation it opens the
 * active hospital database and builds a time-based result id that links the note to its images. It
 * also fills the date and time labels with the current moment. Each image is stored as soon as it
 * is added: SetImage writes a file, adds a list entry and a database row, and SetRegisteredImages
 * redraws the thumbnail strip with the add tile at the end. Adding a picture first asks for
 * storage permission, then camera permission, then shows a chooser; the chosen image comes back
 * through onActivityResult.
 */
package rensavik.mobile.hospital.library.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.CustomTypefaceSpan;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PermissionRequest;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.control.FlowLayout;

public class Menu01VisitHistoryAddActivity extends Activity
{
	/**
	 * Shared singleton; in this class it is used only to apply the app font to the screen and to
	 * each dialog.
	 */
	private final JobManager jobManager = JobManager.getInstance();
	/**
	 * Opened when the field is initialised; onCreate asks it for the name of the active hospital
	 * database.
	 */
	private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
	/**
	 * Assigned in onCreate, so nothing that uses it (setRadioButtonValue, onResume, saving, image
	 * rows) may run earlier.
	 */
	private DBManager dbManager;
	/**
	 * A new handler is created on each successful save; it posts the delayed close of the progress
	 * dialog and the screen.
	 */
	private Handler mHandler;
	/**
	 * The delayed runnable closes the screen only while this dialog is still showing.
	 */
	private ProgressDialog mProgressDialog;

	private TextView m_tvTestDate, m_tvTestTime;
	private EditText m_edDoctor, m_edMemo, m_edNoteType;
	private RadioGroup m_radioGroupType;
	private FlowLayout m_layoutImage;

	/**
	 * Generated once per screen instance. It is passed with the note insert, every image insert
	 * and delete, and the image viewer intent, which ties them all together.
	 */
	private String m_strHWResultId = "";
	/**
	 * Read in onResume from the "selectedUserId" extra, falling back to the main user id from the
	 * database.
	 */
	private int mSelectedUserId;
	/**
	 * Self reference used as the Context for permission requests, dialogs and toasts created
	 * inside lambdas.
	 */
	private Menu01VisitHistoryAddActivity mHistoryAddActivity = null;
	private ApplicationContextProvider globalApplication;
	/**
	 * Each entry holds IMAGETAG (the millisecond timestamp id) and IMAGEPATH (a path relative to
	 * SystemUtil's default folder). SetRegisteredImages falls back to an IMAGEBITMAP entry when
	 * the file is missing. Adding is refused once the list holds five entries.
	 */
	private final ArrayList<HashMap<String, Object>> m_aryRegisteredImages = new ArrayList<>();

	/**
	 * Activity-result codes for the gallery pick (2) and the camera capture (1). The two codes
	 * below are permission request codes, which arrive through a separate callback.
	 */
	private final int RESULT_LOAD_IMG = 2;
	private static final int REQUEST_TAKE_PHOTO = 1;
	private static final int REQUEST_CODE_STORAGE = 1001;
	private static final int REQUEST_CODE_CAMERA = 1002;

	/**
	 * View format: used for today's label and to parse the label on save. Picker format: used for
	 * the label after a date is picked. DB format: the stored date.
	 */
	private String mDateFormat;
	private String mDateFormatForDB;
	private String mDateFormatForView;
	/**
	 * Takes the am/pm caption, the 12-hour value and the minute, in that order.
	 */
	private String mTimeFormat;

	/**
	 * mMonth is kept 1-based; it is converted back to 0-based when the date picker opens.
	 */
	private int mYear, mMonth, mDay, mHourOfDay, mMinute;

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu01_visithistory_add);

		// Must run before setRadioButtonValue and onResume, both of which query dbManager.
		dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

		globalApplication = (ApplicationContextProvider)getApplication();
		mHistoryAddActivity = this;

		ViewGroup contentView = findViewById(R.id.menu01_visithistory_add);
		// Applies the app font to every view in the inflated layout.
		jobManager.SetFont(contentView);

		mDateFormatForView = getString(R.string.format_history_date_for_picker);
		mDateFormat = getString(R.string.format_history_date_picker);
		mDateFormatForDB = getString(R.string.format_db_date);
		mTimeFormat = getString(R.string.format_history_detail_date_time_picker);
		// All images added on this screen share this id until the activity is recreated.
		m_strHWResultId = GetUserHWResultId();

		m_layoutImage = this.findViewById(R.id.layout_image);
		m_edDoctor = findViewById(R.id.ed_doctor);
		m_edMemo = findViewById(R.id.ed_memo);
		m_tvTestDate = findViewById(R.id.tv_test_date);
		m_tvTestTime = findViewById(R.id.tv_test_time);
		Button btn_back = findViewById(R.id.btn_back);
		Button btn_check = findViewById(R.id.btn_check);

		m_radioGroupType = findViewById(R.id.radioGroup_visit_note_type);
		m_edNoteType = findViewById(R.id.ed_visit_note_type);

		// Seeds the picker state with the current time, so the dialogs open there and a save
		// without picking stores now.
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH) + 1; // start from 0
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHourOfDay = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

		// The initial label uses the view format because SaveRecord parses the label with that
		// same format.
		SimpleDateFormat formatter = new SimpleDateFormat(mDateFormatForView, Locale.getDefault());
		Date today = new Date();
		m_tvTestDate.setText(formatter.format(today));

		String[] amPmString = { getString(R.string.caption_history_am), getString(R.string.caption_history_pm) };
		// Hours 12 to 23 select the pm caption. For example, 13:05 shows pm 1:05 and 12:30 shows
		// pm 12:30. Only hours above 12 are reduced, so 00:15 shows am with hour 0.
		int hour = mHourOfDay > 11 ? 1 : 0;
		m_tvTestTime.setText(String.format(mTimeFormat, amPmString[hour], mHourOfDay > 12 ? mHourOfDay - 12 : mHourOfDay, mMinute));

		// Preselects the note type from the app classification. SaveRecord relies on some button
		// being checked.
		setRadioButtonValue();

		// DatePickerDialog expects a 0-based month, hence mMonth - 1.
		m_tvTestDate.setOnClickListener(v -> new DatePickerDialog(Menu01VisitHistoryAddActivity.this, dateSetListener, mYear, mMonth - 1, mDay).show());

		// Passing false opens the picker in 12-hour mode.
		m_tvTestTime.setOnClickListener(v -> new TimePickerDialog(Menu01VisitHistoryAddActivity.this, timeSetListener, mHourOfDay, mMinute, false).show());

		// Asks for confirmation only when the memo has non-blank text. Images are already in the
		// database, so they do not trigger the prompt.
		btn_back.setOnClickListener(v ->
		{
			if(!m_edMemo.getText().toString().trim().equals(""))
			{
				final Dialog dialog_save = new Dialog(Menu01VisitHistoryAddActivity.this);
				dialog_save.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog_save.setContentView(R.layout.dialog_default_msg_ok_cancel);
				dialog_save.setCanceledOnTouchOutside(false);
				ViewGroup dialogLayout = dialog_save.findViewById(R.id.dialog_default_msg_ok_cancel);
				jobManager.SetFont(dialogLayout);
				TextView tv_msg = dialog_save.findViewById(R.id.tv_dialog_msg);
				tv_msg.setText(getString(R.string.dialog_close_without_save_message));

				Button btn_ok = dialog_save.findViewById(R.id.btn_ok);
				btn_ok.setOnClickListener(v1 ->
				{
					HideKeyboard();
					// RESULT_OK is returned even when the user leaves without saving.
					setResult(RESULT_OK, new Intent());
					finish();
					overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
				});

				Button btn_cancel = dialog_save.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(v12 -> dialog_save.dismiss());
				dialog_save.show();
			}
			else
			{
				HideKeyboard();
				setResult(RESULT_OK, new Intent());
				finish();
				overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
			}
		});

		// Same discard-confirmation behaviour as btn_back, bound to the v_btn_back view.
		findViewById(R.id.v_btn_back).setOnClickListener(v ->
		{
			if(!m_edMemo.getText().toString().trim().equals(""))
			{
				final Dialog dialog_save = new Dialog(Menu01VisitHistoryAddActivity.this);
				dialog_save.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog_save.setContentView(R.layout.dialog_default_msg_ok_cancel);
				dialog_save.setCanceledOnTouchOutside(false);
				ViewGroup dialogLayout = dialog_save.findViewById(R.id.dialog_default_msg_ok_cancel);
				jobManager.SetFont(dialogLayout);
				TextView tv_msg = dialog_save.findViewById(R.id.tv_dialog_msg);
				tv_msg.setText(getString(R.string.dialog_close_without_save_message));

				Button btn_ok = dialog_save.findViewById(R.id.btn_ok);
				btn_ok.setOnClickListener(v13 ->
				{
					HideKeyboard();
					setResult(RESULT_OK, new Intent());
					finish();
					overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
				});

				Button btn_cancel = dialog_save.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(v14 -> dialog_save.dismiss());
				dialog_save.show();
			}
			else
			{
				HideKeyboard();
				setResult(RESULT_OK, new Intent());
				finish();
				overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
			}
		});

		// SaveRecord inserts the note and, as written, returns true, so the progress dialog
		// follows every insert.
		btn_check.setOnClickListener(v ->
		{
			if (SaveRecord())
			{
				// The click runs on the main thread, so this handler posts back to the main
				// looper.
				mHandler = new Handler();

				// Already on the UI thread here, so the block runs at once.
				runOnUiThread(() ->
				{
					/*저장 중 표시할 메시지 설정*/
					String sMessage = getString(R.string.dialog_visit_history_save_record);
					/*폰트 적용하기위해 SpannableString 적용*/
					SpannableString s = new SpannableString(sMessage);
					// The font is loaded from assets each time a save runs.
					Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
					s.setSpan(new CustomTypefaceSpan("", externalFont), 0, s.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					/*색상 적용*/
					int color = ContextCompat.getColor(Menu01VisitHistoryAddActivity.this, R.color.gray_main_text);
					s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
					mProgressDialog = ProgressDialog.show(Menu01VisitHistoryAddActivity.this, null, s, true);
					final int delay = 1000; //milliseconds
					// After one second the dialog is dismissed and the screen finishes with
					// RESULT_OK. If the dialog is already gone, nothing happens.
					mHandler.postDelayed(() ->
					{
						try
						{
							if ((mProgressDialog != null) && mProgressDialog.isShowing())
							{
								mProgressDialog.dismiss();
								setResult(RESULT_OK, new Intent());
								finish();
								overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}, delay);
				});
			}
		});

		// Mirrors btn_check for the v_btn_check view.
		findViewById(R.id.v_btn_check).setOnClickListener(v ->
		{
			if (SaveRecord())
			{
				mHandler = new Handler();

				runOnUiThread(() ->
				{
					/*저장 중 표시할 메시지 설정*/
					String sMessage = getString(R.string.dialog_visit_history_save_record);
					/*폰트 적용하기위해 SpannableString 적용*/
					SpannableString s = new SpannableString(sMessage);
					Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/nanumbarungothic.ttf");
					s.setSpan(new CustomTypefaceSpan("", externalFont), 0, s.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					/*색상 적용*/
					int color = ContextCompat.getColor(Menu01VisitHistoryAddActivity.this, R.color.gray_main_text);
					s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
					mProgressDialog = ProgressDialog.show(Menu01VisitHistoryAddActivity.this, null, s, true);
					final int delay = 1000; //milliseconds
					mHandler.postDelayed(() ->
					{
						try
						{
							if ((mProgressDialog != null) && mProgressDialog.isShowing())
							{
								mProgressDialog.dismiss();
								setResult(RESULT_OK, new Intent());
								finish();
								overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}, delay);
				});
			}
		});
	}

	/**
	 * Runs again after returning from the image viewer, camera or gallery, rebuilding the strip
	 * from m_aryRegisteredImages each time.
	 */
	protected void onResume()
	{
		super.onResume();
		// Tells the application object that this screen is in the foreground; it is paired with
		// onActivityPaused in onPause.
		globalApplication.onActivityResumed();
		SetRegisteredImages();
		mSelectedUserId = getIntent().getIntExtra("selectedUserId", dbManager.getUserIdMain());
	}

	protected void onPause()
	{
		super.onPause();
		globalApplication.onActivityPaused();
	}

	/**
	 * The picker reports a 0-based month. It is stored 1-based, and the label is rebuilt with the
	 * picker format from year, 1-based month and day.
	 */
	private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			mYear = year;
			mMonth = monthOfYear + 1;
			mDay = dayOfMonth;
			String dateString;

			dateString = String.format(mDateFormat, year, mMonth, dayOfMonth);

			m_tvTestDate.setText(dateString);
		}
	};


    /**
     * Builds an unpadded "H:M" string, so 9:05 becomes "9:5". ConvertTimeToViewFormat splits it
     * and parses both parts back to integers, so the missing padding does not change the displayed
     * text.
     */
    @SuppressLint("DefaultLocale")
	private final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			mHourOfDay = hourOfDay;
			mMinute = minute;

			m_tvTestTime.setText(ConvertTimeToViewFormat(String.format(Locale.getDefault(), "%d:%d", hourOfDay, minute)));
		}
	};

	/**
	 * Uses the same discard-confirmation rule as the on-screen back buttons.
	 */
	@Override
	public void onBackPressed()
	{
		if(!m_edMemo.getText().toString().trim().equals(""))
		{
			final Dialog dialog_save = new Dialog(Menu01VisitHistoryAddActivity.this);
			dialog_save.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog_save.setContentView(R.layout.dialog_default_msg_ok_cancel);
			dialog_save.setCanceledOnTouchOutside(false);
			ViewGroup dialogLayout = dialog_save.findViewById(R.id.dialog_default_msg_ok_cancel);
			jobManager.SetFont(dialogLayout);
			TextView tv_msg = dialog_save.findViewById(R.id.tv_dialog_msg);
			tv_msg.setText(getString(R.string.dialog_close_without_save_message));

			Button btn_ok = dialog_save.findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(v ->
			{
				HideKeyboard();
				setResult(RESULT_OK, new Intent());
				finish();
				overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
			});

			Button btn_cancel = dialog_save.findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(v -> dialog_save.dismiss());
			dialog_save.show();
		}
		else
		{
			HideKeyboard();
			setResult(RESULT_OK, new Intent());
			finish();
			overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
		}
	}

	/**
	 * Hides the soft keyboard using each field's window token. requireNonNull throws if the input
	 * method service is unavailable.
	 */
	private void HideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		Objects.requireNonNull(imm).hideSoftInputFromWindow(m_edDoctor.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(m_edMemo.getWindowToken(), 0);
	}

	/**
	 * Opens the image viewer for a thumbnail. The tag it sends is the thumbnail's position in the
	 * strip ("0", "1", ...), not its IMAGETAG.
	 */
	class ClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(Menu01VisitHistoryAddActivity.this, Menu01VisitHistoryImageActivity.class);
			intent.putExtra("HWResultId", m_strHWResultId);
			intent.putExtra("ImageIndex", v.getTag().toString());
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	/**
	 * A storage grant leads on to the camera request. If that call returns non-zero, the chooser
	 * is shown here; otherwise the chooser waits for the REQUEST_CODE_CAMERA result. A denial only
	 * shows a toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == REQUEST_CODE_STORAGE)
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				PermissionRequest permissionRequest = new PermissionRequest.Builder(mHistoryAddActivity)
						.setTitle(getString(R.string.dialog_permission_title))
						.setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_visit_history), getString(R.string.permission_camera_title)))
						.create();
				int result = permissionRequest.requestPermission(Manifest.permission.CAMERA, REQUEST_CODE_CAMERA, activity -> Toast.makeText(mHistoryAddActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_camera_title)), Toast.LENGTH_SHORT).show());

				if (result != 0) {
				final Dialog dialog_add = new Dialog(mHistoryAddActivity);
				dialog_add.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog_add.setContentView(R.layout.dialog_add_picture);
				ViewGroup dialogLayout = dialog_add.findViewById(R.id.dialog_add_picture);
				jobManager.SetFont(dialogLayout);
				Button btn_camera = dialog_add.findViewById(R.id.btn_open_camera);
				btn_camera.setOnClickListener(v ->
				{
					dispatchTakePictureIntent();
					dialog_add.dismiss();
				});

				Button btn_storage = dialog_add.findViewById(R.id.btn_open_gallery);
				btn_storage.setOnClickListener(v ->
				{
					Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					startActivityForResult(i, RESULT_LOAD_IMG);
					dialog_add.dismiss();
				});
				dialog_add.show();
				}
			}
			else{
				Toast.makeText(mHistoryAddActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show();
			}
		}
		// A separate if rather than an else-if; the codes differ, so only one branch can match.
		if (requestCode == REQUEST_CODE_CAMERA)
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				final Dialog dialog_add = new Dialog(mHistoryAddActivity);
				dialog_add.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog_add.setContentView(R.layout.dialog_add_picture);
				ViewGroup dialogLayout = dialog_add.findViewById(R.id.dialog_add_picture);
				jobManager.SetFont(dialogLayout);
				Button btn_camera = dialog_add.findViewById(R.id.btn_open_camera);
				btn_camera.setOnClickListener(v ->
				{
					dispatchTakePictureIntent();
					dialog_add.dismiss();
				});

				Button btn_storage = dialog_add.findViewById(R.id.btn_open_gallery);
				btn_storage.setOnClickListener(v ->
				{
					Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, RESULT_LOAD_IMG);
					dialog_add.dismiss();
				});
				dialog_add.show();
			}
			else {
				Toast.makeText(mHistoryAddActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_camera_title)), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Creates an empty .jpg with a unique suffix in the shared Pictures directory. An IOException
	 * here stops the camera from launching.
	 */
	private File createImageFile() throws IOException
	{
		String imageFileName = "temp_healthwallet_image";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(imageFileName, ".jpg", storageDir);
	}

	private void dispatchTakePictureIntent()
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Does nothing when no installed app handles ACTION_IMAGE_CAPTURE.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null)
		{
			File photoFile = null;
			try
			{
				photoFile = createImageFile();
			}
			catch (IOException ignored)
			{
			}

			// 임시 파일 생성에 성공한 경우 캐시 폴더의 image.jpg로 Uri를 만든다.
			if (photoFile != null)
			{
				// Fixed output path shared with onActivityResult, which decodes and deletes the
				// file after capture. Each capture overwrites the previous one.
				File file = new File(ApplicationContextProvider.getAppContext().getExternalCacheDir() + File.separator + "image.jpg");
				// The authority must be the package name plus ".provider" to match the
				// FileProvider declared for the app.
				Uri uri = FileProvider.getUriForFile(mHistoryAddActivity, mHistoryAddActivity.getPackageName() + ".provider", file);
				// Android 버전이 N버전 이상일 경우 Uri 구조형식을 FileProvider 방식으로 사용해야 한다.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				}
				else
				{
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				}
				startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			// The camera returns no data. The photo is read from the fixed cache file, copied into
			// app storage by SetImage, and then the cache file is removed.
			if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK)
			{
				File file = new File(ApplicationContextProvider.getAppContext().getExternalCacheDir() + File.separator + "image.jpg");
				Bitmap bitmap = decodeFile(file);
				SetImage(bitmap);
				file.delete();
			}
			// For a gallery pick, the DATA column gives an absolute file path, and the image is
			// decoded from the filesystem rather than through the content stream.
			if (requestCode == RESULT_LOAD_IMG && resultCode == RESULT_OK)
			{
				if (data != null)
				{
					Uri selectImage = data.getData();
					//Column holding the absolute path of the file
					String[] filePath = {MediaStore.Images.Media.DATA};

					Cursor cursor = getContentResolver().query(Objects.requireNonNull(selectImage), filePath, null, null, null);
					Objects.requireNonNull(cursor).moveToFirst();

					// Walks every returned row; rows whose file cannot be decoded are skipped.
					while (!cursor.isAfterLast())
					{
						String imageFilePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
						File file = new File(imageFilePath);
						Bitmap bitmap = decodeFile(file);

						if (bitmap != null)
						{
							SetImage(bitmap);
						}
						cursor.moveToNext();
					}
					if (!cursor.isClosed())
					{
						cursor.close();
					}
				}
			}
		}
		catch (Exception e)
		{
			Toast.makeText(this, getString(R.string.toast_image_fail_to_save), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Decodes in two passes: bounds only, then a subsampled decode. It returns null after a toast
	 * for out-of-memory or a missing file, and after a stack trace for other I/O errors.
	 */
	private Bitmap decodeFile(File f)
	{
		try
		{
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			try (FileInputStream in = new FileInputStream(f))
			{
				BitmapFactory.decodeStream(in, null, o);
			}
			//The new size we want to scale to
			final int REQUIRED_SIZE = 1024;
			//Find the correct scale value.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Each pass halves both sides and doubles scale, and the loop stops once either
			// side is under 1024. For 4000x3000 that gives 2000x1500 (scale 2), then 1000x750
			// (scale 4), so inSampleSize is 4. If the bounds could not be read, outWidth is -1 and
			// scale stays 1.
			while (true)
			{
				if (width_tmp < REQUIRED_SIZE || height_tmp < REQUIRED_SIZE)
				{
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// BitmapFactory scales each side down by this power of two, so 4000x3000 with scale 4
			// decodes to about 1000x750.
			o2.inSampleSize = scale;
			o2.inJustDecodeBounds = false;
			try (FileInputStream in = new FileInputStream(f))
			{
				return BitmapFactory.decodeStream(in, null, o2);
			}
		}
		catch (OutOfMemoryError e)
		{
			Toast.makeText(this, getString(R.string.toast_image_fail_to_load_temporary), Toast.LENGTH_SHORT).show();
		}
		catch (FileNotFoundException e)
		{
			Toast.makeText(this, getString(R.string.toast_image_fail_to_find), Toast.LENGTH_LONG).show();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Clears the strip and rebuilds one 71dp cell per entry, then appends the add tile. Each cell
	 * is tagged with its IMAGETAG so the delete button can find it. Files are decoded at full
	 * size.
	 */
	private void SetRegisteredImages()
	{
		m_layoutImage.removeAllViews();
		Bitmap bitmapImage;
		int width = DataUtil.ApplyDimension(71);
		int height = DataUtil.ApplyDimension(71);
		int i = 0;
		for (HashMap<String, Object> curRow : m_aryRegisteredImages)
		{
			RelativeLayout imageLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
			imageLayout.setLayoutParams(layoutParams);
			imageLayout.setTag(curRow.get("IMAGETAG"));
			String tempFile = (String)curRow.get("IMAGEPATH");
			File f = new File(SystemUtil.getDefaultFolderPath() + tempFile);
			if (f.exists())
			{
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmapImage = BitmapFactory.decodeFile(SystemUtil.getDefaultFolderPath() + tempFile, options);
			}
			else
			{
				bitmapImage = (Bitmap)curRow.get("IMAGEBITMAP");
			}
			if (bitmapImage == null)
			{
				// Skipped entries do not advance i, so the viewer index counts only the thumbnails
				// actually shown.
				continue;
			}
			ImageView imageView = new ImageView(this);
			imageView.setBackgroundColor(0x99000000);
			imageView.setImageBitmap(bitmapImage);
			imageView.setTag(String.valueOf(i));
			layoutParams = new RelativeLayout.LayoutParams(width, height);
			imageView.setLayoutParams(layoutParams);
			imageView.setOnClickListener(new ClickListener());
			imageLayout.addView(imageView);
			Button btn_del = new Button(this);
			btn_del.setBackgroundResource(R.drawable.btn_visit_delete_photo);
			btn_del.setTag(curRow.get("IMAGETAG"));
			// Removes the cell, the list entry, the database row and the file, then rebuilds the
			// strip. The break is required: removing from the list inside a for-each would throw
			// ConcurrentModificationException on the next iteration.
			btn_del.setOnClickListener(v ->
			{
				m_layoutImage.removeView(m_layoutImage.findViewWithTag(v.getTag()));
				for(HashMap<String, Object> deleteRow : m_aryRegisteredImages)
				{
					if (Objects.requireNonNull(deleteRow.get("IMAGETAG")).equals(v.getTag().toString()))
					{
						m_aryRegisteredImages.remove(deleteRow);
						DeleteImageFromDB(v.getTag().toString());
						SystemUtil.DeleteFile(SystemUtil.getDefaultFolderPath() + Objects.requireNonNull(deleteRow.get("IMAGEPATH")).toString());
						SetRegisteredImages();
						break;
					}
				}

			});

			// A 14dp button with a 54dp left margin sits near the top-right corner of the 71dp
			// cell, ending 3dp from its right edge.
			RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(DataUtil.ApplyDimension(14), DataUtil.ApplyDimension(14));
			buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			int dimens2 = DataUtil.ApplyDimension(2);
			buttonLayoutParams.setMargins(DataUtil.ApplyDimension(54), dimens2, 0, 0);
			btn_del.setLayoutParams(buttonLayoutParams);
			imageLayout.addView(btn_del);

			m_layoutImage.addView(imageLayout, new FlowLayout.LayoutParams(DataUtil.ApplyDimension(10), DataUtil.ApplyDimension(10)));
			i++;
		}
		AddGuideImage();
	}

	/**
	 * Parses strTarget with the first pattern and re-formats it with the second, both in the
	 * default locale.
	 */
	private String ConvertDateFormat(String strTarget, String strFormatFrom, String strFormatTo)
	{
		SimpleDateFormat format = new SimpleDateFormat(strFormatFrom, Locale.getDefault());
		Date tempDate = null;
		try
		{
			tempDate = format.parse(strTarget);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		format = new SimpleDateFormat(strFormatTo, Locale.getDefault());
		return format.format(tempDate);
	}

	/**
	 * Converts "H:M" to the display form. For example, "14:7" gives pm, 2 and 7, which are then
	 * passed to mTimeFormat.
	 */
	@SuppressLint("DefaultLocale")
	private String ConvertTimeToViewFormat(String strTime)
	{
		String[] time = strTime.split(":");
		int hour = Integer.valueOf(time[0]);
		String[] amPmString = { getString(R.string.caption_history_am), getString(R.string.caption_history_pm) };
		return String.format(mTimeFormat, amPmString[hour > 11 ? 1 : 0], hour > 12 ? hour - 12 : hour, Integer.valueOf(time[1]));
	}

	/**
	 * Collects the form values and inserts one reception row. Hospital name, hospital id and
	 * department are fixed placeholders (" ", "0", "0"). Sync and deleted flags are false. The row
	 * is tied to m_strHWResultId and mSelectedUserId.
	 */
	private boolean SaveRecord()
	{
		HideKeyboard();

		boolean result = true;
		String strHospitalName = " ";
		String strHospitalId = "0";
		String strDepartmentName = "0";
		String doctor = m_edDoctor.getText().toString().trim();
		String memo = m_edMemo.getText().toString().trim();
		// findViewById on the checked id assumes a button is checked; setRadioButtonValue checks
		// one in every branch.
		String radioButtonText = ((RadioButton)findViewById(m_radioGroupType.getCheckedRadioButtonId())).getText().toString();
		// When the "etc" option is chosen, the free-text field supplies the note type instead of
		// the button caption.
		String radioButtonValue = radioButtonText.equals(getString(R.string.caption_account_etc)) ? m_edNoteType.getText().toString() : radioButtonText;

		boolean isSync = false;
		boolean isDeleted = false;
		// The date label is converted from the view format to the DB format. The time is stored as
		// unpadded "H:M", for example "9:5".
		dbManager.insertReceptionM(ConvertDateFormat(m_tvTestDate.getText().toString(), mDateFormatForView, mDateFormatForDB), String.format(Locale.getDefault(), "%d:%d", mHourOfDay, mMinute), m_strHWResultId, strHospitalName, doctor, memo, strHospitalId, strDepartmentName, radioButtonValue, isSync, isDeleted, mSelectedUserId);
		return result;
	}

	private void AddImageToDB(Bitmap bitmap, String strTag, String strImagePath)
	{
		// Stores the bitmap with its pixel size under the image tag and the screen's result id;
		// bitmap must not be null.
		dbManager.insertImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), strTag, m_strHWResultId, strImagePath);
	}

	private void DeleteImageFromDB(String strTag)
	{
		dbManager.DeleteImage(strTag, m_strHWResultId);
	}

	private String GetUserHWResultId()
	{
		// Resolution is one second, so two screens opened in the same second produce the same id.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH24mmss", Locale.getDefault());
		Date curDate = new Date();
		return formatter.format(curDate);
	}

	private String GetImageTagId()
	{
		// Adds milliseconds to the timestamp. The resulting tag is used as the database key, the
		// file-name suffix and the view tag for one image.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH24mmssSSS", Locale.getDefault());
		Date curDate = new Date();
		return formatter.format(curDate);
	}

	/**
	 * Order: write the file, record the entry, insert the database row, then redraw. The redraw
	 * reads the file back by the stored path.
	 */
	private void SetImage(Bitmap bitmap)
	{
		String strImageTagId = GetImageTagId();
		// The returned path is stored as-is and read back by prefixing
		// SystemUtil.getDefaultFolderPath().
		String strImagePath = SystemUtil.BitmapToFile(bitmap, "Image", "IMAGE_" + strImageTagId, false);
		HashMap<String, Object> imageIdList = new HashMap<>();
		imageIdList.put("IMAGETAG", strImageTagId);
		imageIdList.put("IMAGEPATH", strImagePath);
		m_aryRegisteredImages.add(imageIdList);
		AddImageToDB(bitmap, strImageTagId, strImagePath);
		SetRegisteredImages();
	}

	/**
	 * Appends the tile that opens the add flow; it is always placed after the thumbnails. The plus
	 * icon switches drawable once more than four images exist, matching the limit checked in
	 * AddImageClickListener.
	 */
	private void AddGuideImage()
	{
		int width = DataUtil.ApplyDimension(71);
		int height = DataUtil.ApplyDimension(71);

		RelativeLayout imageLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		imageLayout.setLayoutParams(layoutParams);
		imageLayout.setTag("ADDIMAGE");
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.stroke_border_picture);
		layoutParams = new RelativeLayout.LayoutParams(width, height);
		imageView.setLayoutParams(layoutParams);
		imageView.setOnClickListener(new AddImageClickListener());
		imageLayout.addView(imageView);

		ImageView imageView1 = new ImageView(this);

		if(m_aryRegisteredImages.size() > 4)
		{
			imageView1.setBackgroundResource(R.drawable.btn_visit_add);
		}
		else
		{
			imageView1.setBackgroundResource(R.drawable.btn_visit_add_clickable);
		}
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(DataUtil.ApplyDimension(19), DataUtil.ApplyDimension(19));
		buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView1.setLayoutParams(buttonLayoutParams);
		imageLayout.addView(imageView1);

		m_layoutImage.addView(imageLayout, new FlowLayout.LayoutParams(DataUtil.ApplyDimension(10), DataUtil.ApplyDimension(10)));
	}

	/**
	 * With five or more images, only the limit dialog is shown. Otherwise it requests storage
	 * access (READ_MEDIA_IMAGES on Android 13 and later, read and write external storage below
	 * that), then the camera, then the chooser. A zero result defers the next step to
	 * onRequestPermissionsResult.
	 */
	class AddImageClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			if(m_aryRegisteredImages.size() > 4)
			{
				final Dialog dialog_add = new Dialog(Menu01VisitHistoryAddActivity.this);
				dialog_add.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog_add.setContentView(R.layout.dialog_image_max_count_alert);
				ViewGroup contentView = dialog_add.findViewById(R.id.dialog_image_max_count_alert);
				jobManager.SetFont(contentView);
				Button btn_ok = dialog_add.findViewById(R.id.btn_ok);
				btn_ok.setOnClickListener(v ->
				{
					dialog_add.dismiss();
				});
				dialog_add.show();
			}
			else {
				PermissionRequest permissionRequest = null;
				int result;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					permissionRequest = new PermissionRequest.Builder(mHistoryAddActivity)
							.setTitle(getString(R.string.dialog_permission_title))
							.setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_visit_history), getString(R.string.permission_storage_title)))
							.create();
					result = permissionRequest.requestPermission(Manifest.permission.READ_MEDIA_IMAGES, REQUEST_CODE_STORAGE, activity -> Toast.makeText(mHistoryAddActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show());
				} else {
					permissionRequest = new PermissionRequest.Builder(mHistoryAddActivity)
							.setTitle(getString(R.string.dialog_permission_title))
							.setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_visit_history), getString(R.string.permission_storage_title)))
							.create();
					result = permissionRequest.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_STORAGE, activity -> Toast.makeText(mHistoryAddActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show());
				}

				if (result != 0) {

					PermissionRequest cameraPermissionRequest = new PermissionRequest.Builder(mHistoryAddActivity)
							.setTitle(getString(R.string.dialog_permission_title))
							.setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_visit_history), getString(R.string.permission_camera_title)))
							.create();
					int cameraResult = cameraPermissionRequest.requestPermission(Manifest.permission.CAMERA, REQUEST_CODE_CAMERA, activity -> Toast.makeText(mHistoryAddActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_camera_title)), Toast.LENGTH_SHORT).show());

					if(cameraResult != 0) {
						final Dialog dialog_add = new Dialog(mHistoryAddActivity);
						dialog_add.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog_add.setContentView(R.layout.dialog_add_picture);
						ViewGroup dialogLayout = dialog_add.findViewById(R.id.dialog_add_picture);
						jobManager.SetFont(dialogLayout);

						Button btn_camera = dialog_add.findViewById(R.id.btn_open_camera);
						btn_camera.setOnClickListener(v ->
						{
							dispatchTakePictureIntent();
							dialog_add.dismiss();
						});

						Button btn_storage = dialog_add.findViewById(R.id.btn_open_gallery);
						btn_storage.setOnClickListener(v ->
						{
							Intent i = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

							startActivityForResult(i, RESULT_LOAD_IMG);
							dialog_add.dismiss();
						});
						dialog_add.show();
					}
				}
			}
		}
	}

	private void setRadioButtonValue() {
		// The classification is stored as a string; Integer.valueOf throws NumberFormatException
		// if it is not numeric.
		int activeClassification = Integer.valueOf(dbManager.getAppClassification());
		switch (activeClassification) {

			case Constants.APPCLASSIFICATION_OUTCLINIC:
				// 진료
				m_radioGroupType.check(R.id.radio_visit_note_type_clinic);
				break;

			case Constants.APPCLASSIFICATION_CHECKUP:
				// 검진
				m_radioGroupType.check(R.id.radio_visit_note_type_checkup);
				break;

			// TOTAL falls through to default, so it selects the clinic option, as does any unknown
			// value.
			case Constants.APPCLASSIFICATION_TOTAL:

			default:
				// 진료
				m_radioGroupType.check(R.id.radio_visit_note_type_clinic);
				break;
		}
	}
}
