/*
 * Shows a read-only terms page. onCreate fills the shared terms layout's title and body from the
 * two string resources chosen at construction, applies the app font to the whole layout, and wires
 * both back controls to onBackPressed. onBackPressed closes the page with a slide animation.
 * Subclasses show other text by passing their own resource ids to the protected constructor.
 * Resume and pause are reported to the application object, which uses them to decide when the app
 * has gone to the background.
 */
package rensavik.mobile.hospital.library.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.ApplicationContextProvider;
import rensavik.mobile.hospital.library.common.JobManager;

/**
 * Read-only terms of service page, opened from the customer center. SiteMenuPPSActivity and
 * SiteMenuFamilyTOSActivity are the same page with another title and text.
 */
public class SiteMenuTOSActivity extends Activity {
    private final JobManager jobManager = JobManager.getInstance();
    private ApplicationContextProvider globalApplication;
    private final int titleResId;
    private final int contentResId;

    public SiteMenuTOSActivity() {
        this(R.string.caption_terms_tos_title, R.string.caption_terms_tos_content);
    }

    /**
     * Android creates activities through the public no-argument constructor, so each subclass has
     * its own no-argument constructor that calls this one with its title and body ids.
     */
    protected SiteMenuTOSActivity(int titleResId, int contentResId) {
        this.titleResId = titleResId;
        this.contentResId = contentResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sitemenu_terms);
        // The cast holds only while ApplicationContextProvider is the manifest application class,
        // and onResume and onPause use the reference kept here.
        globalApplication = (ApplicationContextProvider) getApplication();

        TextView tvTitle = findViewById(R.id.tv_terms_title);
        tvTitle.setText(titleResId);
        TextView tvContent = findViewById(R.id.tv_terms_content);
        tvContent.setText(contentResId);

        ViewGroup viewGroup = findViewById(R.id.sitemenu_terms);
        jobManager.SetFont(viewGroup);

        findViewById(R.id.btn_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.v_btn_back).setOnClickListener(v -> onBackPressed());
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
        finish();
        // Called right after finish so these animations replace the default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
