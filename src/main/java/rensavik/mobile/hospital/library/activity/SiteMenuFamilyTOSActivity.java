package rensavik.mobile.hospital.library.activity;

import rensavik.mobile.hospital.library.R;

/**
 * Read-only family service terms page (가족 서비스 이용약관), opened from the customer center.
 */
public class SiteMenuFamilyTOSActivity extends SiteMenuTOSActivity {
    public SiteMenuFamilyTOSActivity() {
        super(R.string.caption_terms_family_tos_title, R.string.caption_terms_family_tos_content);
    }
}
