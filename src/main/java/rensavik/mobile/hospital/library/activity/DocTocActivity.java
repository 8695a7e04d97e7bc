/*
 * Shows one sender's message thread as an HTML page and lets the user reply with text or a
 * picture. Rows from the local message table are serialized to XML, transformed with an XSL
 * stylesheet read from a raw resource, and loaded into a WebView that then scrolls to the bottom.
 * Text is posted on a background thread and is stored locally only after the server answers
 * "true". A picture is stored locally first and sent as Base64 PNG, and its row is handed to
 * DeleteHWMessageImage if the server does not answer "true". Scripts in the page call back through
 * WebAppInterface to open other screens, and the static mDocTocActivity holds the live instance
 * for code that needs a Context.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.Constants;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.PermissionRequest;
import rensavik.mobile.hospital.library.common.PostWCFAsyncTask;
import rensavik.mobile.hospital.library.common.SystemUtil;

/**
 * The opening Intent must carry extras: "HospitalNo", "IsPush", "HWMsgFrom" and "HWMsgSerDocId",
 * plus "HWMsgFromId" and "UserId" as strings holding integers. onCreate reads them and throws if
 * the extras bundle is missing or either id string is null or not numeric.
 */
public class DocTocActivity extends Activity
{
	private ApplicationContextProvider globalApplication;

	/**
	 * A shared singleton, used for fonts and for the uniqueKey placed in every outgoing payload.
	 */
	private final JobManager	jobManager 		= JobManager.getInstance ();
	private DBManager			dbManager;
	/**
	 * Opened when the instance is constructed, before onCreate, because onCreate asks it for the
	 * active hospital database name.
	 */
	private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");

	private EditText m_edMessage;
	private WebView m_webView;
	private Button m_btnSendMsg;

	/**
	 * The thread being shown. It keys the message query, the image folder and file names, the
	 * inserted rows, and the extras passed to the image viewer.
	 */
	private int m_nHWMsgFromId = 0;
	/**
	 * Passed with m_nHWMsgFromId to getHWMessage to choose which rows are rendered.
	 */
	private int m_nUserId = 0;
	
	/**
	 * Sent as "doctorId" in both text and image payloads.
	 */
	private String m_strServerDoctorId = "";
	/**
	 * Passed with a page-supplied value to IsEndedCheckup before checkup screens open.
	 */
	private String m_strHospitalNo = "";

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		// requestFeature has to run before setContentView, or Android throws.
		getWindow ().requestFeature (Window.FEATURE_PROGRESS);

		setContentView (R.layout.activity_doctoc);

		// All message reads and writes go through this manager, and onResume's first load relies
		// on it already being open.
		dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());

		globalApplication = (ApplicationContextProvider) getApplication();
		mDocTocActivity = this;
		
		ViewGroup layout = findViewById(R.id.activity_doctoc);
		jobManager.SetFont(layout);
		
		m_webView = findViewById(R.id.wv_xsl);
		WebSettings settings = m_webView.getSettings();
		// The stylesheet's page calls the bridge registered below, which needs JavaScript enabled.
		settings.setJavaScriptEnabled (true);
		m_webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		m_webView.setWebViewClient(new MyWebViewClient());

		// Scripts reach WebAppInterface through this global name, so the stylesheet must use the
		// same name.
		m_webView.addJavascriptInterface (new WebAppInterface (this), "HealthWallet");

		m_edMessage = findViewById (R.id.ed_msg);
		LinearLayout layoutSendMsg = findViewById(R.id.layout_send_msg);
		LinearLayout layoutNone = findViewById(R.id.layout_none);
		View viewCommentLine = findViewById(R.id.view_comment_line);
		m_btnSendMsg = findViewById (R.id.btn_send);

		Button btnBack = findViewById(R.id.btn_back);
		// Both back controls and onBackPressed finish with the same slide-out animation.
		btnBack.setOnClickListener(v -> {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		});
		
		View vBtnBack = findViewById(R.id.v_btn_back);
		vBtnBack.setOnClickListener(v -> {
			finish();
			overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_right);
		});
		
		TextView tvTitle = findViewById(R.id.tv_main_title);

		boolean isPush;
		
		// The "IsPush" value read next defaults to false when absent, which shows the input bar.
		m_strHospitalNo = Objects.requireNonNull(getIntent().getExtras()).getString("HospitalNo");
		isPush = getIntent().getExtras().getBoolean("IsPush");
		// Integer.valueOf throws NumberFormatException for a non-numeric id, and requireNonNull
		// rejects a missing one.
		m_nHWMsgFromId = Integer.valueOf(Objects.requireNonNull(getIntent().getExtras().getString("HWMsgFromId")));
		m_strServerDoctorId = getIntent().getExtras().getString("HWMsgSerDocId");
		m_nUserId = Integer.valueOf(Objects.requireNonNull(getIntent().getExtras().getString("UserId")));
		tvTitle.setText(getIntent().getExtras().getString("HWMsgFrom"));
		
		m_edMessage.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count)
			{
				// One button does two jobs. With an empty input or the hint text it shows the
				// attach icon and opens the picture flow. Otherwise it shows the send icon.
				if(m_edMessage.getText().toString().equals("") || m_edMessage.getText().toString().equals(getString(R.string.hint_messenger_content)))
					m_btnSendMsg.setBackgroundResource(R.drawable.icon_messenger_talk_attach);
				else
				{
					m_btnSendMsg.setBackgroundResource(R.drawable.btn_alert_send);
				}
			}

			@Override
			public void afterTextChanged (Editable s)
			{
			}

			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after)
			{
			}
		});

		//보내기 버튼 클릭시
		m_btnSendMsg.setOnClickListener(v -> {
			// Only text that is non-empty, not just whitespace and not the hint is sent. For
			// example "   " fails the trimmed test and takes the attachment branch, the same as an
			// empty input.
			if (!m_edMessage.getText().toString().equals("") &&
					!m_edMessage.getText().toString().trim().equals("") &&
					!m_edMessage.getText().toString().equals(getString(R.string.hint_messenger_content)))
			{
				if(!m_edMessage.getText().toString().trim().equals(""))
				{
					JSONObject jsonToSend = new JSONObject();
										
					// The same timestamp string goes into the payload and is later stored as the
					// row's write date.
					String strToday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());						

					try
					{
						jsonToSend.put("uniqueKey", jobManager.GetUniqueKey(dbManager));
						jsonToSend.put("sendDate", strToday);
						jsonToSend.put("doctorId", m_strServerDoctorId);
						jsonToSend.put ("contents", m_edMessage.getText ().toString ());
						jsonToSend.put("type", "T");
					}
					catch (JSONException e1)
					{
						e1.printStackTrace ();
					}

					// The date and text are handed on so the callback stores exactly what was
					// sent. The input is not cleared here.
					SendMsgToServer("api/messengers/users%s", jsonToSend.toString (), strToday, m_edMessage.getText ().toString ());
				}
			}
			else
			{
				// 첨부파일 전송 시 스토리지, 카메라 권한 필요 (TIRAMISU부터는 READ_MEDIA_IMAGES)
				int nResult = new PermissionRequest.Builder(mDocTocActivity)
						.setTitle(getString(R.string.dialog_permission_title))
						.setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_messenger), getString(R.string.permission_storage_title)))
						.create().requestPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}
								: new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
								Constants.DIALOG_PERMISSION_REQUEST_STORAGE, activity -> Toast.makeText(mDocTocActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show());
				// Only a nonzero result from the storage request moves on to the camera request.
				// With zero, this click does nothing more.
				if (nResult != 0)
				{
					int nCameraResult = new PermissionRequest.Builder(mDocTocActivity)
							.setTitle(getString(R.string.dialog_permission_title))
							.setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_messenger), getString(R.string.permission_camera_title)))
							.create().requestPermission(android.Manifest.permission.CAMERA, Constants.DIALOG_PERMISSION_REQUEST_CAMERA,
									activity -> Toast.makeText(mDocTocActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_camera_title)), Toast.LENGTH_SHORT).show());

					// A zero camera result ends the click without the chooser. The chooser can
					// still appear later from onRequestPermissionsResult.
					if (nCameraResult == 0)
					{
						return;
					}

					// The camera/gallery chooser is built the same way here and twice in
					// onRequestPermissionsResult, so a change to it has to be made in all three
					// places.
					final Dialog dialogOpenGallery = new Dialog(mDocTocActivity);
					dialogOpenGallery.requestWindowFeature(Window.FEATURE_NO_TITLE);						
					dialogOpenGallery.setContentView(R.layout.dialog_add_picture);

					ViewGroup dialogLayout = dialogOpenGallery.findViewById(R.id.dialog_add_picture);
					jobManager.SetFont(dialogLayout);

					Button btnOpenCamera = dialogOpenGallery.findViewById(R.id.btn_open_camera);
					Button btnOpenGallery = dialogOpenGallery.findViewById(R.id.btn_open_gallery);
					btnOpenCamera.setOnClickListener(v12 -> {
						dispatchTakePictureIntent();
						dialogOpenGallery.dismiss();
					});

					btnOpenGallery.setOnClickListener(v13 -> {
						Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						// The pick returns to onActivityResult under RESULT_LOAD_IMG.
						startActivityForResult(pickIntent, RESULT_LOAD_IMG);
						dialogOpenGallery.dismiss();
					});

					dialogOpenGallery.show();
				}
			}
		});
		
		// A screen opened from a push is read-only: the input bar is hidden and a placeholder is
		// shown.
		if(isPush)
		{
			layoutSendMsg.setVisibility(View.GONE);
			layoutNone.setVisibility(View.VISIBLE);
			viewCommentLine.setVisibility(View.GONE);
		}
		else
		{
			layoutSendMsg.setVisibility(View.VISIBLE);
			layoutNone.setVisibility(View.GONE);
			viewCommentLine.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Continues the permission chain. A storage grant goes on to the camera request, which shows
	 * the chooser when it returns nonzero. A camera grant shows the chooser directly. Only
	 * grantResults[0] decides, so on older versions, where storage asks for two permissions, the
	 * first one alone counts. An empty array counts as a denial and shows the toast.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == Constants.DIALOG_PERMISSION_REQUEST_STORAGE)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// 첨부파일 전송 시 스토리지, 카메라 권한 필요
				int nCameraResult = new PermissionRequest.Builder(mDocTocActivity)
						.setTitle(getString(R.string.dialog_permission_title))
						.setMessage(String.format(getString(R.string.dialog_permission_message), getString(R.string.permission_message_messenger), getString(R.string.permission_camera_title)))
						.create().requestPermission(android.Manifest.permission.CAMERA, Constants.DIALOG_PERMISSION_REQUEST_CAMERA, activity -> Toast.makeText(mDocTocActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_camera_title)), Toast.LENGTH_SHORT).show());
				if (nCameraResult != 0)
				{
					final Dialog dialogOpenGallery = new Dialog(mDocTocActivity);
					dialogOpenGallery.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogOpenGallery.setContentView(R.layout.dialog_add_picture);

					ViewGroup layout = dialogOpenGallery.findViewById(R.id.dialog_add_picture);
					jobManager.SetFont(layout);

					Button btnOpenCamera = dialogOpenGallery.findViewById(R.id.btn_open_camera);
					Button btnOpenGallery = dialogOpenGallery.findViewById(R.id.btn_open_gallery);
					btnOpenCamera.setOnClickListener(v12 -> {
						dispatchTakePictureIntent();
						dialogOpenGallery.dismiss();
					});

					btnOpenGallery.setOnClickListener(v13 -> {
						Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(pickIntent, RESULT_LOAD_IMG);
						dialogOpenGallery.dismiss();
					});

					dialogOpenGallery.show();
				}
			}
			else
			{
				Toast.makeText(mDocTocActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_storage_title)), Toast.LENGTH_SHORT).show();
			}
		}
		else if (requestCode == Constants.DIALOG_PERMISSION_REQUEST_CAMERA)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				final Dialog dialogOpenGallery = new Dialog(mDocTocActivity);
				dialogOpenGallery.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogOpenGallery.setContentView(R.layout.dialog_add_picture);

				ViewGroup layout = dialogOpenGallery.findViewById(R.id.dialog_add_picture);
				jobManager.SetFont(layout);

				Button btnOpenCamera = dialogOpenGallery.findViewById(R.id.btn_open_camera);
				Button btnOpenGallery = dialogOpenGallery.findViewById(R.id.btn_open_gallery);
				btnOpenCamera.setOnClickListener(v12 -> {
					dispatchTakePictureIntent();
					dialogOpenGallery.dismiss();
				});

				btnOpenGallery.setOnClickListener(v13 -> {
					Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(pickIntent, RESULT_LOAD_IMG);
					dialogOpenGallery.dismiss();
				});

				dialogOpenGallery.show();
			}
			else
			{
				Toast.makeText(mDocTocActivity, String.format(getString(R.string.toast_permission_message), getString(R.string.permission_camera_title)), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onDestroy ()
	{
		// The static reference is cleared only while it still points here, so destroying an older
		// instance does not wipe a newer one.
		if (mDocTocActivity == this)
			mDocTocActivity = null;
		super.onDestroy ();
	}

	@Override
	public void onBackPressed ()
	{
		finish ();
		overridePendingTransition (R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/**
	 * Keeps links to one host inside the WebView and hands every other link to an ACTION_VIEW
	 * Activity.
	 */
	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A URL without a host, such as a relative or data URL, makes getHost return null, and
			// requireNonNull then throws NullPointerException.
			if (Objects.requireNonNull(Uri.parse(url).getHost()).equals("www.example.com"))
			{
				// Own site: let the WebView load the page
				return false;
			}
			// Any other link is handed to an Activity that handles URLs
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// startActivity throws ActivityNotFoundException when no installed app handles the
			// link.
			startActivity(intent);
			
			return true;
		}
	}
	
	class WebAppInterface
	{
		final Context mContext;
		
		/** Instantiate the interface and set the context */
		WebAppInterface(Context c)
		{
			mContext = c;
		}
		
		/** Opens the screen matching the message type from the web page */
		@JavascriptInterface
		public void StartActivity(String type, String value)
		{
			// The type code picks the screen, and the order of checks matters. "T06" and then
			// "T02"/"T03" are matched before the general "T" prefix, so "T05" opens the smart
			// checkup while "T06" opens the report. An unmatched type such as "X" does nothing,
			// and a null type throws.
			if(type.equals("R1"))
			{
				Intent intentActivity = new Intent(DocTocActivity.this, Menu02HealthRecordsDetailActivity.class);
				Bundle extras = new Bundle();
				extras.putString("HWResultId", value);
				extras.putString("ResultType", "1");
				extras.putString("ResultTitle", getString(R.string.menu_title_out_clinic_result));
				// Here value is a result id, and the user it belongs to is looked up from it.
				extras.putInt("selectedUserId", dbManager.getUserIdFromHWResultId(value));
				intentActivity.putExtras(extras);
				startActivity(intentActivity); 
				overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);
			}
			else if(type.equals("T06"))
			{
				Intent intentHealthRecordsCheckupReport = new Intent(DocTocActivity.this, Menu02HealthRecordsCheckupReportActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("selectedUserId", dbManager.getUserIdMain());
				intentHealthRecordsCheckupReport.putExtras(bundle);
				// NO_HISTORY keeps the report out of the back stack once the user leaves it.
				intentHealthRecordsCheckupReport.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intentHealthRecordsCheckupReport);
				overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);
			}
			else if(type.equals("T02") || type.equals("T03"))
			{
				// Here value identifies a checkup, and an ended one shows a toast instead of
				// opening the reservation screen.
				if(dbManager.IsEndedCheckup(m_strHospitalNo, value))
					Toast.makeText(DocTocActivity.this, getString(R.string.toast_messenger_already_finish_checkup), Toast.LENGTH_SHORT).show(); 
				else
				{
					Intent intentHealthRecordsCheckupReport = new Intent(DocTocActivity.this, HospitalReserveActivity.class);
					startActivity(intentHealthRecordsCheckupReport);
					overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
			else if(type.startsWith("T"))
			{
				if(dbManager.IsEndedCheckup(m_strHospitalNo, value))					 
					Toast.makeText(DocTocActivity.this, getString(R.string.toast_messenger_already_finish_checkup), Toast.LENGTH_SHORT).show(); 						
				else
				{
					Intent intentcheckup = new Intent(DocTocActivity.this, Menu03SmartCheckUpActivity.class);
					startActivity(intentcheckup);
					overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
			else if(type.startsWith("I"))
			{
				value = value.replaceFirst("file://", "");

				Intent intent = new Intent(DocTocActivity.this, HWMessageImageActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("HWMsgFromId", m_nHWMsgFromId);
				extras.putString("ImagePath", value);
				intent.putExtras(extras);
				startActivity(intent);
				overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);
			}
			else if(type.startsWith("E01"))
			{
				Intent intentHealthRecordsCheckupReport = new Intent(DocTocActivity.this, Menu02HealthRecordsTelomereActivity.class);
				startActivity(intentHealthRecordsCheckupReport);
				overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);
			}
		}
		
		/**
		 * Like the "I" branch of StartActivity but also passes the message id. Types not starting
		 * with "I" are ignored.
		 */
		@JavascriptInterface
		public void ShowImage(String msg_con_type, String msg_con_id, String value)
		{
			if(msg_con_type.startsWith("I"))
			{
				Intent intent = new Intent(DocTocActivity.this, HWMessageImageActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("HWMsgFromId", m_nHWMsgFromId);
				extras.putString("HWMsgId", msg_con_id);
				extras.putString("ImagePath", value);
				intent.putExtras(extras);
				startActivity(intent);
    			overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);
			}			
		}
	}
	
	/**
	 * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
	 */
	static final int	REQUEST_TAKE_PHOTO = 1;
	static final int	RESULT_LOAD_IMG = 2;

	/**
	 * The camera writes to a fixed image.jpg in the app's external cache dir, which
	 * onActivityResult reads and deletes. The temp file from createTempImageFile only decides
	 * whether to continue; the photo is not written there.
	 */
	private void dispatchTakePictureIntent()
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With no app able to capture, resolveActivity returns null and nothing happens.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null)
		{
			// Create the File where the photo should go
			File photoFile = null;
			try
			{
				photoFile = SystemUtil.createTempImageFile();
			}
			catch (IOException ex)
			{
				// Error occurred while creating the File
			}
			// Continue only if the File was successfully created
			if (photoFile != null)
			{
				File f = new File(ApplicationContextProvider.getAppContext().getExternalCacheDir() + File.separator + "image.jpg");

				// The authority, package name plus ".provider", must match a FileProvider declared
				// in the manifest, or getUriForFile throws IllegalArgumentException.
				Uri photoURI = FileProvider.getUriForFile(mDocTocActivity, mDocTocActivity.getPackageName() + ".provider", f);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				}
				else
				{
					takePictureIntent.putExtra (MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
				}
				
				startActivityForResult (takePictureIntent, REQUEST_TAKE_PHOTO);
				overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);
			}
		}
	}
	
	/**
	 * Renders the XML through the stylesheet into the WebView. It then installs a client that,
	 * after each page finishes, scrolls to the bottom so the newest messages are in view.
	 */
	private void LoadDocTocXML(String xmls)
	{	
		String transformedHtml = StaticTransform(GetStyleSheet(R.raw.u2tocres_healthwallet), xmls);
		// With an empty base URL and a null encoding, any relative references in the generated
		// HTML have no base to resolve against.
		m_webView.loadDataWithBaseURL("", transformedHtml, "text/html", null, "");
		// This client keeps MyWebViewClient's link handling for all later navigations.
		m_webView.setWebViewClient(new MyWebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				Handler handler = new Handler();
				// The Handler is created on the UI thread, so the scroll runs there 200 ms after
				// the page finishes. The very large y value is meant to reach the end of any
				// thread length.
				handler.postDelayed(() -> m_webView.scrollTo(0, 1000000000), 200);
			}
		});
	}
	
	@Override
	protected void onResume ()
	{
		// Rebuilds the page on every resume, so messages stored while the screen was hidden
		// appear, and it points the static reference back at this instance.
		super.onResume ();
		mDocTocActivity = this;

		globalApplication.onActivityResumed ();

		LoadDocTocFromLocalDB();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);
		try
		{
			// A camera result other than RESULT_OK leaves everything as it was, and image.jpg is
			// not deleted.
			if (requestCode == REQUEST_TAKE_PHOTO)
			{
				if (resultCode == RESULT_OK)
				{
					File file = new File(ApplicationContextProvider.getAppContext().getExternalCacheDir() + File.separator + "image.jpg");
					// When decodeFile returns null, SetImage hits an exception, and the catch
					// below turns it into the save-failure toast.
					SetImage(decodeFile(file));

					//파일삭제
					file.delete();

					m_webView.reload();

					LoadDocTocFromLocalDB();
				}
			}

			if(requestCode == RESULT_LOAD_IMG)
			{
				if (resultCode == RESULT_OK && null != data)
				{
					Uri selectedImage = data.getData ();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					// A missing URI or a null cursor throws NullPointerException here, which also
					// ends in the save-failure toast.
					Cursor cursor = getContentResolver ().query (Objects.requireNonNull(selectedImage), filePathColumn, null, null, null);
					Objects.requireNonNull(cursor).moveToFirst();

					int columnIndex = 0;
					String selectedImagePath = null;
					Bitmap bitmap = null;

					try
					{
						// Each row of the cursor is decoded and sent as its own image message.
						// Rows whose bitmap fails to decode are skipped without a message.
						while(!cursor.isAfterLast())
						{
							columnIndex = cursor.getColumnIndex (filePathColumn[0]);
							selectedImagePath = cursor.getString (columnIndex);
							bitmap = decodeFile(new File (selectedImagePath));

							if(bitmap != null)
								SetImage(bitmap);

							cursor.moveToNext();
						}
					}
					finally
					{
						// The cursor is closed even when decoding or sending throws.
						if(!cursor.isClosed())
							cursor.close();
					}

					m_webView.reload();

					LoadDocTocFromLocalDB();
				}
			}
		}
		catch (Exception e)
		{
			// Any failure in either branch ends here with a toast and no refresh of the page.
			Toast.makeText (this, getString(R.string.toast_image_fail_to_save), Toast.LENGTH_LONG).show ();
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the picture as a file named "<sender>_<millis>" under Doctoc/Image/<sender> (for
	 * example sender 7 at 1000 ms gives "7_1000"). It then inserts a row pointing at that file and
	 * posts the image. The inserted row id goes to WCFCallback2 so a rejected send can be passed
	 * to DeleteHWMessageImage.
	 */
	private void SetImage(Bitmap drawable)
	{
		final int nHWMessageId = m_nHWMsgFromId;

		final String strFileName = String.format(Locale.getDefault(), "%d_%d", nHWMessageId, System.currentTimeMillis());
		String strPath = "file://" + SystemUtil.BitmapToFile (drawable, "Doctoc/Image/" + nHWMessageId, strFileName, true);

		String strToday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

		// The row is stored before the server answers, so the picture appears at once. Text
		// messages, by contrast, are stored only on success.
		final int nSeqMessageId = dbManager.insertHWMessage(nHWMessageId, strPath, strToday, 1, "I", 0, "", dbManager.getUserIdMain());

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
			
		// The whole bitmap is re-encoded as PNG in memory, and the Base64 text built from it is
		// about a third larger than the PNG bytes.
		drawable.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteToSendImage = stream.toByteArray();
		
		JSONObject jsonToSend = new JSONObject();

		try
		{
			String strContents = Base64.encodeToString(byteToSendImage, 2);

			jsonToSend.put("uniqueKey", jobManager.GetUniqueKey(dbManager));
			jsonToSend.put("sendDate", strToday);
			jsonToSend.put("doctorId", m_strServerDoctorId);
			jsonToSend.put ("contents", strContents);
			jsonToSend.put("type", "I");

			SendImgToServer("api/messengers/users%s", jsonToSend.toString (), nSeqMessageId);
		}
		catch (JSONException e1)
		{
			e1.printStackTrace ();
		}
	}
	
	/**
	 * Decodes a picture at a reduced size in two passes: the first reads only the dimensions, and
	 * the second decodes with a power-of-two sample size. It returns null on OutOfMemoryError or a
	 * missing file, each with a toast, on other IO errors, or when BitmapFactory cannot decode the
	 * data.
	 */
	private Bitmap decodeFile (File f)
	{
		try
		{
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options ();
			o.inJustDecodeBounds = true;
			try (FileInputStream fis = new FileInputStream (f))
			{
				BitmapFactory.decodeStream (fis, null, o);
			}

			// Find the correct scale value.
			final int REQUIRED_SIZE = 1024;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true)
			{
				// Stops as soon as the smaller side drops below 1024, and scale doubles per
				// halving. For example, 3000x2000 halves once to 1500x1000 and stops with scale 2.
				// An undecodable file gives -1 sizes and keeps scale 1.
				if (width_tmp < REQUIRED_SIZE || height_tmp < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options ();
			// The decoder keeps about one pixel in scale along each side, so scale 2 turns
			// 3000x2000 into 1500x1000.
			o2.inSampleSize = scale;
			o2.inJustDecodeBounds = false;
			try (FileInputStream fis = new FileInputStream (f))
			{
				return BitmapFactory.decodeStream (fis, null, o2);
			}
		}
		catch (OutOfMemoryError e)
		{
			Toast.makeText (this, getString(R.string.toast_image_fail_to_load_temporary), Toast.LENGTH_SHORT).show ();
		}
		catch (FileNotFoundException e)
		{
			Toast.makeText (this, getString(R.string.toast_image_fail_to_find), Toast.LENGTH_LONG).show ();
		}
		catch (IOException e)
		{
			e.printStackTrace ();
		}

		return null;
	}
	
	/**
	 * Callable from elsewhere through the static instance. The new thread only posts back to the
	 * UI thread, so the load itself runs on the UI thread.
	 */
	public void RefreshAll()
	{
		new Thread(() -> runOnUiThread(() -> LoadDocTocFromLocalDB())).start();
	}
	
	/**
	 * Applies an XSLT stylesheet to an XML string with the javax transformer and returns the
	 * result text. On any failure it prints the stack trace and returns "", which the WebView
	 * shows as an empty page. A null stylesheet ends up here too, because xsl.getBytes throws.
	 */
	private static String StaticTransform (String xsl, String xml)
	{
		String output = "";
		TransformerFactory tFactory;
		try
		{
			// Both inputs are encoded as UTF-8 bytes, matching the UTF-8 declaration that
			// LoadDocTocFromLocalDB puts at the top of the XML.
			InputStream streamSource = new ByteArrayInputStream (xml.getBytes ("UTF-8"));
			StreamSource xmlSource = new StreamSource (streamSource);
			
			InputStream streamXls = new ByteArrayInputStream (xsl.getBytes ("UTF-8"));
			StreamSource xslSource = new StreamSource (streamXls);
			
			StringWriter writer = new StringWriter ();
			StreamResult result = new StreamResult (writer);
			
			tFactory = TransformerFactory.newInstance ();
			Transformer transformer = tFactory.newTransformer (xslSource);
			transformer.transform (xmlSource, result);
			output = writer.toString ();
			streamSource.close ();
			streamXls.close ();
			
		}
		catch (TransformerFactoryConfigurationError e)
		{
			e.printStackTrace ();
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
		return output;
	}
	
	/**
	 * Reads a raw resource in chunks of up to buffersize bytes into memory and returns it as a
	 * string decoded with the platform default charset. It returns null on IOException.
	 */
	private String GetStyleSheet(int rawRes)
	{
		InputStream is = getResources().openRawResource(rawRes);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int ctr;
        try
        {
            ctr = is.read (databuffer, 0, buffersize);
            while (ctr!=-1)
            {
                byteArrayOutputStream.write (databuffer, 0, ctr);
                ctr = is.read (databuffer, 0, buffersize);
            }
            is.close ();
            String strXsl = byteArrayOutputStream.toString ();
            
            // Logs the full stylesheet at verbose level on every page load.
            Log.v ("Log", "xsl ==> " + strXsl);
            return strXsl;
        }
        catch (IOException e)
        {
            e.printStackTrace ();
            return null;
        } 
	}
	
	/**
	 * Instance fields are initialized in textual order, so buffersize must stay above databuffer.
	 * Otherwise buffersize would still be 0 when the array is built, and the 1024-byte read would
	 * throw IndexOutOfBoundsException.
	 */
	private int buffersize = 1024;
    private byte databuffer[] = new byte[buffersize];
    
	/**
	 * Builds the thread's XML from the message rows and hands it to LoadDocTocXML. Before the
	 * first message of each new day it emits a separate Toc with DateSeparator "1" holding only
	 * that day.
	 */
	private void LoadDocTocFromLocalDB()
	{		
		File dirFile = new File(SystemUtil.getDefaultFilePath("Doctoc") + "/u2doctoc.xml");
		try
		{
			dirFile.createNewFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		StringWriter stringWriter = new StringWriter();
		FileOutputStream oFile = null;
		try
		{
			oFile = new FileOutputStream(dirFile);
		}
		catch (FileNotFoundException e1)
		{
			Log.e("FileNotFoundException", "can't create FileOutputStream");
		}
		
		Cursor cursorHWMessage = dbManager.getHWMessage(m_nHWMsgFromId, m_nUserId);
		// On an empty cursor moveToFirst leaves it after the last row, the loop is skipped, and
		// the page gets an empty TocList.
		cursorHWMessage.moveToFirst();
		
		XmlSerializer serializer = Xml.newSerializer();		
		try
		{
			serializer.setOutput(stringWriter);
			serializer.startDocument(null, Boolean.valueOf(true));
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

			serializer.startTag(null, "TocList");

			String strBeforeWriteDate = "";
			String strWriteDate = "";
			String strMsgForeignId = "";
			String strIsMyMessage = "";
			String strCType = "";
			String strContents = "";
			while(!cursorHWMessage.isAfterLast())
			{
				int nColumnIndex = cursorHWMessage.getColumnIndex("WriteDate");
				strWriteDate = cursorHWMessage.getString(nColumnIndex);

				String[] strWriteDateTemp = strWriteDate.split (" ");
				// The day is the text before the first space of WriteDate. For example, rows "D1
				// 10:00", "D1 11:00" and "D2 09:00" get separators before the first and third rows
				// only. The empty-string test makes the first row always start a day.
				if (!strBeforeWriteDate.equals (strWriteDateTemp[0]) || strBeforeWriteDate.equals (""))
				{
					strBeforeWriteDate = strWriteDateTemp[0];

					serializer.startTag(null, "Toc");
					serializer.attribute(null, "DateSeparator", "1");

					// WriteDate
					serializer.startTag(null, "WriteDate");
					serializer.text(strBeforeWriteDate);
					serializer.endTag(null, "WriteDate");
					
					serializer.endTag(null, "Toc");
				}
				else
					strBeforeWriteDate = strWriteDateTemp[0];
								
				serializer.startTag(null, "Toc");
				serializer.attribute(null, "DateSeparator", "0");
				
				// MsgForeignId
				serializer.startTag(null, "MsgForeignId");
				
				nColumnIndex = cursorHWMessage.getColumnIndex("MsgId");
				strMsgForeignId = cursorHWMessage.getString(nColumnIndex);
				
				serializer.text(strMsgForeignId);
				
				serializer.endTag(null, "MsgForeignId");
				
				// IsMyMessage
				serializer.startTag(null, "IsMyMessage");

				nColumnIndex = cursorHWMessage.getColumnIndex("IsMyMessage");
				strIsMyMessage = cursorHWMessage.getString(nColumnIndex);

				serializer.text(strIsMyMessage);

				serializer.endTag(null, "IsMyMessage");
				
				// CType
				serializer.startTag(null, "CType");
				
				nColumnIndex = cursorHWMessage.getColumnIndex("CType");
				strCType = cursorHWMessage.getString(nColumnIndex);
				
				serializer.text(strCType);
				
				serializer.endTag(null, "CType");
				
				// WriteDate
				serializer.startTag(null, "WriteDate");
				// The day separator keeps the raw date part, while each message's WriteDate is
				// reformatted for display by DataUtil.
				serializer.text(DataUtil.ConvertFormatToHWMessageSendDate(strWriteDate));
				serializer.endTag(null, "WriteDate");
					
				// Contents
				serializer.startTag(null, "Contents");
				
				nColumnIndex = cursorHWMessage.getColumnIndex("Contents");
				// Carriage returns are removed, so "a\r\nb" is rendered as "a\nb". A null Contents
				// column throws here, and the whole page keeps its previous content.
				strContents = cursorHWMessage.getString(nColumnIndex).replaceAll("\r", "");
				                
				serializer.text(strContents);
				
				serializer.endTag(null, "Contents");
				
				serializer.endTag(null, "Toc");
				
				cursorHWMessage.moveToNext();
			}
			
			serializer.endTag(null, "TocList");
			serializer.endDocument();
			serializer.flush();
			
			String xmls = stringWriter.toString();
			// Drops whatever the serializer wrote before the root element and prepends a UTF-8
			// declaration plus a stylesheet instruction naming the same stylesheet file.
			xmls = xmls.substring(xmls.indexOf("<TocList"), xmls.length());
			xmls = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
    				+ "\n<?xml-stylesheet type=\"text/xsl\" href=\"u2tocres_healthwallet.xsl\"?>" + xmls;
			
			oFile.flush();
			oFile.close();
	        LoadDocTocXML(xmls);
		}
		catch (Exception e) 
		{
			// A failure only logs, and the WebView keeps showing what it had before.
			Log.e("Exception", "error occurred while creating xml file");
		}
		finally
		{
			cursorHWMessage.close();
			if (oFile != null)
			{
				try
				{
					oFile.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			// Runs in finally, so this sender's messages are passed to SetOldHWMessage even when
			// building the page failed.
			dbManager.SetOldHWMessage(m_nHWMsgFromId);
		}
	}
	
	/**
	 * Stores a sent text message (CType "T") as the main user's and clears the input if it still
	 * holds that text. A draft typed while the send was pending stays.
	 */
	private void SaveMsgToLocalDB(String strSendDate, String strContents)
	{
		// Stored with the same argument pattern as SetImage's image row, but with type "T" and the
		// sent text as the contents.
		dbManager.insertHWMessage(m_nHWMsgFromId, strContents, strSendDate, 1, "T", 0, "", dbManager.getUserIdMain());
		RefreshHWMessage();
		if (m_edMessage.getText().toString().equals(strContents))
		{
			m_edMessage.setText("");
		}
	}
	
	/**
	 * Called only by WCFCallback2 when the server does not answer "true" for a picture.
	 */
	private void DeleteHWMessageImage (int nMessageId)
	{
		dbManager.deleteHWMessageImage(nMessageId);
	}
	
	/**
	 * reload followed by a full rebuild. The rebuild is what picks up newly stored rows.
	 */
	private void RefreshHWMessage()
	{
		m_webView.reload();

		LoadDocTocFromLocalDB();
	}
	
	/**
	 * The thread only builds the URL and starts PostWCFAsyncTask, whose execute receives the URL
	 * and two account strings. WCFCallback handles the reply.
	 */
	private void SendMsgToServer(final String method, final String param1, final String strSendDate, final String strContents)
	{
		Thread sendThread = new Thread(() -> {
			String strRequestUrl;
			String _Method;
			// The JSON payload replaces the %s, so "api/messengers/users%s" with "{...}" becomes
			// "api/messengers/users{...}". Percent signs inside the JSON are not treated as format
			// codes because the JSON is the argument, not the format.
			_Method = String.format(method, param1);

			strRequestUrl = "https://ws.clinic-messenger.example/service/" + _Method;

			WCFCallback mCallBack = new WCFCallback(strSendDate, strContents);

			PostWCFAsyncTask aTask = new PostWCFAsyncTask(mCallBack);
			aTask.execute(strRequestUrl, "YOUR_WCF_ACCOUNT", "YOUR_WCF_PASSWORD");
		});
		sendThread.start();
	}
	
	/**
	 * Same request path as SendMsgToServer, but the reply goes to WCFCallback2 with the
	 * already-stored row id.
	 */
	private void SendImgToServer(final String method, final String param1, final int nSeqNo)
	{
		Thread sendThread = new Thread(() -> {
			String strRequestUrl;
			String _Method;
			_Method = String.format(method, param1);

			strRequestUrl = "https://ws.clinic-messenger.example/service/" + _Method;

			WCFCallback2 mCallBack = new WCFCallback2(nSeqNo);

			PostWCFAsyncTask aTask = new PostWCFAsyncTask(mCallBack);
			aTask.execute(strRequestUrl, "YOUR_WCF_ACCOUNT", "YOUR_WCF_PASSWORD");
		});
		sendThread.start();
	}

	/**
	 * Holds the date and text captured at send time. Only the reply "true" stores the message and
	 * clears the input. Any other reply shows a toast and leaves the typed text in place for
	 * another try.
	 */
	protected class WCFCallback implements PostWCFAsyncTask.OnWCFTaskCompletedPost
	{
		private final String m_strSendDate;
		private final String m_strContents;
		
		WCFCallback(String strSendDate, String strContents)
		{
			m_strSendDate = strSendDate;
			m_strContents = strContents;
		}

		@Override
		public void onWCFTaskCompletedPost(String strRet)
		{
			// Strips quotes next to brackets, every backslash and the platform line separator
			// before comparing. For example a reply of true followed by a line separator compares
			// equal to "true".
			String strResult = strRet.replace("\"[", "[").replace("\"]", "]").replace("\\", "").replace(Objects.requireNonNull(System.getProperty("line.separator")), "");
						
			try
			{
				if(strResult.equals("true"))
				{
					SaveMsgToLocalDB(m_strSendDate, m_strContents);
				}
				else
				{
					String strMsg = getString(R.string.toast_messenger_message_fail_to_send);
					Toast.makeText(DocTocActivity.this, strMsg, Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The image row already exists, so a "true" reply needs no action. Any other reply shows a
	 * toast and passes the stored row id to DeleteHWMessageImage.
	 */
	protected class WCFCallback2 implements PostWCFAsyncTask.OnWCFTaskCompletedPost
	{
		private final int m_nHWMessageId;
		
		WCFCallback2(int nSeqNo)
		{
			m_nHWMessageId = nSeqNo;
		}

		@Override
		public void onWCFTaskCompletedPost(String strRet)
		{
			String strResult = strRet.replace("\"[", "[").replace("\"]", "]").replace("\\", "").replace(Objects.requireNonNull(System.getProperty("line.separator")), "");
			
			try
			{
				if(!strResult.equals("true"))
				{									
					String strMsg = getString(R.string.toast_messenger_message_fail_to_send);
					Toast.makeText(DocTocActivity.this, strMsg, Toast.LENGTH_SHORT).show();
					
					DeleteHWMessageImage(m_nHWMessageId);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set in onCreate and onResume, cleared in onDestroy only by the instance it points to. It
	 * serves as the Context for permission requests, dialogs, toasts and FileProvider, and is null
	 * while no instance is alive.
	 */
	public static DocTocActivity mDocTocActivity;
}
