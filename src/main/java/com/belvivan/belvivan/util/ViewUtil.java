package com.belvivan.belvivan.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.twilio.TwilioUtil;
import com.belvivan.belvivan.view.BizNote;

/**
 * Small static view helpers.
 */
public class ViewUtil {

    private static final int VIRTUAL_NUMBER_REQ = 99;

    private ViewUtil() {
    }

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /** A null drawable clears the background. */
    public static void setBackgroundImage(ViewGroup layout, Drawable drawable) {
        layout.setBackgroundDrawable(drawable);
    }

    public static void setDrawable(Context context, Button button, int drawableId) {
        button.setBackgroundDrawable(context.getResources().getDrawable(drawableId));
    }

    /**
     * Tells the user this device cannot send texts and offers a virtual (Twilio) number; once one
     * is set up, sending switches from the SIM to it.
     */
    public static void showNoSMSDialog(final CoreService service, final Context context) {
        new BizNote(context).ShowDialog("This device is not able to send text messages. You can get a virtual number to send and receive texts with instead.",
                "No SMS Available", new BizNote.NoteButtonListener() {
                    @Override
                    public void buttonClicked(String buttonText) {
                        if (buttonText.equals("Get Number") && service != null && context instanceof Activity) {
                            final SharedPreferences sPrefs = context.getSharedPreferences("AB_Prefs", Context.MODE_PRIVATE);
                            TwilioUtil.getInstance().createAccountAndFetchPhonenumbers(service, (Activity) context, sPrefs,
                                    VIRTUAL_NUMBER_REQ, new Runnable() {
                                        @Override
                                        public void run() {
                                            sPrefs.edit().putBoolean(context.getString(R.string.key_phone_opts_simcard), false).commit();
                                            sPrefs.edit().putBoolean(context.getString(R.string.key_phone_opts_twilio), true).commit();
                                            service.getTexter().setSendHandler(null);
                                        }
                                    });
                        }
                    }
                }, "Get Number", "Cancel");
    }
}
