/*
 * Lets the user edit one stored visit record, whose id arrives as the HWResultId intent extra, and
 * manage the photos attached to it. onResume clears the in-memory image list and calls
 * SetReceptionInfo, which fills the form from the reception cursor on the first pass only and
 * reloads thumbnails from the image table. SetRegisteredImages then redraws those thumbnails and
 * ends with the add tile from AddGuideImage. A new photo goes through storage and camera
 * permission requests, a camera-or-gallery dialog, onActivityResult, decodeFile and SetImage,
 * which writes the file and the DB row at once; the confirm buttons call SaveRecord, while every
 * back path asks for confirmation only when the memo text differs from the loaded one.
 */
package rensavik.mobile.hospital.library.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class Menu01VisitHistoryEditActivity extends Activity {

	private TextView 					tvTestDate, m_tvTestTime, tvTestDateFixed, tvDoctorFixed;
	private EditText 					m_edDoctor, m_edMemo, m_edNoteType;
	private RelativeLayout 				layoutDate, layoutDateFixed;
	private LinearLayout 				layoutDoctor, layoutDoctorFixed;
	/**
	 * mDateFormat is a String.format pattern taking year, month and day as numbers for picker
	 * results, while mDateFormatForView and mDateFormatForDB are SimpleDateFormat patterns used by
	 * ConvertDateFormat; all four come from string resources in onCreate.
	 */
	private String 						mDateFormatForView, mDateFormat, mDateFormatForDB, mTimeFormat;
	private Handler                  	mHandler;
	private DBManager 					dbManager;
	/**
	 * Set in onResume from the selectedUserId extra, falling back to the main user id, and passed
	 * as the owner of the row written by SaveRecord.
	 */
	private int							mSelectedUserId;
	private LinearLayout 				m_layoutAlertMsg;
	private FlowLayout 					m_layoutImage;
	private ApplicationContextProvider	globalApplication;
	private RadioGroup 					m_radioGroupType;
	private RadioButton 				m_radioBtnClinic, m_radioBtnCheckup, m_radioBtnEtc;
	private final JobManager 			jobManager = JobManager.getInstance();
	/**
	 * Opened at construction with the application context, before onCreate runs, because onCreate
	 * asks it for the active hospital DB name that dbManager is opened with.
	 */
	private final DBCommonManager 		dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
	/**
	 * m_strPreviousMemo holds the memo exactly as loaded from the DB; the three back paths compare
	 * the live memo text against it to decide whether to ask before closing.
	 */
	private String 						m_strHWResultId = "", m_strPreviousMemo = "";
	/**
	 * Cleared on the first SetReceptionInfo call so later onResume calls, for example after
	 * returning from the camera, keep the user's unsaved edits instead of reloading the form from
	 * the DB.
	 */
	private boolean 					m_bisFirst = true;
	/**
	 * mMonth is 1-based (January is 1) while Calendar and DatePicker use 0-based months, so every
	 * hand-off between them adds or subtracts one.
	 */
	private int 						mYear, mMonth, mDay, mHourOfDay, mMinute;
	private static final int 			REQUEST_TAKE_PHOTO = 1;
	/**
	 * Set to this in onCreate and used as the Context for permission builders, toasts and
	 * FileProvider inside lambdas and inner listener classes.
	 */
	private Menu01VisitHistoryEditActivity mHistoryEditActivity = null;
	private ProgressDialog 				mProgressDialog;

	/**
	 * Each entry maps IMAGETAG to the image tag string and IMAGEPATH to a path relative to the
	 * default folder, or "" for images stored only as a DB blob; entries loaded from the DB also
	 * carry the decoded Bitmap under IMAGEBITMAP.
	 */
	private final ArrayList<HashMap<String, Object>> m_aryRegisteredImages = new ArrayList<>();
	/**
	 * Request code for the gallery pick, kept distinct from REQUEST_TAKE_PHOTO so onActivityResult
	 * can tell the two sources apart.
	 */
	private final int 					RESULT_LOAD_IMG = 2;

	/**
	 * Continues the add-photo flow once the system answers one of the two permission prompts
	 * raised by AddImageClickListener or by this method itself.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode,
										 String[] permissions,
										 int[] grantResults ) {
		// A storage grant does not open the picker directly; it first asks for the camera
		// permission so both dialog buttons can work.
		if( requestCode == Constants.DIALOG_PERMISSION_REQUEST_STORAGE ) {
			// If request is cancelled, the result arrays are empty.
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				PermissionRequest request = new PermissionRequest.Builder( mHistoryEditActivity )
												.setTitle( getString( R.string.dialog_permission_title ) )
												.setMessage( String.format( getString( R.string.dialog_permission_message )
													, getString( R.string.permission_message_visit_history )
													, getString( R.string.permission_camera_title ) ) )
												.create();

				// As in AddImageClickListener, only a nonzero return shows the picture dialog
				// here; otherwise the flow waits for the camera branch below to be called with
				// DIALOG_PERMISSION_REQUEST_CAMERA.
				int result = request.requestPermission( Manifest.permission.CAMERA
					, Constants.DIALOG_PERMISSION_REQUEST_CAMERA
					, activity -> Toast.makeText( mHistoryEditActivity
								, String.format( getString( R.string.toast_permission_message )
									, getString( R.string.permission_camera_title ) ), Toast.LENGTH_SHORT ).show() );

				if( result != 0 ) {
					// Same two-button dialog as in AddImageClickListener: camera goes through
					// dispatchTakePictureIntent, gallery through an ACTION_PICK on external
					// images, and both results come back in onActivityResult.
					final Dialog dialog = new Dialog( this );
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE );
					dialog.setContentView( R.layout.dialog_add_picture );
					ViewGroup dlgDimView = dialog.findViewById( R.id.dialog_add_picture );
					jobManager.SetFont( dlgDimView );

					Button btn = dialog.findViewById( R.id.btn_open_camera );
					btn.setOnClickListener( v -> {
						dispatchTakePictureIntent();
						dialog.dismiss();
					} );

					btn = dialog.findViewById( R.id.btn_open_gallery );
					btn.setOnClickListener( v -> {
						Intent galleryPhotoIntent = new Intent( Intent.ACTION_PICK,
												android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
						startActivityForResult( galleryPhotoIntent, RESULT_LOAD_IMG );
						dialog.dismiss();
					} );

					dialog.show();
				}
			} else {
				// Storage denied, or the prompt was dismissed with an empty result array: only a
				// toast naming the storage permission is shown and no dialog opens.
				Toast.makeText( mHistoryEditActivity
					, String.format( getString( R.string.toast_permission_message )
						, getString( R.string.permission_storage_title ) ), Toast.LENGTH_SHORT ).show();
			}
		} else if( requestCode == Constants.DIALOG_PERMISSION_REQUEST_CAMERA ) {
			// If request is cancelled, the result arrays are empty.
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				// Camera granted: the storage step is already behind, so the camera-or-gallery
				// dialog opens straight away.
				final Dialog dialog = new Dialog( this );
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE );
				dialog.setContentView( R.layout.dialog_add_picture );
				ViewGroup dlgDimView = dialog.findViewById( R.id.dialog_add_picture );
				jobManager.SetFont( dlgDimView );

				Button btn = dialog.findViewById( R.id.btn_open_camera );
				btn.setOnClickListener( v -> {
					dispatchTakePictureIntent();
					dialog.dismiss();
				} );

				btn = dialog.findViewById( R.id.btn_open_gallery );
				btn.setOnClickListener( v -> {
					Intent galleryPhotoIntent = new Intent( Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
					startActivityForResult( galleryPhotoIntent, RESULT_LOAD_IMG );
					dialog.dismiss();
				} );

				dialog.show();
			} else {
				Toast.makeText( mHistoryEditActivity
					, String.format( getString( R.string.toast_permission_message )
						, getString( R.string.permission_camera_title ) ), Toast.LENGTH_SHORT ).show();
            }
		}
	}

	/**
	 * File.createTempFile inserts a generated number between the prefix and the .jpg suffix, so
	 * each call makes a new empty file in the shared Pictures folder and throws IOException if it
	 * cannot.
	 */
	private File createImageFile() throws IOException {
		String imageFileName = "temp_healthwallet_image";
		return File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES )
		);
	}


	/**
	 * Starts the system camera with its output aimed at image.jpg in the external cache dir, the
	 * same path onActivityResult reads back and then deletes.
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );

		// With no app able to handle ACTION_IMAGE_CAPTURE the method returns silently without any
		// message.
		if( takePictureIntent.resolveActivity( getPackageManager() ) != null ) {
			// Create the File where the photo should go
			File photoFile = null;
			// createImageFile failing leaves photoFile null, which skips the camera launch below;
			// the exception itself is swallowed.
			try {
				photoFile = createImageFile();
			} catch (IOException e) {

			}

			// Continue only if the File was successfully created
			if (photoFile != null) {
				// The camera writes to this fixed cache path, not to photoFile, so only one
				// capture can be pending at a time and a new one overwrites the previous file.
				File file = new File( ApplicationContextProvider.getAppContext().getExternalCacheDir() + File.separator + "image.jpg" );
				// The authority is the package name plus ".provider", which has to match a
				// FileProvider declared in the manifest or getUriForFile throws.
				Uri photoURI = FileProvider.getUriForFile( mHistoryEditActivity
					, mHistoryEditActivity.getPackageName() + ".provider"
					, file );

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, photoURI );
				} else {
					takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( file ) );
				}

				startActivityForResult( takePictureIntent, REQUEST_TAKE_PHOTO );
			}
		}
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState );

		setContentView( R.layout.menu01_visithistory_edit );
		// The visit DB is chosen per hospital: dbCommonManager supplies the active hospital's DB
		// file name, and every later query and insert goes through this dbManager.
		dbManager = DBManager.open( ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName() );
		globalApplication = (ApplicationContextProvider) getApplication();
		mHistoryEditActivity = this;

		ViewGroup dlgDimView = findViewById( R.id.menu01_visithistory_edit );
		jobManager.SetFont( dlgDimView );

		// Resource patterns are read once here; ConvertDateFormat, ConvertTimeToViewFormat and the
		// date listener all depend on them being set before the first onResume.
		mDateFormatForView = getString( R.string.format_history_date_for_picker );
        mDateFormat = getString( R.string.format_history_date_picker );
        mDateFormatForDB = getString( R.string.format_db_date );
		mTimeFormat = getString( R.string.format_history_detail_date_time_picker );

		m_layoutAlertMsg = findViewById( R.id.layout_alert_msg_edition );
		m_layoutImage = findViewById( R.id.layout_image );
		layoutDoctor = findViewById( R.id.layout_doctor );
		layoutDoctorFixed = findViewById( R.id.layout_doctor_fixed );
		layoutDate = findViewById( R.id.layout_test_date );
		layoutDateFixed = findViewById( R.id.layout_test_date_fixed );
		m_edDoctor = findViewById( R.id.ed_doctor );
		m_edMemo = findViewById( R.id.ed_memo );
		tvTestDate = findViewById( R.id.tv_test_date );
		tvTestDateFixed = findViewById( R.id.tv_test_date_fixed );
		m_tvTestTime = findViewById( R.id.tv_test_time );
		tvDoctorFixed = findViewById( R.id.tv_doctor_fixed );
		
		Button btnBack = findViewById( R.id.btn_back );
		Button btnCheck = findViewById( R.id.btn_check );
		m_radioGroupType = findViewById( R.id.radioGroup_visit_note_type );
		m_radioBtnClinic = findViewById( R.id.radio_visit_note_type_clinic );
		m_radioBtnCheckup = findViewById( R.id.radio_visit_note_type_checkup );
		m_radioBtnEtc = findViewById( R.id.radio_visit_note_type_etc );
		m_edNoteType = findViewById( R.id.ed_visit_note_type );

		// 현재 날짜 및 시간
		Calendar calendar = Calendar.getInstance();
		// Seeds the picker fields with the current date and time; SetReceptionInfo overwrites them
		// with the stored date and, when present, the stored time, and the date and time text
		// views open their pickers from these fields, passing mMonth - 1 to undo the +1 stored
		// here.
		mYear = calendar.get( Calendar.YEAR );
		mMonth = calendar.get( Calendar.MONTH ) + 1;
		mDay = calendar.get( Calendar.DATE );
		mHourOfDay = calendar.get( Calendar.HOUR_OF_DAY );
		mMinute = calendar.get( Calendar.MINUTE );

		Intent intent = getIntent();
		// The record id for every DB read, write and image call in this activity; it is passed on
		// unchanged to the image viewer.
		m_strHWResultId = intent.getStringExtra( "HWResultId" );

		// 날짜
        tvTestDate.setOnClickListener( view -> new DatePickerDialog( Menu01VisitHistoryEditActivity.this, dateSetListener, mYear, mMonth - 1, mDay ).show() );

		// 시간
        m_tvTestTime.setOnClickListener( view -> new TimePickerDialog( Menu01VisitHistoryEditActivity.this, timeSetListener, mHourOfDay, mMinute, false ).show() );

		// 돌아가기 버튼
        btnBack.setOnClickListener( view -> {
			// Only memo changes are detected: edits to the doctor, date, time or type alone close
			// without asking. The comparison uses the untrimmed text, so added trailing spaces
			// count as a change.
			if( !m_edMemo.getText().toString().equals( m_strPreviousMemo ) ) {
				final Dialog dialog = new Dialog( Menu01VisitHistoryEditActivity.this );
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE );
				dialog.setContentView( R.layout.dialog_default_msg_ok_cancel );
				dialog.setCanceledOnTouchOutside( false );	
				ViewGroup dialogLayout = dialog.findViewById( R.id.dialog_default_msg_ok_cancel );
				jobManager.SetFont( dialogLayout );
					
				TextView tvMsg = dialog.findViewById( R.id.tv_dialog_msg );
				tvMsg.setText( getString( R.string.dialog_close_without_modify_message ) );

				Button btnOk = dialog.findViewById( R.id.btn_ok );
                btnOk.setOnClickListener( v -> {
					HideKeyboard( v );
                    finish();
					overridePendingTransition( R.anim.slide_in_top, R.anim.slide_out_top );
				} );
					
				Button btnCancel = dialog.findViewById( R.id.btn_cancel );
                btnCancel.setOnClickListener( v -> dialog.dismiss() );
				
				dialog.show();
			} else {
				HideKeyboard( view );
                finish();
				overridePendingTransition( R.anim.slide_in_top, R.anim.slide_out_top );
			}
		} );
		
		// Second back control in the layout, with the same confirm-or-close logic as btnBack.
		findViewById( R.id.v_btn_back ).setOnClickListener( view -> {
			if( !m_edMemo.getText().toString().equals( m_strPreviousMemo ) ) {
				final Dialog dialog = new Dialog( Menu01VisitHistoryEditActivity.this );
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE );
				dialog.setContentView( R.layout.dialog_default_msg_ok_cancel );
				dialog.setCanceledOnTouchOutside( false );
				ViewGroup dialogLayout = dialog.findViewById( R.id.dialog_default_msg_ok_cancel );
				jobManager.SetFont( dialogLayout );
					
				TextView tvMsg = dialog.findViewById( R.id.tv_dialog_msg );
				tvMsg.setText( getString( R.string.dialog_close_without_modify_message ) );

				Button btnOk = dialog.findViewById( R.id.btn_ok );
                btnOk.setOnClickListener( v -> {
					HideKeyboard( v );
                    finish();
					overridePendingTransition( R.anim.slide_in_top, R.anim.slide_out_top );
				} );
					
				Button btnCancel = dialog.findViewById( R.id.btn_cancel );
				btnCancel.setOnClickListener( v -> dialog.dismiss() );
				
				dialog.show();
			} else {
				HideKeyboard( view );
				finish();
				overridePendingTransition( R.anim.slide_in_top, R.anim.slide_out_top );
			}
		} );
		
		// 확인 버튼 		
		btnCheck.setOnClickListener( view -> {
			// SaveRecord runs synchronously before the progress dialog appears, so the dialog is
			// only a short visual pause, not a wait for the write.
			HideKeyboard( view );
			SaveRecord();
			// A new Handler on the main thread is created per tap; it only schedules the delayed
			// close below.
			mHandler = new Handler();
            runOnUiThread( () -> {
				SpannableString str = new SpannableString( getString( R.string.dialog_visit_history_save_record ) );
                Typeface font = Typeface.createFromAsset( getAssets(), "fonts/nanumbarungothic.ttf" );
                str.setSpan(new CustomTypefaceSpan( "" , font ), 0, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
                str.setSpan( new ForegroundColorSpan( ContextCompat.getColor( Menu01VisitHistoryEditActivity.this, R.color.gray_main_text ) ), 0, str.length(), 0 );
                // The message text is styled with the bundled font and gray color through spans
                // because ProgressDialog takes a CharSequence and has no font setter.
                mProgressDialog = ProgressDialog.show( Menu01VisitHistoryEditActivity.this, null, str, true );
                // After 500 ms the dialog is closed and the activity finishes with RESULT_OK so
                // the caller can refresh its list.
                mHandler.postDelayed( () -> {
                    try {
                        // If the dialog is no longer showing, the close step, setResult and finish
                        // are all skipped.
                        if( mProgressDialog != null && mProgressDialog.isShowing() ) {
                            mProgressDialog.dismiss();

							Intent intent1 = new Intent();
							setResult( RESULT_OK, intent1 );
                            finish();
							overridePendingTransition( R.anim.slide_in_top, R.anim.slide_out_top );
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 500 );
			} );
		} );
		
		// Second confirm control, identical to btnCheck: save, show the progress dialog, then
		// finish with RESULT_OK after 500 ms.
		findViewById( R.id.v_btn_check ).setOnClickListener( view -> {
			HideKeyboard( view );
			SaveRecord();
			mHandler = new Handler();
            runOnUiThread( () -> {
				SpannableString str = new SpannableString( getString( R.string.dialog_visit_history_save_record ) );
                Typeface font = Typeface.createFromAsset( getAssets(), "fonts/nanumbarungothic.ttf" );
                str.setSpan(new CustomTypefaceSpan( "" , font ), 0, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
                str.setSpan( new ForegroundColorSpan( ContextCompat.getColor( Menu01VisitHistoryEditActivity.this, R.color.gray_main_text ) ), 0, str.length(), 0 );
                mProgressDialog = ProgressDialog.show( Menu01VisitHistoryEditActivity.this, null, str, true );
                mHandler.postDelayed( () -> {
                    try {
                        if( mProgressDialog != null && mProgressDialog.isShowing() ) {
                            mProgressDialog.dismiss();

							Intent intent1 = new Intent();
							setResult( RESULT_OK, intent1 );
                            finish();
							overridePendingTransition( R.anim.slide_in_top, R.anim.slide_out_top );
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 500 );
			} );
		} );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		globalApplication.onActivityResumed();
	
		// The list is cleared on every resume so SetReceptionInfo always rebuilds it from the DB,
		// which also picks up images changed in the image viewer.
		m_aryRegisteredImages.clear();
		SetReceptionInfo( m_strHWResultId );

		// 사용자 Id
		Intent intent = getIntent();
		// Read after SetReceptionInfo; it is only needed later by SaveRecord.
		mSelectedUserId = intent.getIntExtra( "selectedUserId", dbManager.getUserIdMain() );
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		globalApplication.onActivityPaused();
	}

	@Override
	public void onBackPressed() {
        // Same memo-only change check as the on-screen back buttons; with no change the activity
        // closes without a dialog.
        if( !m_edMemo.getText().toString().equals( m_strPreviousMemo ) ) {
			final Dialog dialog = new Dialog( this );
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE );
			dialog.setContentView( R.layout.dialog_default_msg_ok_cancel );
			dialog.setCanceledOnTouchOutside( false );
			ViewGroup dialogLayout = dialog.findViewById( R.id.dialog_default_msg_ok_cancel );
			jobManager.SetFont( dialogLayout );
				
			TextView tvMsg = dialog.findViewById( R.id.tv_dialog_msg );
			tvMsg.setText( getString( R.string.dialog_close_without_modify_message ) );

			Button btnOk = dialog.findViewById( R.id.btn_ok );
			btnOk.setOnClickListener( view -> {
				HideKeyboard( view );
				finish();
				overridePendingTransition( R.anim.slide_in_top, R.anim.slide_out_top );
			} );
				
			Button btnCancel = dialog.findViewById( R.id.btn_cancel );
			btnCancel.setOnClickListener( view -> dialog.dismiss() );
			dialog.show();
		} else {
			finish();
			overridePendingTransition( R.anim.slide_in_top, R.anim.slide_out_top );
		}
	}
	
	/**
	 * Moves focus onto the tapped view and sets the window's soft-input mode to always hidden so
	 * the keyboard does not stay up as the activity closes.
	 */
	private void HideKeyboard( View currentView ) {
		View view = getWindow().getCurrentFocus();
		if( view instanceof EditText ) {
			InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
		}
		
		// A plain Button or View is normally not focusable in touch mode, so both flags are set
		// before requestFocus, letting focus leave the EditText.
		currentView.setFocusable(true);
		currentView.setFocusableInTouchMode(true);
		currentView.requestFocus();
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		
		try {
			// Camera result: the image is read from the fixed cache path set in
			// dispatchTakePictureIntent, stored through SetImage, and the cache file is then
			// deleted.
			if( requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK ) {
				File imageFile = new File( ApplicationContextProvider.getAppContext().getExternalCacheDir() + File.separator + "image.jpg" );
				Bitmap bitmap = decodeFile( imageFile );
				SetImage(bitmap);
				imageFile.delete();
		    }

			// Gallery result: the picked content URI is resolved to a file path through the
			// MediaStore DATA column and decoded from that path.
			if( requestCode == RESULT_LOAD_IMG && resultCode == RESULT_OK && data != null ) {
				Uri uri = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// requireNonNull turns a missing URI or a null cursor into an exception that the
				// catch below reports as a save failure.
				Cursor cursor = getContentResolver().query( Objects.requireNonNull( uri ), filePathColumn, null, null, null );
				Objects.requireNonNull( cursor ).moveToFirst();

				int columnIndex = 0;
				String imgDecodableString = null;
				// Loops over every row, normally one for a single pick; rows whose bitmap cannot
				// be decoded are skipped without a message.
				while( !cursor.isAfterLast() ) {
					columnIndex = cursor.getColumnIndex( filePathColumn[0] );
					imgDecodableString = cursor.getString( columnIndex );

					File imageFile = new File( imgDecodableString );
					Bitmap bitmap = decodeFile( imageFile );

		        	if( bitmap != null ) {
		        		SetImage( bitmap );
		        	}

					cursor.moveToNext();
				}

				if( !cursor.isClosed() ) {
					cursor.close();
				}
		    }
		} catch (Exception e) {
			// Any exception in either branch, including a null path or a failure inside SetImage,
			// ends here with a toast and no image added.
			Toast.makeText( this, getString( R.string.toast_image_fail_to_save ), Toast.LENGTH_LONG ).show();
			e.printStackTrace();
		}
	}
	
    // Decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile( File f ) {
        // Two passes over the file: the first reads only the dimensions, the second decodes pixels
        // with a power-of-two sample size so large photos are loaded at a fraction of their size.
        try {
            // Decode image size
            BitmapFactory.Options option = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeStream fill outWidth and outHeight without allocating
            // pixels.
            option.inJustDecodeBounds = true;
            try( FileInputStream in = new FileInputStream( f ) ) {
                BitmapFactory.decodeStream( in, null, option );
            }

            // Find the correct scale value.
            final int REQUIRED_LENGTH = 1024;
            // width_height holds the height despite its name; both sides are halved together in
            // the loop below.
            int width_tmp = option.outWidth, width_height = option.outHeight;
            int scale = 1;
            // Halves both sides until either one drops below 1024 and doubles scale per
            // halving. For 4000x3000 this gives
            // 2000x1500, then 1000x750, leaving scale 4. An image already under 1024 on either
            // side keeps scale 1. A failed bounds decode reports -1 sizes and also yields 1.
            while( true ) {
                if( width_tmp < REQUIRED_LENGTH || width_height < REQUIRED_LENGTH ) {
                    break;
                }
                width_tmp /= 2;
                width_height /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options options = new BitmapFactory.Options();
            // setting inSampleSize value allows to load a scaled down
            // version of the original bitmap
            options.inSampleSize = scale;
            // A fresh stream is opened because the first one was fully consumed and closed by the
            // bounds pass.
            try( FileInputStream in = new FileInputStream( f ) ) {
                return BitmapFactory.decodeStream( in, null, options );
            }
        } catch( OutOfMemoryError e ) {
			// Each failure shows its own toast and falls through to return null; callers must
			// handle a null bitmap.
			Toast.makeText( this, getString( R.string.toast_image_fail_to_load_temporary ), Toast.LENGTH_SHORT ).show();
        } catch( FileNotFoundException e ) {
        	Toast.makeText( this, getString( R.string.toast_image_fail_to_find ), Toast.LENGTH_LONG ).show();
        } catch( IOException e ) {
            e.printStackTrace();
        }

        // Reached only after one of the catches; a successful decode returns from inside the try.
        return null;
    }
    
	// Date 값 설정
	private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener(){
		// Called by the DatePickerDialog opened from tvTestDate.
		@Override
		public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth ) {
			// monthOfYear is 0-based, so picking March gives 2 and stores mMonth = 3.
			mYear = year; mMonth = monthOfYear + 1; mDay = dayOfMonth;
			// The text is formatted with mDateFormat, while SaveRecord parses it back with
			// mDateFormatForView, so the two resource patterns must describe the same layout.
			String date = String.format( mDateFormat, year, mMonth, dayOfMonth );
			tvTestDate.setText( date );
		}
	};

	// Time 값 설정
    private final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
    	// Called by the TimePickerDialog opened from m_tvTestTime, which runs in 12-hour mode.
    	@Override
        public void onTimeSet( TimePicker view, int hourOfDay, int minute ) {
        	mHourOfDay = hourOfDay; mMinute = minute;
        	// Builds the same unpadded "H:M" form used in the DB (9:05 becomes "9:5") and reuses
        	// the DB-to-view converter.
        	m_tvTestTime.setText( ConvertTimeToViewFormat( String.format( Locale.getDefault(), "%d:%d", hourOfDay, minute ) ) );
        }
    };

	// 방문이력 데이터 조회
	private void SetReceptionInfo( String strHWResultId ) {
		// Reads the reception row for the given id; the code assumes at least one row, since
		// moveToFirst's result is not checked.
		Cursor reception = dbManager.GetReceptionM( strHWResultId );
		reception.moveToFirst();

		// Form fields are filled only on the first call, so returning from the camera or gallery
		// keeps what the user has typed.
		if( m_bisFirst ) {
			m_bisFirst = false;
			
			// IsFixed == 0 means the date and doctor may be edited: the editable layouts are shown
			// and the alert message hidden; otherwise read-only copies are shown instead.
			if( reception.getInt( reception.getColumnIndex( "IsFixed" ) ) == 0 ) {
				m_layoutAlertMsg.setVisibility( View.GONE );
				findViewById( R.id.border_layout_alert_msg_edition ).setVisibility( View.GONE );
				layoutDate.setVisibility( View.VISIBLE );
				layoutDateFixed.setVisibility( View.GONE );
				layoutDoctor.setVisibility( View.VISIBLE );
				layoutDoctorFixed.setVisibility( View.GONE );

				// 날짜 입력
				tvTestDate.setText( ConvertDateFormat( reception.getString( reception.getColumnIndex( "ReceptionMDate" ) )
								  , mDateFormatForDB, mDateFormatForView ) );
				
				m_edDoctor.setText( reception.getString( reception.getColumnIndex( "DoctorName" ) ) );
			} else {
				// For a fixed record the editable date view stays empty; SaveRecord relies on that
				// to fall back to tvTestDateFixed and tvDoctorFixed.
				layoutDate.setVisibility( View.GONE );
				layoutDateFixed.setVisibility( View.VISIBLE );
				layoutDoctor.setVisibility( View.GONE );
				layoutDoctorFixed.setVisibility( View.VISIBLE );
				m_edDoctor.setEnabled( false );
				
				tvTestDateFixed.setText( ConvertDateFormat( reception.getString( reception.getColumnIndex( "ReceptionMDate" ) )
						, mDateFormatForDB, mDateFormatForView ) );
				
				tvDoctorFixed.setText( reception.getString( reception.getColumnIndex( "DoctorName" ) ) );
			}

			String strDate = reception.getString( reception.getColumnIndex( "ReceptionMDate" ) ); // 날짜

			String strTime = reception.getString( reception.getColumnIndex( "ReceptionMTime" ) ); // 시간

			// 방문 유형
			String strType = reception.getString( reception.getColumnIndex( "NoteType" ) );
			// The stored type is matched against the radio labels; anything else selects the "etc"
			// button and puts the stored text in the free-text field.
			if( strType.equals( m_radioBtnClinic.getText().toString() ) ) {
				m_radioBtnClinic.setChecked( true );
			} else if( strType.equals( m_radioBtnCheckup.getText().toString() ) ) {
				m_radioBtnCheckup.setChecked( true );
			} else {
				m_radioBtnEtc.setChecked( true );
				m_edNoteType.setText( strType );
			}
			
			// Expects the DB date as year-month-day separated by '-', e.g. "2-3-4" giving year 2,
			// month 3, day 4, with month already 1-based.
			String[] arrTmp1 = strDate.split( "-" );
			mYear = Integer.valueOf( arrTmp1[0] ); mMonth = Integer.valueOf( arrTmp1[1] ); mDay = Integer.valueOf( arrTmp1[2] );

			// An empty stored time shows the input prompt and keeps the current hour and minute
			// from onCreate, which SaveRecord then writes.
			if( strTime.equals( "" ) ) {
				m_tvTestTime.setText( getString( R.string.caption_history_time_input ) );
			} else {
				m_tvTestTime.setText( ConvertTimeToViewFormat( strTime ) );
				String[] arrTmp2 = strTime.split( ":" );
				mHourOfDay = Integer.valueOf( arrTmp2[0] ); mMinute = Integer.valueOf( arrTmp2[1] );
			}

			String strMemo = reception.getString( reception.getColumnIndex( "Memo" ) );
			// The memo is read twice; this copy is the baseline the back paths compare against.
			m_strPreviousMemo = reception.getString( reception.getColumnIndex( "Memo" ) );

			// An empty memo leaves the EditText untouched so its hint stays visible.
			if( !strMemo.equals( "" ) ) {
				m_edMemo.setText( strMemo );
			}
		}

		// onResume always empties the list first, so this normally reloads every image; it is
		// skipped only if something filled the list before this call.
		if( m_aryRegisteredImages.size() == 0 ) {
			Cursor image = dbManager.getImage( reception.getString( reception.getColumnIndex( "HWResultId" ) ) );
			image.moveToFirst();

			while( !image.isAfterLast() ) {
				int intWidth = image.getInt( image.getColumnIndex( "ImageWidth" ) );
				int intHeight = image.getInt( image.getColumnIndex( "ImageHeight" ) );
				// The sample size is how many times a 100-dp square fits into the smaller of
				// width/px and height/px: with a 300 px edge, a 1000x800 image gives min(3, 2) =
				// 2.
				int intTmpWidth = DataUtil.ApplyDimension( 100 );
				int intTmpHeight = intTmpWidth;
				int inSampleSize = Math.min( intWidth / intTmpWidth, intHeight / intTmpHeight );

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inSampleSize = inSampleSize;
				// inPurgeable is deprecated and ignored from Android L on.
				options.inPurgeable = true;

				Bitmap thumbnail = null;
				String strPath = "";
				// Images with a path are decoded from the file at full size and without these
				// sample options; images without a path are decoded from the ImageBitmap blob at
				// the reduced size.
				if( !image.isNull( image.getColumnIndex( "ImagePath" ) ) ) {
					strPath = image.getString( image.getColumnIndex( "ImagePath" ) );
					// ImagePath is relative to SystemUtil.getDefaultFolderPath(), and a missing
					// file leaves the thumbnail null so the entry is dropped.
					File f = new File( SystemUtil.getDefaultFolderPath() + strPath );

					if( f.exists() ) {
						BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
						bfoOptions.inPreferredConfig = Bitmap.Config.ARGB_8888; //optional
						thumbnail = BitmapFactory.decodeFile( SystemUtil.getDefaultFolderPath() + strPath, bfoOptions );
					}
				} else {
					byte[] thumbBytes = image.getBlob( image.getColumnIndex( "ImageBitmap" ) );
					thumbnail = BitmapFactory.decodeByteArray( thumbBytes, 0, thumbBytes.length, options );
				}

	        	// Only decodable images enter the list, so the list can hold fewer entries than
	        	// the DB has rows for this record.
	        	if( thumbnail != null ) {
			        HashMap<String, Object> imageItem = new HashMap<>();
			        imageItem.put( "IMAGETAG", image.getString( image.getColumnIndex( "ImageTag" ) ) );
			        imageItem.put( "IMAGEBITMAP", thumbnail );
			        imageItem.put( "IMAGEPATH", strPath );
			        m_aryRegisteredImages.add( imageItem );
	        	}

				image.moveToNext();
			}

			// Both cursors are closed once read, whichever branch ran.
			if( !image.isClosed() ) {
				image.close();
			}

		}
		if( !reception.isClosed() ) {
			reception.close();
		}
			
		// Redraws the grid whether or not the images were reloaded, so the add tile always
		// reflects the current count.
		SetRegisteredImages();
	}

	// 등록된 이미지 보여주기
	private void SetRegisteredImages() {


		// The whole grid is rebuilt from m_aryRegisteredImages on every call; the views hold no
		// state of their own.
		m_layoutImage.removeAllViews();

		// Each tile is a 71-dp square; ApplyDimension converts dp to pixels.
		int intWidth = DataUtil.ApplyDimension( 71 );
		int intHeight = DataUtil.ApplyDimension( 71 );
		int Position = 0;
		
		for( HashMap<String, Object> map : m_aryRegisteredImages ) {
			RelativeLayout layout = new RelativeLayout( this );
			layout.setLayoutParams( new RelativeLayout.LayoutParams( intWidth, intHeight ) );
			// The tile container and its delete button both carry the image tag, which the delete
			// handler uses to find the tile to remove.
			layout.setTag( map.get("IMAGETAG") );

			String strPath = (String) map.get("IMAGEPATH");
			Bitmap thumbnail;
			// Entries with a path are decoded again from disk on each redraw; path-less entries
			// reuse the Bitmap stored in the map.
			if( !Objects.requireNonNull( strPath ).equals("") ) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888; //optional
				thumbnail = BitmapFactory.decodeFile(SystemUtil.getDefaultFolderPath() + strPath, options);
			} else {
				thumbnail = (Bitmap) map.get( "IMAGEBITMAP" );
			}

			ImageView iv = new ImageView( this );
			iv.setBackgroundColor( 0x99000000 );
			iv.setImageBitmap( thumbnail );
			// The image view's tag is its position in the list as a string, which ClickListener
			// sends as ImageIndex, so it must match the order the viewer loads images in.
			iv.setTag( String.valueOf( Position++ ) );
			iv.setLayoutParams( new RelativeLayout.LayoutParams( intWidth, intHeight ) );
			iv.setOnClickListener(new ClickListener());
			layout.addView(iv);
			
			Button btnDelete = new Button( this );
			btnDelete.setBackgroundResource( R.drawable.btn_visit_delete_photo );
			btnDelete.setTag( map.get( "IMAGETAG" ) );
			// Removes the tile, the list entry, the DB row and the file, matching by image tag.
			btnDelete.setOnClickListener(view -> {
				// findViewWithTag checks the grid's own children depth-first, so it finds the
				// container tagged with the image tag before its delete button.
				m_layoutImage.removeView( m_layoutImage.findViewWithTag( view.getTag() ) );
				
				for( HashMap<String, Object> map1 : m_aryRegisteredImages ) {
					if( Objects.requireNonNull( map1.get( "IMAGETAG" ) ).equals( view.getTag().toString() ) ) {
						// Removing inside the for-each is allowed only because the loop breaks
						// right after, before the iterator advances again.
						m_aryRegisteredImages.remove( map1 );
						DeleteImageFromDB( view.getTag().toString() );
						// The grid is rebuilt before the file is deleted; SetRegisteredImages no
						// longer sees the removed entry, so it does not try to decode that file.
						SetRegisteredImages();
						// For a path-less entry this joins the folder path with "", pointing at
						// the default folder itself.
						SystemUtil.DeleteFile( SystemUtil.getDefaultFolderPath() + Objects.requireNonNull( map1.get (
							"IMAGEPATH" ) ).toString() );
						break;
					}
				}
			} );
			
			// A 14-dp delete button pinned to the top and shifted 54 dp right sits inside the
			// top-right corner of the 71-dp tile.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( DataUtil.ApplyDimension( 14 )
																				, DataUtil.ApplyDimension( 14 ) );
			params.addRule( RelativeLayout.ALIGN_PARENT_TOP );
			int m = DataUtil.ApplyDimension( 2 );
			params.setMargins( DataUtil.ApplyDimension( 54 ), m, 0, 0 );
			btnDelete.setLayoutParams(params);
			layout.addView(btnDelete);
			// FlowLayout wraps tiles onto new rows; the two 10-dp values are passed as its layout
			// params.
			m_layoutImage.addView( layout, new FlowLayout.LayoutParams( DataUtil.ApplyDimension( 10 )
																	  , DataUtil.ApplyDimension( 10 ) ) );
		}

		// The add tile is always placed last, after all thumbnails.
		AddGuideImage();
	}

	// 날짜 형식 변환
	private String ConvertDateFormat( String strDate, String inputFormat, String outputFormat ) {
        // Both formatters use the default locale, so month or day names in the patterns depend on
        // the device language.
        SimpleDateFormat inputFormatter = new SimpleDateFormat( inputFormat, Locale.getDefault() );
	    Date date = null;
	    try {
	    	date = inputFormatter.parse( strDate );
	    } catch (ParseException e) {
	        e.printStackTrace();
	    }
	
	    // Parses with inputFormat and prints with outputFormat, converting between the DB and
	    // screen forms in either direction.
	    SimpleDateFormat outputFormatter = new SimpleDateFormat( outputFormat, Locale.getDefault() );
	    return outputFormatter.format(date);
	}

	// 시간 형식 변환
	private String ConvertTimeToViewFormat( String strTime ) {
		// An empty stored time maps to an empty string without parsing.
		if( strTime.equals( "" ) ) {
			return "";
		} else {
			// Expects "H:M" with any padding, e.g. "13:5" or "09:05".
			String[] arrTmp = strTime.split( ":" );
			int HH = Integer.valueOf( arrTmp[0] );
			String[] aryAmPm = { getString( R.string.caption_history_am ), getString( R.string.caption_history_pm ) };
			// Hours above 11 use the PM label and hours above 12 drop by 12: "13:5" gives PM, 1,
			// 5; "12:0" gives PM, 12, 0; "0:30" gives AM, 0, 30.
			return String.format( mTimeFormat, aryAmPm[HH > 11 ? 1 : 0], HH > 12 ? HH - 12 : HH, Integer.valueOf( arrTmp[1] ) );
		}
	}
	
	// DB 에 저장
	private boolean SaveRecord() {
		// The editable and fixed doctor values are both read; an empty editable one, as on fixed
		// records, falls back to the fixed one.
		String strDoctor = m_edDoctor.getText().toString().trim();
		String strFirstDoctor = tvDoctorFixed.getText().toString().trim();
		String strMemo = m_edMemo.getText().toString().trim();
		
		// 접수 일자, 시간 버튼 텍스트
		String strDate = tvTestDate.getText().toString();
		String strDateFirst = tvTestDateFixed.getText().toString();
		// Reads the checked radio button's label; a label equal to the "etc" caption is replaced
		// by the free-text type.
		RadioButton radioBtn = findViewById( m_radioGroupType.getCheckedRadioButtonId() );
		String strNoteType = radioBtn.getText().toString();
		
		if( strNoteType.equals( getString( R.string.caption_account_etc ) ) ) {
			strNoteType = m_edNoteType.getText().toString();
		}

		// Always inserts with the user-setting flag true and machine flag false; the date is
		// converted from the screen pattern back to the DB pattern, and time is stored unpadded as
		// "H:M".
		dbManager.insertReceptionM( ConvertDateFormat( strDate.equals( "" ) ? strDateFirst : strDate, mDateFormatForView, mDateFormatForDB ), 									// ReceptionMDate
										String.format( Locale.getDefault(), "%d:%d", mHourOfDay, mMinute ),	// ReceptionMTime
										m_strHWResultId,      																				// HWResultId
										"",   																									// DoctorId
										strDoctor.equals( "" ) ? strFirstDoctor : strDoctor,   																		// DoctorName
										strMemo,																							// Memo
										"0",              																					// ResisterId
										"0",              																  					// HospitalId
										strNoteType,      																					// NoteType
										true,             																					// IsUserSetting
										false,             																					// IsMachineType
										mSelectedUserId
				   								  );
		// The same time string is also written by record id through updateReceptionHTime after the
		// insert.
		dbManager.updateReceptionHTime( m_strHWResultId, String.format( Locale.getDefault(), "%d:%d", mHourOfDay, mMinute ) );
		// Always returns true; the confirm handlers ignore the result.
		return true;
	}

	// 이미지 DB에 추가
	private void AddImageToDB( Bitmap bitmap, String strRegisterId, String path ) {
		// Stores the full bitmap's width and height alongside the path; SetReceptionInfo later
		// uses these sizes to pick the thumbnail sample size.
		dbManager.insertImage( bitmap,
							   bitmap.getWidth(),
							   bitmap.getHeight(),
							   strRegisterId,
							   m_strHWResultId,
							   path );
	}
	
	// 해당 이미지 DB에서 삭제
	private void DeleteImageFromDB( String strTag ) {
		// Deletes the row matching both the image tag and this record's id.
		dbManager.DeleteImage( strTag, m_strHWResultId ); 		// ImageTag
	}
	
	private String GetImageTagId() {
		// A timestamp down to milliseconds used as the image tag and file name; the digits 24 in
		// the pattern are not pattern letters and are copied as literal text after the hour.
		return new SimpleDateFormat( "yyyyMMddHH24mmssSSS", Locale.getDefault() ).format( new Date() );
	}

	// 이미지 설정
	private void SetImage( Bitmap bitmap ) {
		// One tag per call names the file, keys the list entry and keys the DB row, so all three
		// can be found again by tag.
		String strImageTag = GetImageTagId();
		// BitmapToFile returns the stored path, which goes into both the list entry and the DB
		// row; SetRegisteredImages prefixes it with the default folder path when decoding.
		String path = SystemUtil.BitmapToFile( bitmap
											  ,"Image"
											  ,"IMAGE_" + strImageTag
											  ,false );

		// No IMAGEBITMAP is stored here, so the grid decodes the saved file instead of holding the
		// full-size bitmap.
		HashMap<String, Object> imageItem = new HashMap<>();
		imageItem.put( "IMAGETAG", strImageTag );
		imageItem.put( "IMAGEPATH", path );
		m_aryRegisteredImages.add( imageItem );

		// The image row is written immediately, independent of SaveRecord, so backing out does not
		// undo an added photo.
		AddImageToDB( bitmap, strImageTag, path );
		SetRegisteredImages();
	}
	
	/**
	 * Opens the image viewer for this record at the tapped thumbnail's position.
	 */
	class ClickListener implements View.OnClickListener {
		@Override
		public void onClick( View v )  {
	        Intent intent = new Intent( Menu01VisitHistoryEditActivity.this, Menu01VisitHistoryImageActivity.class );
	        intent.putExtra( "HWResultId", m_strHWResultId );
	        // The position comes from the ImageView tag set in SetRegisteredImages.
	        intent.putExtra( "ImageIndex", v.getTag().toString() );
	        startActivity(intent);
	        overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
		}
	}
	
	// 이미지 추가
	private void AddGuideImage() {
		// Builds the last tile in the grid: a bordered 71-dp square with a 19-dp plus icon centred
		// on it.
		int intWidth = DataUtil.ApplyDimension( 71 );
		int intHeight = DataUtil.ApplyDimension( 71 );
		RelativeLayout layout = new RelativeLayout( this );
		layout.setLayoutParams( new RelativeLayout.LayoutParams( intWidth, intHeight ) );
		// Tagged ADDIMAGE, a value that cannot collide with the timestamp tags used for photos.
		layout.setTag("ADDIMAGE");

		ImageView ivAdd = new ImageView( this );
		ivAdd.setImageResource( R.drawable.stroke_border_picture );
		ivAdd.setLayoutParams( new RelativeLayout.LayoutParams( intWidth, intHeight ) );
		ivAdd.setOnClickListener( new AddImageClickListener() );
		layout.addView( ivAdd );

		ImageView ivAddMain = new ImageView( this );
		// With five or more photos the plus icon switches to a different drawable, matching the
		// limit AddImageClickListener enforces.
		if( m_aryRegisteredImages.size() > 4 ) {
			ivAddMain.setBackgroundResource( R.drawable.btn_visit_add );
		} else {
			ivAddMain.setBackgroundResource( R.drawable.btn_visit_add_clickable );
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( DataUtil.ApplyDimension( 19 )
																				, DataUtil.ApplyDimension( 19 ) );
		params.addRule( RelativeLayout.CENTER_IN_PARENT );
		ivAddMain.setLayoutParams( params );
		layout.addView( ivAddMain );

		// Uses the same FlowLayout params as the photo tiles so it lines up after them.
		m_layoutImage.addView( layout, new FlowLayout.LayoutParams( DataUtil.ApplyDimension( 10 )
									, DataUtil.ApplyDimension( 10 ) ) );

	}

	/**
	 * Handles taps on the add tile: with more than four photos it only shows the limit dialog,
	 * otherwise it starts the permission chain.
	 */
	class AddImageClickListener implements View.OnClickListener {
		@Override
		public void onClick( View v ) {
			// The limit is checked against the list size, so photos that failed to decode on load
			// do not count.
			if( m_aryRegisteredImages.size() > 4 ) {
				final Dialog dialog = new Dialog(Menu01VisitHistoryEditActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE );
				dialog.setContentView( R.layout.dialog_image_max_count_alert);		
				ViewGroup dialogLayout = dialog.findViewById( R.id.dialog_image_max_count_alert );
				jobManager.SetFont( dialogLayout );
				
				Button btnOk = dialog.findViewById( R.id.btn_ok );
				btnOk.setOnClickListener( view -> dialog.dismiss() );
		
				dialog.show();				
			} else {
				// From Android 13 on (TIRAMISU) images are read through READ_MEDIA_IMAGES; before
				// that the read and write external storage permissions are requested together.
				int storagePermissionState
						= (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? new PermissionRequest.Builder(mHistoryEditActivity)
						.setTitle(getString(R.string.dialog_permission_title))
						.setMessage(String.format(getString(R.string.dialog_permission_message)
								, getString(R.string.permission_message_visit_history)
								, getString(R.string.permission_storage_title)))
						.create()
						.requestPermission(Manifest.permission.READ_MEDIA_IMAGES
								, Constants.DIALOG_PERMISSION_REQUEST_STORAGE
								, activity -> Toast.makeText(mHistoryEditActivity
								, String.format(getString(R.string.toast_permission_message)
										, getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show()) : new PermissionRequest.Builder(mHistoryEditActivity)
						.setTitle(getString(R.string.dialog_permission_title))
						.setMessage(String.format(getString(R.string.dialog_permission_message)
								, getString(R.string.permission_message_visit_history)
								, getString(R.string.permission_storage_title)))
						.create()
						.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE
								, Manifest.permission.WRITE_EXTERNAL_STORAGE
								, Constants.DIALOG_PERMISSION_REQUEST_STORAGE
								, activity -> Toast.makeText(mHistoryEditActivity
								, String.format(getString(R.string.toast_permission_message)
										, getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show());

				// Only a nonzero state goes on to the camera request; otherwise nothing more
				// happens here, and onRequestPermissionsResult continues the chain when the system
				// reports a grant for DIALOG_PERMISSION_REQUEST_STORAGE.
				if( storagePermissionState != 0 ) {
					PermissionRequest request = new PermissionRequest.Builder( mHistoryEditActivity )
													.setTitle( getString( R.string.dialog_permission_title ) )
													.setMessage( String.format( getString( R.string.dialog_permission_message )
													, getString( R.string.permission_message_visit_history )
													, getString( R.string.permission_camera_title ) ) )
													.create();

					int readCamera = request.requestPermission( Manifest.permission.CAMERA
							, Constants.DIALOG_PERMISSION_REQUEST_CAMERA
							, activity -> Toast.makeText( mHistoryEditActivity
							, String.format( getString( R.string.toast_permission_message )
							, getString( R.string.permission_camera_title ) ), Toast.LENGTH_SHORT ).show() );

					// A nonzero camera state shows the camera-or-gallery dialog here; otherwise
					// the camera branch of onRequestPermissionsResult shows it once the permission
					// is granted.
					if( readCamera != 0 ) {
						final Dialog dialog = new Dialog( mHistoryEditActivity );
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE );
						dialog.setContentView( R.layout.dialog_add_picture );
						ViewGroup dlgDimView = dialog.findViewById( R.id.dialog_add_picture );
						jobManager.SetFont( dlgDimView );

						Button btn = dialog.findViewById( R.id.btn_open_camera );
						btn.setOnClickListener( view -> {
							dispatchTakePictureIntent();
							dialog.dismiss();
						} );

						btn = dialog.findViewById( R.id.btn_open_gallery );
						btn.setOnClickListener( view -> {
							// The gallery pick returns a content URI that onActivityResult
							// resolves to a file path before decoding.
							Intent galleryPhotoIntent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
							startActivityForResult( galleryPhotoIntent, RESULT_LOAD_IMG );
							dialog.dismiss();
						} );

						dialog.show();
					}
				}
			}
		}
	}
}
