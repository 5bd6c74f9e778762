/*
 * Extends a list preference so that picking one of two auto-delete modes at once opens a second
 * dialog asking for a number. When the list dialog closes, the label of the selected entry is
 * matched against the two label constants. The matching method then reads the stored number from
 * the default shared preferences, shows it in a numeric field, and writes the confirmed value back
 * as a string. A value below 1 is never stored; the number prompt appears again instead.
 */
package com.belvivan.belvivan.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belvivan.R;
import com.belvivan.framework.Convert;

public class AutoDeletePreference extends ListPreference {
    /**
     * Matched against the displayed entry label, not the stored entry value, so these must equal
     * the list's entry strings character for character.
     */
    private static final String DATE = "Delete SMS older than..";
    private static final String TEXTS = "Delete all except the last..";

    public AutoDeletePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Runs whether or not the list dialog was confirmed; on cancel the entry is the previously
        // stored selection, and an entry matching neither constant opens nothing.
        String entry = getEntry().toString();

        if (entry.equals(DATE)) {
            openDateDialog();
        } else if (entry.equals(TEXTS)) {
            openLastTextsDialog();
        }
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private void openLastTextsDialog() {
        final SharedPreferences prefs = this.getPrefs();
        final BizDialog.Builder dialog = new BizDialog.Builder(getContext());
        dialog.setTitle("Delete SMS");
        dialog.setMessage("Enter the amount of days that you would like to keep SMS. Any SMS in your inbox that is older than the amount of days specified here, will get deleted. This must be at least 1.");

        final EditText days = new EditText(getContext());
        days.setSingleLine(true);
        days.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Shows the stored count, or 500 when the key has never been written; the preference holds
        // text, so it is converted for display.
        days.setText(String.valueOf(Convert.toInt(prefs.getString(getContext().getString(
                R.string.key_delete_msgs), "500"))));
        dialog.setContentView(days);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String text = days.getText().toString();
                // Starts at 0 so any text that fails conversion, such as an empty field, falls
                // into the rejection branch below.
                int     value = 0;

                try {
                    value = Convert.toInt(text);
                } catch (Exception e) {
                    // Do nothing since value will be 0
                }

                // Values below 1 are rejected. On rejection nothing is saved
                // and the same builder is shown again.
                if (value < 1) {
                    // BizDialog's button handler dismisses the current dialog after this listener
                    // returns, so this call builds a separate new dialog from the same builder.
                    dialog.show();
                } else {
                    // commit writes synchronously; for example, input 30 is stored as the string
                    // "30" under the count key.
                    prefs.edit().putString(getContext().getString(
                            R.string.key_delete_msgs), value + "").commit();
                }
            }
        });
        dialog.setNegativeButton("Cancel", null);
        dialog.show();
    }

    private void openDateDialog() {
        final SharedPreferences prefs = this.getPrefs();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle("Delete SMS by date");
        builder.setMessage("Enter the amount of days that you would like to keep SMS. Any SMS in your inbox that is older than the amount of days specified here, will get deleted. This must be at least 1.");

        final EditText days = new EditText(getContext());
        days.setSingleLine(true);
        days.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

        final String key = getContext().getString(R.string.key_delete_days);
        // Prefills 90 when the days key has never been written.
        days.setText(String.valueOf(Convert.toInt(prefs.getString(key, "90"))));

        builder.setView(days);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String  text = days.getText().toString();
                int     value = 0;

                try {
                    // Integer.parseInt throws on empty text, a lone minus sign or a number beyond
                    // int range such as 3000000000, leaving value at 0; the signed input type lets
                    // negatives such as -5 reach the check.
                    value = Integer.parseInt(text);
                } catch (Exception e) {
                    // Do nothing since value will be 0
                }

                if (value < 1) {
                    dialogInterface.dismiss();
                    // Rebuilds the whole dialog, so the rejected text is discarded and the field
                    // is refilled from the stored preference.
                    openDateDialog();
                } else {
                    prefs.edit().putString(key, value + "").commit();
                    dialogInterface.dismiss();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
}
