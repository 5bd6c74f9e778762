package com.belvivan.belvivan.view;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.belvivan.belvivan.CoreService;

/**
 * Static view helpers for the screens in this package's style; shares its work with
 * util.ViewUtil.
 */
public class ViewUtil {

    private ViewUtil() {
    }

    public static void hide(View view) {
        com.belvivan.belvivan.util.ViewUtil.hideView(view);
    }

    public static void show(View view) {
        com.belvivan.belvivan.util.ViewUtil.showView(view);
    }

    /** Dismisses the dialog if there is one and it is showing. */
    public static void dismiss(BizProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showNoSMSDialog(CoreService service, Context context) {
        com.belvivan.belvivan.util.ViewUtil.showNoSMSDialog(service, context);
    }
}
