package com.alrera.launcher.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

/**
 * Search field shown as the action bar's custom view. Back with the keyboard up goes to the
 * activity first, and it remembers whether it got focus while a page other than the drawer was
 * showing.
 */
public class CustomEditText2 extends AppCompatEditText {

    /**
     * Null until setActivity is called. Until then, back falls through to the default handling.
     */
    private Activity activity;
    private boolean forceFocus;
    private boolean requestedFromOtherPage;

    public CustomEditText2(Context context) {
        super(context);
    }

    public CustomEditText2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void attachKeyboard(Activity activity) {
        showKeyboard(activity);
    }

    private void showKeyboard(Context context) {
        requestFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * With true, the next tap takes the focus and opens the keyboard itself, for a field whose
     * focus was just dropped.
     */
    public void setForceFocus(boolean forceFocus) {
        this.forceFocus = forceFocus;
    }

    /**
     * True while the focus lasts that the field got with a page other than the drawer showing.
     */
    public boolean wasRequestedFromOtherPage() {
        return requestedFromOtherPage;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Set before the focus listeners run, so they can read it.
        Object host = activity != null ? activity : getContext();
        if (focused) {
            // Only a MainActivity with a pager can report another page; anything else gives false.
            requestedFromOtherPage = host instanceof MainActivity
                    && ((MainActivity) host).pager != null
                    && ((MainActivity) host).pager.getCurrentItem() != Properties.drawerLocation;
        } else {
            requestedFromOtherPage = false;
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // Checked on ACTION_UP after the default handling, so the tap's own focus change has
        // already happened. The flag works only once.
        if (forceFocus && event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            forceFocus = false;
            showKeyboard(getContext());
        }
        return handled;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Both the down and up of back are consumed, so the keyboard does not close by itself. The
        // activity sees back only once, on up.
        if (activity != null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // The activity handles back before the keyboard is hidden.
                activity.onBackPressed();
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getWindowToken(), 0);
            }
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
