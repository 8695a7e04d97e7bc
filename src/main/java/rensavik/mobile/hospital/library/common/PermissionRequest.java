/*
 * Asks the user for Android runtime permissions from an Activity, showing a custom explanation
 * dialog first when the system says a rationale is due. Instances come only from Builder. Builder
 * creates the PermissionRequest in its constructor, and create() links the Builder back in. The
 * dialog's title and message are read from that Builder at the moment a dialog is shown, so
 * create() must run before any requestPermission overload. The system's answer arrives in the
 * Activity's onRequestPermissionsResult under the request code passed here.
 */
package rensavik.mobile.hospital.library.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import rensavik.mobile.hospital.library.R;

public class PermissionRequest {
    /**
     * Taken from JobManager.getInstance() and used only to apply fonts to the explanation dialog's
     * root view.
     */
    private final JobManager jobManager;
    /**
     * Returned whenever a dialog is shown or a system request is started, so the grant outcome is
     * still unknown when the method returns.
     */
    public static final int REQUEST_PERMISSION = 0;
    /**
     * Returned when nothing needs asking; private, so callers can only compare against the value
     * -1.
     */
    private final static int ALREADY_GRANTED = -1;
    /**
     * Returned below API 23, where there is no runtime prompt; callers see the value 2.
     */
    private final static int NOT_SUPPORT_VERSION = 2;

    private final Activity context;
    private Builder builder;

    private PermissionRequest(Activity context)
    {
        jobManager = JobManager.getInstance();
        this.context = context;
    }

    private void setBuilder(Builder builder)
    {
        this.builder = builder;
    }

    /**
     * Single-permission form with three outcomes. A granted permission returns ALREADY_GRANTED
     * with no UI. A denied one with a rationale pending shows the dialog. A denied one without a
     * rationale goes straight to the system prompt.
     */
    public int requestPermission(String permission, int requestCode, final OnClickDenyButtonListener listener)
    {
        if(Build.VERSION.SDK_INT >= 23)
        {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) // permission is not granted
            {
                // True after an earlier denial that did not block further prompts, so a first-time
                // request skips the dialog.
                if(context.shouldShowRequestPermissionRationale(permission))
                {
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_default_permission);
                    // Taps outside do not close the dialog; the back key still can, and then
                    // neither button handler runs.
                    dialog.setCanceledOnTouchOutside(false);
                    ViewGroup dialogView = dialog.findViewById(R.id.dialog_default_permission);
                    jobManager.SetFont(dialogView);

                    // 제목과 설명 적용
                    ((TextView)dialog.findViewById(R.id.tv_dialog_title)).setText(builder.getTitle());
                    ((TextView)dialog.findViewById(R.id.tv_dialog_msg)).setText(builder.getMessage());

                    // The result of this request reaches the Activity's onRequestPermissionsResult
                    // with requestCode, not this class.
                    dialog.findViewById(R.id.btn_dialog_ok).setOnClickListener(view -> {
                        dialog.dismiss();
                        context.requestPermissions(new String[]{ permission }, requestCode);
                    });

                    // Cancel makes no system request and hands the Activity to the caller's
                    // listener so it can react to the refusal.
                    dialog.findViewById(R.id.btn_dialog_cancel).setOnClickListener(view -> {
                        dialog.dismiss();
                        listener.onClick(context);
                    });
                    dialog.show();
                    return REQUEST_PERMISSION; // 설명이 존재하고, 메세지 발생
                }
                else
                {
                    context.requestPermissions(new String[]{ permission }, requestCode);
                }
                return REQUEST_PERMISSION; // 사용자가 거부를 하였고, 권한 허용 발생

            }

            return ALREADY_GRANTED; // 사용자가 이미 권한 허용이 되어 있음
        }
        else
        {
            // android 6.0 미만의 비전에서는 사용자가 권한을 거부하지 못함
            return NOT_SUPPORT_VERSION;
        }
    }

    /**
     * Two-permission form: it asks if either permission is denied, but the dialog depends on
     * permission1's rationale alone. Both permissions are always requested together, including one
     * already granted.
     */
    public int requestPermission(String permission1, String permission2, int requestCode, final OnClickDenyButtonListener listener)
    {
        if(Build.VERSION.SDK_INT >= 23)
        {
            int check1 = ContextCompat.checkSelfPermission(context, permission1);
            int check2 = ContextCompat.checkSelfPermission(context, permission2);
            if (check1 == PackageManager.PERMISSION_DENIED || check2 == PackageManager.PERMISSION_DENIED) // permission is not granted
            {
                if(context.shouldShowRequestPermissionRationale(permission1))
                {
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_default_permission);
                    dialog.setCanceledOnTouchOutside(false);
                    ViewGroup dialogView = dialog.findViewById(R.id.dialog_default_permission);
                    jobManager.SetFont(dialogView);

                    // 제목과 설명 적용
                    ((TextView)dialog.findViewById(R.id.tv_dialog_title)).setText(builder.getTitle());
                    ((TextView)dialog.findViewById(R.id.tv_dialog_msg)).setText(builder.getMessage());

                    dialog.findViewById(R.id.btn_dialog_ok).setOnClickListener(view -> {
                        dialog.dismiss();
                        context.requestPermissions(new String[]{ permission1, permission2 }, requestCode);
                    });

                    dialog.findViewById(R.id.btn_dialog_cancel).setOnClickListener(view -> {
                        dialog.dismiss();
                        listener.onClick(context);
                    });
                    dialog.show();
                    return REQUEST_PERMISSION; // 설명이 존재하고, 메세지 발생
                }
                else
                {
                    context.requestPermissions(new String[]{ permission1, permission2 }, requestCode);
                }
                return REQUEST_PERMISSION; // 사용자가 거부를 하였고, 권한 허용 발생

            }

            return ALREADY_GRANTED; // 사용자가 이미 권한 허용이 되어 있음
        }
        else
        {
            // android 6.0 미만의 비전에서는 사용자가 권한을 거부하지 못함
            return NOT_SUPPORT_VERSION;
        }
    }

    /**
     * Array form: an empty array finds no denial and returns ALREADY_GRANTED.
     */
    public int requestPermission(String[] permissions, int requestCode, final OnClickDenyButtonListener listener)
    {
        if(Build.VERSION.SDK_INT >= 23)
        {
            // Holds one check result per permission in the same order, so an index here is also an
            // index into permissions.
            ArrayList<Integer> arrayResult = new ArrayList<>();
            for(int i = 0; i < permissions.length; i++)
            {
                arrayResult.add(ContextCompat.checkSelfPermission(context, permissions[i]));
            }
            if (arrayResult.indexOf(PackageManager.PERMISSION_DENIED) != -1) // permission is not granted
            {
                // Only the first denied permission decides about the dialog: for results [0, -1,
                // -1], index 1 is found and the rationale state of permissions[1] is checked. The
                // whole array is still requested.
                if(context.shouldShowRequestPermissionRationale(permissions[arrayResult.indexOf(PackageManager.PERMISSION_DENIED)]))
                {
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_default_permission);
                    dialog.setCanceledOnTouchOutside(false);
                    ViewGroup dialogView = dialog.findViewById(R.id.dialog_default_permission);
                    jobManager.SetFont(dialogView);

                    // 제목과 설명 적용
                    ((TextView)dialog.findViewById(R.id.tv_dialog_title)).setText(builder.getTitle());
                    ((TextView)dialog.findViewById(R.id.tv_dialog_msg)).setText(builder.getMessage());

                    dialog.findViewById(R.id.btn_dialog_ok).setOnClickListener(view -> {
                        dialog.dismiss();
                        context.requestPermissions(permissions, requestCode);
                    });

                    dialog.findViewById(R.id.btn_dialog_cancel).setOnClickListener(view -> {
                        dialog.dismiss();
                        listener.onClick(context);
                    });
                    dialog.show();
                    return REQUEST_PERMISSION; // 설명이 존재하고, 메세지 발생
                }
                else
                {
                    context.requestPermissions(permissions, requestCode);
                }
                return REQUEST_PERMISSION; // 사용자가 거부를 하였고, 권한 허용 발생
            }

            return ALREADY_GRANTED; // 사용자가 이미 권한 허용이 되어 있음
        }
        else
        {
            // android 6.0 미만의 비전에서는 사용자가 권한을 거부하지 못함
            return NOT_SUPPORT_VERSION;
        }
    }

    /**
     * Called from the dialog's cancel button with the Activity that showed it.
     */
    public interface OnClickDenyButtonListener {
        void onClick(Activity activity);
    }

    /**
     * Collects the dialog text; both strings default to empty, so unset fields show blank
     * TextViews.
     */
    public static class Builder {
        private final PermissionRequest request;
        private String title;
        private String message;

        public Builder(Activity activity)
        {
            // The request is created here, so each Builder yields one PermissionRequest and
            // repeated create() calls return that same object.
            request = new PermissionRequest(activity);
            title = "";
            message = "";
        }

        String getTitle()
        {
            return title;
        }

        public Builder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        String getMessage()
        {
            return message;
        }

        public Builder setMessage(String message)
        {
            this.message = message;
            return this;
        }

        /**
         * Stores this Builder by reference, so later setTitle or setMessage calls still change
         * dialogs shown afterward.
         */
        public PermissionRequest create()
        {
            this.request.setBuilder(this);
            return this.request;
        }
    }
}
