/*
 * Shows a web page whose address and header title come from the launching intent, in a WebView
 * that runs JavaScript. The close area and the back key open the same confirmation dialog, whose
 * message and button labels are also intent extras. Confirming finishes with a top-slide
 * animation. The page can close the screen through the Healthwallet bridge. Market links go to a
 * store app, or are rewritten to the web store when no such app exists.
 */
package rensavik.mobile.hospital.library.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rensavik.mobile.hospital.library.R;
import rensavik.mobile.hospital.library.common.JobManager;

public class RemoteConfigWebActivity extends Activity {

    // jobmanager
    private final JobManager jobManager = JobManager.getInstance();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_config_web);

        ViewGroup viewGroup = findViewById(R.id.activity_remote_config_web);
        jobManager.SetFont(viewGroup);

        // 로딩 URL 처리를 위한 인텐트
        Intent intent = getIntent();
        // Only webURL and title are read at creation. The dialog extras dialogMessage, btn01Text
        // and btn02Text are read again each time a dialog is built.
        String webUrl = intent.getStringExtra("webURL");
        String webTitle = intent.getStringExtra("title");

        TextView tvTitle = findViewById(R.id.tv_main_title);
        WebView webView = findViewById(R.id.wv_remote_config);
        RelativeLayout rlClose = findViewById(R.id.layout_btn_remote_config_close);
        tvTitle.setText(webTitle);

        rlClose.setOnClickListener(v -> {
            final Dialog dialog = new Dialog(RemoteConfigWebActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
            dialog.setCanceledOnTouchOutside(false);

            ViewGroup dialogViewGroup = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
            jobManager.SetFont(dialogViewGroup);

            TextView tvDialogMsg = dialog.findViewById(R.id.tv_dialog_msg);
            tvDialogMsg.setText(getIntent().getStringExtra("dialogMessage"));

            Button dialogBtnCancel = dialog.findViewById(R.id.btn_cancel);
            // btn01Text labels the button that only dismisses the dialog, and btn02Text labels the
            // button that closes the screen.
            dialogBtnCancel.setText(getIntent().getStringExtra("btn01Text"));
            dialogBtnCancel.setOnClickListener(v1 -> dialog.dismiss());

            Button dialogBtnOk = dialog.findViewById(R.id.btn_ok);
            dialogBtnOk.setText(getIntent().getStringExtra("btn02Text"));
            dialogBtnOk.setOnClickListener(view -> {
                dialog.dismiss();
                finish();
                // The slide animation is set after finish() so it replaces the default exit
                // transition.
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
            });

            dialog.show();
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts call Healthwallet.closeSurvey() to end the screen, and no confirmation is
        // shown on that path.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Healthwallet");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // market 스킴은 스토어 앱으로 열고, 실패하면 웹 스토어 주소로 대체
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Only the market scheme is intercepted. Returning false for every other URL lets
                // the WebView load it itself.
                if (uri.getScheme().equals("market")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        Context context = view.getContext();
                        ((Activity) context).startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        uri = Uri.parse(url);
                        // Without a store app, the link becomes a web store page. For example, a
                        // market link with host details and query id=app.x loads the store's
                        // apps/details path with ?id=app.x.
                        view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                        return true;
                    }
                }
                return false;
            }
        });

        // Pages are laid out at their viewport width and zoomed out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl(webUrl);
    }

    @Override
    public void onBackPressed() {
        // Builds the same dialog as the close area on every back press, so the back key never
        // leaves without confirmation.
        final Dialog dialog = new Dialog(RemoteConfigWebActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_default_msg_ok_cancel);
        dialog.setCanceledOnTouchOutside(false);

        ViewGroup dialogViewGroup = dialog.findViewById(R.id.dialog_default_msg_ok_cancel);
        jobManager.SetFont(dialogViewGroup);

        TextView tvDialogMsg = dialog.findViewById(R.id.tv_dialog_msg);
        tvDialogMsg.setText(getIntent().getStringExtra("dialogMessage"));

        Button dialogBtnCancel = dialog.findViewById(R.id.btn_cancel);
        dialogBtnCancel.setText(getIntent().getStringExtra("btn01Text"));
        dialogBtnCancel.setOnClickListener(v1 -> dialog.dismiss());

        Button dialogBtnOk = dialog.findViewById(R.id.btn_ok);
        dialogBtnOk.setText(getIntent().getStringExtra("btn02Text"));
        dialogBtnOk.setOnClickListener(view -> {
            dialog.dismiss();
            finish();
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
        });

        dialog.show();
    }

    class JavaScriptInterface {
        final Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        // 웹 페이지에서 화면을 닫을 때 호출
        @JavascriptInterface
        public void closeSurvey() {
            // Finishes with the same top-slide animation as the dialog's confirm button, but
            // without asking first.
            finish();
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
        }
    }

}
