/*
 * An EditText subclass that takes the back key before the soft keyboard sees it and routes it to
 * the home activity's back handling, while every other key goes through the normal pre-IME path.
 */
package ru.beltabex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import ru.beltabex.ui.UserHomeActivity;

public class LPEditText extends EditText {
    private static final String TAG = "LPEditText";

    public LPEditText(Context context) {
        super(context);
    }

    public LPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LPEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Back key is consumed before the IME and handed to the home activity
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Starting at true marks both the down and up back events as handled, so the keyboard
        // never acts on either.
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Acting only on release gives one back action per press; getInstance must not
                // return null here.
                UserHomeActivity.getInstance().onBackPressed();
            }
        } else {
            res = super.onKeyPreIme(keyCode, event);
        }
        return res;
    }
}
