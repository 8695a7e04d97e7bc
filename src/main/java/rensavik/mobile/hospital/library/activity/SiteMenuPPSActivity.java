package rensavik.mobile.hospital.library.activity;

import rensavik.mobile.hospital.library.R;

/**
 * Read-only privacy policy page (개인정보 처리방침), opened from the customer center.
 */
public class SiteMenuPPSActivity extends SiteMenuTOSActivity {
    public SiteMenuPPSActivity() {
        super(R.string.caption_terms_pps_title, R.string.caption_terms_pps_content);
    }
}
