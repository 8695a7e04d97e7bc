/*
 * Shows one user's visit records as a paged list of folding cells, with actions to add, edit,
 * delete and open results, reports and images for each record. On each resume a certification
 * guide dialog may appear first. After a one-second delay, SetAll builds the adapter and loads the
 * first page through GetReceptionM. Scrolling to the end starts a background thread
 * (loadMoreListItems) that fetches the next page, and returnRes appends it on the UI thread.
 * current_item_count and mSelectedUserId are the shared paging and user state that SetAll,
 * RefreshAll, the scroll listener and GetReceptionM read or reset; choosing another account or
 * deleting a record rebuilds the list.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.ramotion.foldingcell.FoldingCell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.DBCommonManager;
import rensavik.mobile.hospital.library.common.DBManager;
import rensavik.mobile.hospital.library.common.DataUtil;
import rensavik.mobile.hospital.library.common.JobManager;
import rensavik.mobile.hospital.library.common.SharedPreferenceData;
import rensavik.mobile.hospital.library.common.SystemUtil;
import rensavik.mobile.hospital.library.control.AccountSelectData;
import rensavik.mobile.hospital.library.control.AccountSelectDialog;
import rensavik.mobile.hospital.library.control.FlyOutContainer;
import rensavik.mobile.hospital.library.control.VisitHistoryListItemData;
import rensavik.mobile.hospital.library.control.VisitHistoryListViewAdapter;

/**
 * Every listed row comes from GetReceptionM, and every row action is keyed by the HWResultId text
 * held inside that row's layout.
 */
public class Menu01VisitHistoryActivity extends Activity {

    /**
     * Static reference reassigned in onCreate and onResume; it is the Context for every Intent and
     * dialog built here and is handed to the JobManager helpers.
     */
    public static Menu01VisitHistoryActivity mVisitHistoryActivity;
    private FlyOutContainer root;

	/**
	 * Request code for the account selection screen opened from the certification dialog;
	 * onActivityResult does nothing for it beyond the super call.
	 */
	private final int RESULT_USER_CERTIFICATION = 3;

    private final JobManager jobManager = JobManager.getInstance();
    /**
     * Opened during field initialization, before onCreate runs, because onCreate asks it for the
     * active hospital database name used to open dbManager.
     */
    private final DBCommonManager dbCommonManager = DBCommonManager.open(ApplicationContextProvider.getAppContext(), "HWCommon.db");
	private DBManager dbManager;
    private RelativeLayout layoutVisitRecordNone;
    private RelativeLayout layoutVisitRecord;

    private ListView m_lvVisitHistory;
    private VisitHistoryListViewAdapter mAdapterVisitHistory = null;

    /**
     * Backing list of row data; SetAll hands this same list object to the adapter's constructor
     * and then clears and refills it in place, and RefreshAll refills it the same way.
     */
    private ArrayList<VisitHistoryListItemData> entries = new ArrayList<>();

    private ApplicationContextProvider globalApplication;

    /**
     * Row actions in SetAll run only when the tapped record's HWResultId is among this map's
     * values; this class reads the map but does not put entries into it itself.
     */
    public final HashMap<Integer, String> hashHWResultIdPosition = new HashMap<>();

    /**
     * Request code for every child screen started from the list; onActivityResult clears
     * isActivityRestarting for it whatever the result code.
     */
    private final int RETURN_CHILD_ACTIVITY = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalApplication = (ApplicationContextProvider)getApplication();
       	mVisitHistoryActivity = this;
        // dbManager depends on dbCommonManager, so this must run before any dbManager use below,
        // including the default user id lookup.
        dbManager = DBManager.open(ApplicationContextProvider.getAppContext(), dbCommonManager.getActiveHospitalDBName());
        root = (FlyOutContainer) this.getLayoutInflater().inflate(R.layout.menu01_visithistory_sitemenu, null);
        this.setContentView(root);

        ViewGroup group = findViewById(R.id.menu01_visithistory);		// 최상위 레이아웃의 ID 설정
        jobManager.SetFont(group);		// 폰트 글로벌 적용

        // Falls back to the main user's id from the database when the caller passed no
        // selectedUserId extra.
        mSelectedUserId = getIntent().getIntExtra("selectedUserId", dbManager.getUserIdMain());

        layoutVisitRecordNone = findViewById(R.id.layout_visit_record_none);
        layoutVisitRecord = findViewById(R.id.layout_visit_record);
        m_layoutProgressBar = findViewById(R.id.layout_progressBar);

        m_lvVisitHistory = findViewById(R.id.lv_visit_history);
        m_lvVisitHistory.setOnItemClickListener(new ItemClickListener());
        m_lvVisitHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Paging is skipped while the list is empty, before SetAll has created the
                // adapter, or while current_item_count equals totalItemCount, which stops repeated
                // loads until the previous page's rows have actually been added.
                if (totalItemCount == 0) {
                    return;
                }

                if (mAdapterVisitHistory == null) {
                    return;
                }

                if (current_item_count == totalItemCount) {
                    return;
                }

                // 마지막 아이템 일때
                boolean loadMore = (firstVisibleItem + visibleItemCount) >= totalItemCount;

                // 마지막 아이템 일때 다음 아이템 리스트를 갖고온다.
                if (loadMore) {
                    // Example: firstVisibleItem 5, 6 visible, 11 rows in total gives 11 >= 11, so
                    // current_item_count becomes 11 and the next GetReceptionM call starts reading
                    // at cursor row 11 when there are no footers.
                    current_item_count = firstVisibleItem + visibleItemCount;

                    // 스레드 사용
                    new Thread(null, loadMoreListItems).start();
                }
            }
        });

        // Account header views filled by setUserInfo and setSelectedUserInfo; both floating
        // buttons below open the same account selection dialog.
        m_layoutMainAccount = findViewById(R.id.layout_account_main);
	    m_layoutSubAccount = findViewById(R.id.layout_account_sub);
	    m_tvMainAccount = findViewById(R.id.tv_account_main);
	    m_tvSubAccount = findViewById(R.id.tv_account_sub);
	    
	    FloatingActionButton fabAccountMain = findViewById(R.id.fab_account_main);
	    FloatingActionButton fabAccountSub = findViewById(R.id.fab_account_sub);
	    fabAccountMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAccountSelectDialog();
			}
		});
	    fabAccountSub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAccountSelectDialog();
			}
		});
	    
	    
	    findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				root.ShowSiteMenu();
			}
		});
	    findViewById(R.id.v_btn_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				root.ShowSiteMenu();
			}
		});
	    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backButtonProcess();
			}
		});
	    findViewById(R.id.v_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backButtonProcess();
			}
		});
	    
	    // Opens the add screen for the currently selected user; when it returns, onResume reloads
	    // the list.
	    findViewById(R.id.fab_add_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mVisitHistoryActivity, Menu01VisitHistoryAddActivity.class);
                i.putExtra("selectedUserId", mSelectedUserId);
				startActivityForResult(i, RETURN_CHILD_ACTIVITY);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
			}
		});

	    // Initialization Layout by App classification
        jobManager.setAppClassificationLayout(mVisitHistoryActivity, dbManager);

	    // 사용자 정보 설정
	    setUserInfo();
    }

    @Override
    public void onBackPressed() {
    	backButtonProcess();
    }

    /**
     * Back Button Process
     */
    private void backButtonProcess() {
        // When this screen is the only one in its task, MainActivity is started with CLEAR_TOP and
        // NEW_TASK so going back lands on the main screen; otherwise finishing returns to the
        // previous activity.
        if(isTaskRoot()) {
            Intent Mainintent = new Intent(mVisitHistoryActivity, MainActivity.class);
            Mainintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Mainintent);
            finish();
        }
        else {
            finish();
        }

        // The slide animation is applied on both paths, after finish has been requested.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    
    /**
     * SetAll ListView
     */
    private void SetAll(int userId) {
    	// This first query uses whatever current_item_count holds at call time, so after scrolling
    	// it reads a later page; the counters are reset and the list is refilled from row 0
    	// further down.
    	entries = GetReceptionM(userId);
    	// A new adapter is created on every call, replacing the one that the scroll listener
    	// checks and returnRes appends to.
    	mAdapterVisitHistory = new VisitHistoryListViewAdapter(this, entries);
    	m_lvVisitHistory.setAdapter(mAdapterVisitHistory);
    	
    	// 방문내역기록 리스너 생성
        mAdapterVisitHistory.setListViewButtonClickListener( new VisitHistoryListViewAdapter.ListViewBtnClickListener() {
            @Override
            public void onListBtnClick(View v) {
            	// Climbs four parents from the tapped view to the record's RelativeLayout, so the
            	// row layout must keep that nesting depth or the cast fails or the id lookup
            	// returns null; this local name shadows the layoutVisitRecord field.
            	RelativeLayout layoutVisitRecord = (RelativeLayout)v.getParent().getParent().getParent().getParent();

            	TextView tvHWResultId = layoutVisitRecord.findViewById(R.id.tv_visit_record_content_hwresultid);
            	if(tvHWResultId != null) {

                	// The record's HWResultId is read back from a TextView in the row, and the
                	// branches below pick the action by the id of the tapped view.
                	String strHWResultId = tvHWResultId.getText().toString();
                	int viewId = v.getId();
                	
                	if(viewId == R.id.layout_visit_record_title_result || viewId == R.id.layout_visit_record_content_result) {
                		if(hashHWResultIdPosition.containsValue(strHWResultId)) {
	                		Intent I = new Intent(mVisitHistoryActivity, Menu02HealthRecordsDetailActivity.class);
	                		Bundle _bundle = new Bundle();
	                		_bundle.putString("HWResultId", strHWResultId);
	                		// Passes a fixed ResultType of "1" and the out-clinic result title,
	                		// along with the record id and the userId captured when SetAll ran.
	                		_bundle.putString("ResultType", "1");
	                		_bundle.putString("ResultTitle", getString(R.string.menu_title_out_clinic_result));
	                		_bundle.putInt("selectedUserId", userId);
	                        I.putExtras(_bundle);
	                        startActivityForResult(I, RETURN_CHILD_ACTIVITY);
	                		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                		}
                	}
                	else if(viewId == R.id.layout_visit_record_title_report || viewId == R.id.layout_visit_record_content_report) {
                		if(hashHWResultIdPosition.containsValue(strHWResultId)) {
	                		Intent I = new Intent(mVisitHistoryActivity, Menu02HealthRecordsCheckupReportActivity.class);
	                		Bundle _bundle = new Bundle();
	                		_bundle.putInt("selectedUserId", userId);
	                		I.putExtras(_bundle);
	                		// The report screen receives only the user id, not the record id, and
	                		// FLAG_ACTIVITY_NO_HISTORY keeps it out of the back stack once the
	                		// user leaves it.
	                		I.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	                		startActivityForResult(I, RETURN_CHILD_ACTIVITY);
	                		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                		}
                	}
                	else if(viewId == R.id.btn_visit_record_content_modify) {
                		if(hashHWResultIdPosition.containsValue(strHWResultId)) {
	                		Intent I = new Intent(mVisitHistoryActivity, Menu01VisitHistoryEditActivity.class);
	                		Bundle _bundle = new Bundle();
	                		_bundle.putString("HWResultId", strHWResultId);
	                		_bundle.putInt("selectedUserId", userId);
	                		I.putExtras(_bundle);
	                		startActivityForResult(I, RETURN_CHILD_ACTIVITY);
	                		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                		}
                	}
                	else if(viewId == R.id.btn_visit_record_content_delete) {
                		if(hashHWResultIdPosition.containsValue(strHWResultId)) {
	                		// Deletion goes through a confirmation dialog; nothing is removed
	                		// until its OK button is pressed.
	                		deleteReception(strHWResultId, userId);
                		}
                	}
                	else if(viewId == R.id.iv_visit_record_content_image01) {
	                	if(hashHWResultIdPosition.containsValue(strHWResultId)) {
	                		Intent I = new Intent(mVisitHistoryActivity, Menu01VisitHistoryImageActivity.class);
	                		I.putExtra("HWResultId", strHWResultId);
	                		// The five image views map in order to ImageIndex strings "0" through
	                		// "4", each passed with the record id.
	                		I.putExtra("ImageIndex", "0");
	                		startActivityForResult(I, RETURN_CHILD_ACTIVITY);
	                		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	                	}
                	}
                	else if(viewId == R.id.iv_visit_record_content_image02) {
	                	if(hashHWResultIdPosition.containsValue(strHWResultId)) {
	                		Intent I = new Intent(mVisitHistoryActivity, Menu01VisitHistoryImageActivity.class);
	                		I.putExtra("HWResultId", strHWResultId);
	                		I.putExtra("ImageIndex", "1");
	                		startActivityForResult(I, RETURN_CHILD_ACTIVITY);
	                		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	                	}
                	}
                	else if(viewId == R.id.iv_visit_record_content_image03) {
	                	if(hashHWResultIdPosition.containsValue(strHWResultId)) {
	                		Intent I = new Intent(mVisitHistoryActivity, Menu01VisitHistoryImageActivity.class);
	                		I.putExtra("HWResultId", strHWResultId);
	                		I.putExtra("ImageIndex", "2");
	                		startActivityForResult(I, RETURN_CHILD_ACTIVITY);
	                		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	                	}
                	}
                	else if(viewId == R.id.iv_visit_record_content_image04) {
	                	if(hashHWResultIdPosition.containsValue(strHWResultId)) {
	                		Intent I = new Intent(mVisitHistoryActivity, Menu01VisitHistoryImageActivity.class);
	                		I.putExtra("HWResultId", strHWResultId);
	                		I.putExtra("ImageIndex", "3");
	                		startActivityForResult(I, RETURN_CHILD_ACTIVITY);
	                		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	                	}
                	}
                	else if(viewId == R.id.iv_visit_record_content_image05) {
	                	if(hashHWResultIdPosition.containsValue(strHWResultId)) {
	                		Intent I = new Intent(mVisitHistoryActivity, Menu01VisitHistoryImageActivity.class);
	                		I.putExtra("HWResultId", strHWResultId);
	                		I.putExtra("ImageIndex", "4");
	                		startActivityForResult(I, RETURN_CHILD_ACTIVITY);
	                		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	                	}
                	}
            	}
            }
        });

    	// Resetting both counters makes the second GetReceptionM call read from cursor row 0,
    	// giving the first page of up to 11 rows.
    	current_item_count = 0;
    	m_nListViewYearItemSeed = 0;

        // entries still refers to the list given to the adapter's constructor, so it is emptied
        // and refilled in place rather than replaced.
        entries.clear();
        entries.addAll(GetReceptionM(userId));
        
        // Hides the progress layout that onResume showed before the delayed load.
        m_layoutProgressBar.setVisibility(View.GONE);
        // Every caller of SetAll runs on the UI thread (the delayed handler in onResume and click
        // handlers), so refreshUI executes right away.
        this.runOnUiThread(refreshUI);
    }

    /**
     * onResume skips its delayed reload only while this is true, and it is cleared at the end of
     * every resume.
     */
    private boolean isActivityRestarting = false;

    /**
     * Keeps the certification dialog from the latest resume so the next resume can dismiss it
     * before showing a new one, which keeps dialogs from stacking.
     */
    private Dialog certificationDialog;

    @Override
    protected void onResume() {
        super.onResume();
        mVisitHistoryActivity = this;

        // Reports the resume to the application object; onPause reports the matching pause.
        globalApplication.onActivityResumed();

        jobManager.setSideMenuVersion(mVisitHistoryActivity);
	    jobManager.setUserInformation(mVisitHistoryActivity, dbManager);
        jobManager.setHospitalTelNumber(mVisitHistoryActivity, dbManager);
        jobManager.setMessengerIconState(mVisitHistoryActivity, dbManager);
        jobManager.setHospitalBranchName(mVisitHistoryActivity, dbCommonManager);
	    jobManager.setSideMenuRemoteConfig(mVisitHistoryActivity);

	    // When the stored isMobileCertification value is "true", a guide dialog appears on every
	    // resume: OK opens account selection for a result under RESULT_USER_CERTIFICATION, while
	    // Cancel or the back key leaves this screen through backButtonProcess.
	    if(dbManager.getSharedPreferenceValue(new SharedPreferenceData("isMobileCertification", "true")).equals("true")) {
	    	if (certificationDialog != null) certificationDialog.dismiss();
	    	final Dialog dialog = new Dialog(mVisitHistoryActivity);
	    	certificationDialog = dialog;
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dialog.setContentView(R.layout.dialog_guide_certification_result);
    		dialog.setCanceledOnTouchOutside(false);
    		// Touching outside does not cancel the dialog, so this listener fires for the back key
    		// and leaves the screen just as the Cancel button does.
    		dialog.setOnCancelListener(d -> backButtonProcess());
    		
    		ViewGroup group = dialog.findViewById(R.id.dialog_guide_certification_result);	// 최상위 레이아웃의 ID 설정
    		jobManager.SetFont(group);																	// 폰트 글로벌 적용
    		
    		Button btnOk = dialog.findViewById(R.id.btn_ok);
    		btnOk.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				dialog.dismiss();
    				Intent I;
    				I = new Intent(mVisitHistoryActivity, UserAccountSelectionActivity.class);
    				I.putExtra("isExecuteSplash", false);
    				startActivityForResult(I, RESULT_USER_CERTIFICATION);
	                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
    		});
    		Button btnCancel = dialog.findViewById(R.id.btn_cancel);
    		btnCancel.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				dialog.dismiss();
		    		backButtonProcess();
				}
    		});
    		dialog.show();
	    }

        // activity가 재시작 될 경우 refresh 하면 안됨
        if(!isActivityRestarting) {
	        m_layoutProgressBar.setVisibility(View.VISIBLE);

	        Runnable process = new Runnable() {
				public void run() {
					SetAll(mSelectedUserId);
				}
	        };
	
	        new Handler().postDelayed(process, 1000);
        }
        
        isActivityRestarting = false;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();

        globalApplication.onActivityPaused();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1 both result codes clear the flag, so onResume reloads after any child
        // screen returns; other request codes only reach the super call.
        if (requestCode == RETURN_CHILD_ACTIVITY) {
        	if (resultCode == Activity.RESULT_OK) {	
    			isActivityRestarting = false;
        	}
        	else {
    			isActivityRestarting = false;
        	}
        }
    }

    /**
     * Public, so it can be reached through the static activity reference; the thread only hops to
     * the UI thread. It requires SetAll to have created the adapter first, because
     * notifyDataSetChanged is called on it.
     */
    public void RefreshAll() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Resetting both counters makes GetReceptionM start at cursor row 0 again.
                        current_item_count = 0;
                        m_nListViewYearItemSeed = 0;

                        entries.clear();
                        // Reloads the selected user's rows from the first row.
                        entries.addAll(GetReceptionM(mSelectedUserId));
                        mAdapterVisitHistory.notifyDataSetChanged();

                        jobManager.setMessengerIconState(mVisitHistoryActivity, dbManager);
                    }
                });
            }
        }).start();
    }
    
    // ================================================================================
    //  Thread 관련 정의
    // ================================================================================
    private ArrayList<VisitHistoryListItemData> entriesTemp;
    
    /**
     * Number of rows the list has requested so far; the scroll listener sets it to
     * firstVisibleItem + visibleItemCount, and GetReceptionM uses it to choose which cursor rows
     * form the next page.
     */
    private int current_item_count = 0;
    /**
     * Subtracted from current_item_count when GetReceptionM computes the first row to read; it is
     * reset to 0 together with that counter in SetAll and RefreshAll.
     */
    private int m_nListViewYearItemSeed = 0;
    
    private RelativeLayout m_layoutProgressBar;

    private RelativeLayout m_layoutMainAccount;
    private RelativeLayout m_layoutSubAccount;
    private TextView m_tvMainAccount;
    private TextView m_tvSubAccount;
    
    private AccountSelectDialog mAccountSelectDialog;
    
    /**
     * User whose records are listed; set in onCreate from the intent, replaced when another
     * account is chosen, and read by the add button, onResume and both loaders.
     */
    private Integer mSelectedUserId;
    
    // Thread Method: 앱 사용중 방문내역 추가
    private final Runnable loadMoreListItems = new Runnable() {
        // Runs on a plain background thread: it waits one second, then fetches the next page into
        // entriesTemp, which returnRes reads on the UI thread after being posted.
        public void run() {
        	entriesTemp = new ArrayList<>();
            try {
                // An interrupt is ignored, and the fetch below runs whether or not the sleep
                // completed.
                Thread.sleep(1000);
            }
            catch (InterruptedException ie){
            }

            entriesTemp = GetReceptionM(mSelectedUserId);

            // Get to the ui thread
            runOnUiThread(returnRes);
        }
    };

    /**
     * Appends the fetched page through the adapter's add and then refreshes. An empty page adds
     * nothing, so current_item_count stays equal to the row count and the scroll listener stops
     * asking for more.
     */
    private final Runnable returnRes = new Runnable() {
        public void run() {
            if (entriesTemp != null && entriesTemp.size() > 0) {
                for(int i=0; i<entriesTemp.size(); i++) {
                    mAdapterVisitHistory.add(entriesTemp.get(i));
                }
            }

        	mAdapterVisitHistory.notifyDataSetChanged();
        }
    };

    /**
     * Only notifies the adapter; SetAll posts it after refilling entries.
     */
    private final Runnable refreshUI = new Runnable() {
        public void run() {
        	mAdapterVisitHistory.notifyDataSetChanged();
        }
    };

    /**
     * Reads one page of the user's reception rows: it walks the full cursor, skips rows before the
     * page start and stops once the index passes current_item_count + 10. It also switches between
     * the empty-state and list layouts based on the user's total row count, not the page size.
     */
    private ArrayList<VisitHistoryListItemData> GetReceptionM(int userId) {

        Cursor c_ReceptionM= dbManager.getReceptionMById(userId);

        c_ReceptionM.moveToFirst();

        if(c_ReceptionM.getCount() == 0) {
            layoutVisitRecordNone.setVisibility(View.VISIBLE);
            layoutVisitRecord.setVisibility(View.GONE);
        }
        else {
            layoutVisitRecordNone.setVisibility(View.GONE);
            layoutVisitRecord.setVisibility(View.VISIBLE);
        }

        String strHWResultId		= "";

        String strR_YearMonth		= "";
        String strR_Time			= "";
        String strR_DoctorName		= "";
        String strR_Memo			= "";
        String strR_NoteType		= "";

        boolean isResult			= false;

		String strImagePath			= "";
        ArrayList<Bitmap> BitmapList= new ArrayList<>();		// 방문기록 목록 이미지리스트
        ArrayList<Bitmap> ThumbList= new ArrayList<>();		// 방문기록 썸네일 리스트

        ArrayList<VisitHistoryListItemData> tmpData = new ArrayList<>();

        int i = 0;
    	while(!c_ReceptionM.isAfterLast()) {

    		// 아직 가져오지 않는 데이터면
    		if(i < (current_item_count - m_lvVisitHistory.getFooterViewsCount() - m_nListViewYearItemSeed)) {
    			c_ReceptionM.moveToNext();
    			i++;
    			continue;
    		}

        	// 한번에 10개 이하만 Data 가져오기.
			if(i > current_item_count + 10) {
				break;
			}

			isResult	= false;

            strHWResultId	= c_ReceptionM.getString(c_ReceptionM.getColumnIndex("HWResultId"));

			strR_YearMonth	= c_ReceptionM.getString(c_ReceptionM.getColumnIndex("ReceptionMDate"));
			strR_Time		= c_ReceptionM.getString(c_ReceptionM.getColumnIndex("ReceptionMTime"));
			strR_DoctorName	= c_ReceptionM.getString(c_ReceptionM.getColumnIndex("DoctorName"));
			strR_Memo		= c_ReceptionM.getString(c_ReceptionM.getColumnIndex("Memo"));
			strR_NoteType	= c_ReceptionM.getString(c_ReceptionM.getColumnIndex("NoteType"));
			// A record counts as having a result when its ReceptionCId column is not NULL.
			isResult		= !c_ReceptionM.isNull(c_ReceptionM.getColumnIndex("ReceptionCId"));

			Cursor c_ReceptionMImage = dbManager.GetReceptionMImage(strHWResultId);

            // The image lists are reused for every record, so they are cleared before each
            // record's images are read.
            BitmapList.clear();
            ThumbList.clear();

	        c_ReceptionMImage.moveToFirst();

	        while(!c_ReceptionMImage.isAfterLast()) {
	        	// Images without a file path are decoded from the stored thumbnail blob, skipping
	        	// a zero-length blob; images with a path are decoded from the file under
	        	// SystemUtil.getDefaultFolderPath() only if that file exists.
	        	if(c_ReceptionMImage.isNull(c_ReceptionMImage.getColumnIndex("ImagePath"))) {
                    byte[] _rawbitmap = c_ReceptionMImage.getBlob(c_ReceptionMImage.getColumnIndex("ImageBitmapThumb"));
                    if (_rawbitmap.length != 0) {
                        ThumbList.add(BitmapFactory.decodeByteArray(_rawbitmap, 0, _rawbitmap.length));
                    }
                }
	        	else {
		        	strImagePath = c_ReceptionMImage.getString(c_ReceptionMImage.getColumnIndex("ImagePath"));
	
					File f = new File(SystemUtil.getDefaultFolderPath() + strImagePath);
					if(f.exists()) {
                    	BitmapFactory.Options options = new BitmapFactory.Options();
                    	options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		                Bitmap _bitmap = BitmapFactory.decodeFile(SystemUtil.getDefaultFolderPath() + strImagePath, options );

                        // BitmapList receives the decode result even when it is null; only
                        // non-null bitmaps get a thumbnail of DataUtil.ApplyDimension(80) in both
                        // width and height.
                        BitmapList.add(_bitmap);

                        // 해당 이미지가 비트맵으로 변환 되었으면 썸네일 생성
                        if(_bitmap != null) {
                            Bitmap _thumb = ThumbnailUtils.extractThumbnail(_bitmap, DataUtil.ApplyDimension(80), DataUtil.ApplyDimension(80));
                            ThumbList.add(_thumb);

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            _thumb.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        }
					}
	        	}
	
		        c_ReceptionMImage.moveToNext();
	        }

			// The item's image count is the number of image rows for the record, so it includes
			// rows whose file is missing or whose blob was empty.
			tmpData.add(new VisitHistoryListItemData(strHWResultId, strR_DoctorName, strR_YearMonth, strR_Time, strR_Memo, c_ReceptionMImage.getCount(), isResult, strR_NoteType));

            // Each record's image cursor is closed before the next record is read; the main cursor
            // is closed after the loop, including after the early break.
            if(!c_ReceptionMImage.isClosed())
                c_ReceptionMImage.close();

	        c_ReceptionM.moveToNext();
			i++;
    	}

        if(!c_ReceptionM.isClosed())
        	c_ReceptionM.close();

        return tmpData;
    }

    /**
     * Takes a single View, the signature that layout onClick attributes require, and calls
     * ShowSiteMenu just as the menu buttons do.
     */
    public void selectCloseButton(View v) {
    	root.ShowSiteMenu();
	}

	public void selectSettingsButton(View v) {
        Intent i = new Intent(mVisitHistoryActivity, SiteMenuSettingsActivity.class);
        startActivity(i);
        // 셋팅화면으로 이동 시 우측에서 좌측으로 이동
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
 	}

    /**
     * Passes the clicked view's tag string to JobManager.selectSideMenu, so each side menu view
     * must carry a non-null tag.
     */
    public void selectSideMenuButton(View v) {

        jobManager.selectSideMenu(root, v.getTag().toString(), mVisitHistoryActivity, false, dbManager);
    }
    
    // ================================================================================
    //  onListViewClickEvent Method 관련 정의
    // ================================================================================
    class ItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * The clicked row view is cast to FoldingCell, so every row the adapter returns must be
         * one.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // toggle clicked cell state
            ((FoldingCell) view).toggle(false);
            // register in adapter that state for selected cell is toggled
            mAdapterVisitHistory.registerToggle(position);
        }
    }

	/**
	 * 기록 삭제 Method
	 * @param hwResultId
	 * @param userId
	 */
    private void deleteReception(final String hwResultId, final int userId) {

        // Builds a confirmation dialog. OK deletes the record by HWResultId, shows a toast and
        // rebuilds the list from row 0 with SetAll for the same user, while Cancel only closes the
        // dialog.
        final Dialog dialog = new Dialog(mVisitHistoryActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_visithistory);
        dialog.setCanceledOnTouchOutside(false);


        ViewGroup group = dialog.findViewById(R.id.dialog_delete_visithistory);		// 최상위 레이아웃의 ID 설정
        jobManager.SetFont(group);																// 폰트 글로벌 적용

        Button btnOk = dialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dbManager.DeleteReceptionM(hwResultId);

                Toast.makeText(mVisitHistoryActivity, getString(R.string.toast_record_delete_confirm), Toast.LENGTH_SHORT).show();

                dialog.dismiss();

                // 리스트 refresh
                SetAll(userId);
            }

        });

        Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void setUserInfo() {

        // With more than one user row, the main account header shows the name of the first row
        // whose IsMainAccount is 1; with zero or one row, both account headers are hidden.
        Cursor c = dbManager.GetUserInformation();
        c.moveToFirst();

        if(c.getCount() > 1) {
        	m_layoutMainAccount.setVisibility(View.VISIBLE);
            m_layoutSubAccount.setVisibility(View.GONE);
        	while(!c.isAfterLast()) {
        		if(c.getInt(c.getColumnIndex("IsMainAccount")) == 1) {
        			m_tvMainAccount.setText(c.getString(c.getColumnIndex("Name")));
        			break;
        		}
        		c.moveToNext();
            }
        }
        else {
	    	m_layoutMainAccount.setVisibility(View.GONE);
	        m_layoutSubAccount.setVisibility(View.GONE);
        }
        c.close();
	}
	
	/**
	 * A new dialog is built on each call and kept in mAccountSelectDialog so the add and cancel
	 * listeners can dismiss it.
	 */
	private void showAccountSelectDialog() {
		mAccountSelectDialog = new AccountSelectDialog(this, android.R.style.Theme_Translucent_NoTitleBar, addButtonListener, cancelButtonListener, false);
		mAccountSelectDialog.setCancelable(true);
		mAccountSelectDialog.setCanceledOnTouchOutside(false);
		mAccountSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAccountSelectDialog.setSelectedClickListener(new AccountSelectDialog.SelectedClickListener() {
			
			@Override
			public void onSelectedClick(AccountSelectData data) {
				mAccountSelectDialog.dismiss();
				setSelectedUserInfo(data);
			}
		});
		mAccountSelectDialog.show();
	}
	
	private final View.OnClickListener addButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mAccountSelectDialog.dismiss();
			// The family selection screen is started without a request code, so its result never
			// reaches onActivityResult; the list still reloads in onResume on return.
			Intent i = new Intent(Menu01VisitHistoryActivity.this, UserAccountFamilySelectionActivity.class);
	    	Menu01VisitHistoryActivity.this.startActivity(i);
		}
	};
	
	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mAccountSelectDialog.dismiss();
		}
	};
	
	/**
	 * Shows the main or sub account header depending on IsMainAccount, which must be non-null
	 * because it is unboxed. It then switches mSelectedUserId and rebuilds the list for that user.
	 */
	private void setSelectedUserInfo(AccountSelectData data) {
		
		if(data.getIsMainAccount().intValue() == 1) {
			m_layoutMainAccount.setVisibility(View.VISIBLE);
			m_layoutSubAccount.setVisibility(View.GONE);
			
			m_tvMainAccount.setText(data.getUserName());
		}
		else {
			m_layoutMainAccount.setVisibility(View.GONE);
			m_layoutSubAccount.setVisibility(View.VISIBLE);
			
			m_tvSubAccount.setText(data.getUserName());
		}
		mSelectedUserId = data.getUserId();
		SetAll(mSelectedUserId);
	}
}
