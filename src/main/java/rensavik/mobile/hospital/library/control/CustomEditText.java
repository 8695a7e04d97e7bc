/*
 * An EditText that reports the Back key to an optional listener before the soft keyboard handles
 * it, then lets normal handling continue.
 */
package rensavik.mobile.hospital.library.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {
    private OnBackPressListener onBackPressListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme sees the key while the keyboard is still showing. There is no action check,
        // so the listener runs for both the down and the up event of one press.
        if (keyCode == KeyEvent.KEYCODE_BACK && onBackPressListener != null) {
            onBackPressListener.onBackPress();
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnBackPressListener(OnBackPressListener backPressListener) {
        onBackPressListener = backPressListener;
    }

    public interface OnBackPressListener {
        void onBackPress();
    }
}
