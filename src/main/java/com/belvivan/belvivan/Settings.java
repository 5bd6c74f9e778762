/*
 * Drives the settings screen. It loads the "AB_Prefs" shared preferences into checkboxes,
 * switches, radio buttons and labels, and commits each change back as soon as the user acts.
 * $define builds the layout, restores the stored state, wires the listeners, and then scrolls to a
 * section named by the CAT_SCROLL extra. Public methods that take a View flip a control, persist
 * it and refresh the views that depend on it, or open a dialog, picker, activity or browser page;
 * several also call the bound CoreService in mService, which becomes available after onResume
 * binds. Scratch fields such as textView, checkBox, selection and isOther carry views and choices
 * from a method to the dialog listeners it creates, so those listeners read whatever the fields
 * hold when they fire.
 */
package com.belvivan.belvivan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belvivan.R;
import com.belvivan.belvivan.compat.KitKatCompat;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.twilio.TwilioUtil;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.util.ViewUtil;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.AltWeb;
import com.belvivan.framework.Convert;

@SuppressWarnings({"deprecation", "unused", "MagicConstant"})
public class Settings extends BaseForm {
    public static final String RESULT_INDEX = "KeywordResultIndex";
    // Intent extra key read by setScrollTo. Its value picks the section the screen opens scrolled
    // to: the key_harvest_category string, the key_bus_city string or "buy_number". Any other
    // value, or none, leaves the list at the top.
    public static final String CAT_SCROLL = "ScrollToMainCategory";
    // Scratch reference that many helpers reassign (setTextView, setTextRed, setDaysMessage and
    // others). The OK handlers of both editTextDialog overloads read it when OK is pressed, not
    // when the dialog opened, so it must still point at the edited label at that moment.
    private TextView textView;
    // The spinner choice made in dropDownDialog, written by its item listener and read by its OK
    // button.
    private String selection;
    // Scratch reference shared by the checkbox helpers and by the sleep, debug and battery
    // dialogs. Their buttons read it when tapped, so it must still hold the box the dialog was
    // opened for.
    private CheckBox checkBox;
    // True when dropDownDialog should save the typed free text instead of the spinner selection.
    // Set when "Other..." is picked or when the stored value matches no item.
    private boolean isOther = false;
    private SeekBar accuracy;
    private ScrollView scrollView;
    private Spinner spinner;
    final boolean isQwertyKeyboard = true;
    // Static, so every instance of this screen shares it. Set when the registration, sleep or
    // notification panel replaces the main list; cleared by onBackPressed when it restores the
    // list.
    static boolean isSubmenuOpen = false;
    // True only after setScrollTo took the key_bus_city branch. While it is true, saving a field
    // through editTextDialog recolors that field's red title through setHighlitesWhite.
    private boolean highliteSettings = false;
    // Looked up in setLayout, so setLayout must run before setPrefSettings restores it and
    // attaches its listener.
    private Switch turn_bt_cloud;
    // Request code for the ringtone picker started by selectSound. onActivityResult only reads a
    // picked tone when the result carries this code.
    private int ringToneSelector = 11;
    // Assigned in setPrefSettings with mode 0. setLayoutAPI and setLayoutVis reopen the same file
    // if they run while it is still null.
    private SharedPreferences sPrefs;

    // Static accuracy value shared by all instances. It holds 64 until setPrefSettings loads
    // key_global_accuracy, follows the seek bar live, and is persisted only by saveAccuracy.
    private static int acc = 64;

    // The order of these calls matters. findViewById needs the layout, setPrefSettings needs
    // turn_bt_cloud from setLayout and assigns sPrefs, and setScrollTo needs sPrefs when it
    // reddens empty registration fields.
    protected void $define() {
        setTitle("SETTINGS");
        setLayout();
        setPrefSettings();
        setScrollTo();
    }

    // Each scroll goes through ScrollView.post, so it runs from the message queue after the
    // current setup finishes. By then the view positions read with getY have been laid out.
    private void setScrollTo() {
        Intent i = getIntent();
        // Comparing from the resource string means a missing extra (null) simply fails the test
        // instead of throwing.
        if (getString(R.string.key_harvest_category).equals(i.getStringExtra(CAT_SCROLL))) {
            scrollView = (ScrollView) findViewById(R.id.main_scrollView);
            scrollView.post(new Runnable() {
                public void run() {
                    textView = (TextView) findViewById(R.id.harvest_mode_title);
                    scrollView.scrollTo(0, (int) textView.getY());
                }
            });
        } else if (getString(R.string.key_bus_city).equals(i.getStringExtra(CAT_SCROLL))) {
            // The business branch opens the registration panel and reddens the titles of required
            // fields whose preferences are empty. It also sets highliteSettings so that later
            // edits can clear the red.
            setRegistrationDetails();
            setHighlitesRed();
            highliteSettings = true;
            scrollView = (ScrollView) findViewById(R.id.main_scrollView);
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, (int) findViewById(R.id.business_contact_info_id).getY());
                }
            });
        } else {
            // After scrolling to the phone options, the posted runnable calls
            // twilioActivate(null). That method null-checks mService because the service may not
            // be bound yet.
            if ("buy_number".equals(i.getStringExtra(CAT_SCROLL))) {
                scrollView = (ScrollView) findViewById(R.id.main_scrollView);
                scrollView.post(new Runnable() {
                    public void run() {
                        textView = (TextView) findViewById(R.id.phone_options_title);
                        scrollView.scrollTo(0, (int) textView.getY());
                        twilioActivate(null);
                    }
                });
            }
        }
    }

    // Recolors the title that belongs to an edited value view, but only when the saved text is
    // non-empty. returnId is the value view's id passed to editTextDialog, mapped here to its
    // title id. Example: saving a city into business_city_txt recolors business_city_title_id. An
    // empty value, or an id not listed, leaves every color as it was.
    protected void setHighlitesWhite(String couponText, int returnId) {
        if (!couponText.equals("")) {
            switch (returnId) {
                case R.id.business_city_txt:
                    setTextWhite(R.id.business_city_title_id);
                    break;
                case R.id.business_state_txt:
                    setTextWhite(R.id.business_state_title_id);
                    break;
                case R.id.business_zip_txt:
                    setTextWhite(R.id.business_zip_title_id);
                    break;
                case R.id.first_name_txt:
                    setTextWhite(R.id.first_name_title_id);
                    break;
                case R.id.last_name_txt:
                    setTextWhite(R.id.last_name_title_id);
                    break;
                case R.id.business_name_txt:
                    setTextWhite(R.id.business_name_title_id);
                    break;
                case R.id.business_phone_number_txt:
                    setTextWhite(R.id.business_phone_title_id);
                    break;
                case R.id.industry_hours_txt:
                    setTextWhite(R.id.industry_hours_title_id);
                    break;
                case R.id.business_address1_txt:
                    setTextWhite(R.id.business_address1_title_id);
                    break;
                case R.id.phone_number_txt:
                    setTextWhite(R.id.phone_number_title_id);
                    break;
            }
        }
    }

    // Applies the belvivan_blue color resource, which also overrides the red set by setTextRed.
    private void setTextWhite(int myStringId) {
        textView = (TextView) findViewById(myStringId);
        textView.setTextColor(getResources().getColor(R.color.belvivan_blue));
    }

    // Checks the same ten required keys that setHighlitesWhite maps, one title per key.
    protected void setHighlitesRed() {
        setTextRed(getString(R.string.key_bus_city), R.id.business_city_title_id);
        setTextRed(getString(R.string.key_bus_state), R.id.business_state_title_id);
        setTextRed(getString(R.string.key_bus_zip), R.id.business_zip_title_id);
        setTextRed(getString(R.string.key_first_name), R.id.first_name_title_id);
        setTextRed(getString(R.string.key_last_name), R.id.last_name_title_id);
        setTextRed(getString(R.string.key_bus_name), R.id.business_name_title_id);
        setTextRed(getString(R.string.key_bus_phone), R.id.business_phone_title_id);
        setTextRed(getString(R.string.key_ind_hours), R.id.industry_hours_title_id);
        setTextRed(getString(R.string.key_bus_add1), R.id.business_address1_title_id);
        setTextRed(getString(R.string.key_cell_phone), R.id.phone_number_title_id);
    }

    // Missing keys read as the empty default, so an unset field and a field saved blank both turn
    // red. Filled fields keep their layout color.
    private void setTextRed(String key_, int myText) {
        if (sPrefs.getString(key_, "").equals("")) {
            textView = (TextView) findViewById(myText);
            textView.setTextColor(Color.RED);
        }
    }

    // Restores every control on the main list from sPrefs and attaches the listeners that write
    // changes back. acc is loaded first so that setSeekBar, near the end, can place the thumb from
    // the stored value. The method ends by applying visibility to the advanced, remote, callback
    // and API sections and by filling the two deletion summaries.
    private void setPrefSettings() {
        sPrefs = getSharedPreferences("AB_Prefs", 0);
        // Accuracy is stored as a string. Convert.toInt turns it into acc, with "64" as the text
        // used when nothing is saved.
        acc = Convert.toInt(sPrefs.getString(getString(R.string.key_global_accuracy), "64"));

        setCheckbox(R.id.advanced_checkbox, getString(R.string.key_advanced_mode), false);
        final boolean isNational = sPrefs.getBoolean(getString(R.string.key_is_national), false);
        final boolean isBTCLoud = sPrefs.getBoolean(getString(R.string.key_bt_cloud_gateway), false);
        // Restored before the listener below is attached, so showing the saved state does not
        // start a cloud registration request.
        turn_bt_cloud.setChecked(isBTCLoud);

        RadioGroup grp = (RadioGroup) findViewById(R.id.format_num);

        // Turning the switch on sends the stored account email and password, device id, push
        // token, business phone and country code to the cloud registration endpoint through
        // AltWeb.GetJsonFromURL, and the reply decides the outcome. A credential error opens
        // CloudLogin. Any other non-null reply shows a toast and stores marker values under the
        // cloud username and password keys. A null reply unchecks the switch. Turning the switch
        // off sends nothing.
        turn_bt_cloud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.e("isVirtual", sPrefs.getBoolean(getString(R.string.key_phone_opts_twilio), true) + " ");
                if (isChecked) {
                    String UrlParams = "email=" + sPrefs.getString("WordPressUserEmail", "email").toString() + "&password=" + sPrefs.getString("WordPressUserKey", "password").toString() + "&device_id=" + Util.getDeviceId(Settings.this) + "&device_token=" + sPrefs.getString("fcm_id", "").toString() + "&phone=" + sPrefs.getString("prefsBusPhone", "phone number").toString() + "&country=" + Util.GetCounryCode(Settings.this);
                    String Url = " https://cloud.textora.example/reg_fcm";
                    String doesSucceed = AltWeb.GetJsonFromURL(UrlParams, Url);
                    if (doesSucceed != null) {
                        // Only these two substrings count as a credential error; every other
                        // non-null reply takes the success branch.
                        if (doesSucceed.contains("Incorrect password") || doesSucceed.contains("Username not found")) {
                            // The switch stays on, and true is stored below, while the login
                            // dialog is open. The dialog's Cancel button or a failed login
                            // unchecks it.
                            CloudLogin();
                        } else {
                            Toast.makeText(Settings.this, "You number is addedd to cloud", Toast.LENGTH_LONG).show();
                            sPrefs.edit().putString(getString(R.string.key_cloud_username), "CloudUserName").commit();
                            sPrefs.edit().putString(getString(R.string.key_cloud_pwd), "CloudUserPwd").commit();
                        }
                    } else {
                        // Unchecking here runs this same listener again with isChecked false,
                        // which stores false before the outer call stores the state too.
                        turn_bt_cloud.setChecked(false);
                    }
                }
                // Uses isChecked() rather than the argument because the branches above may have
                // unchecked the switch.
                sPrefs.edit().putBoolean(getString(R.string.key_bt_cloud_gateway), turn_bt_cloud.isChecked()).commit();

            }

        });

        // Registered before the saved choice is applied below, so restoring the radio selection
        // also runs this listener and writes the same key_is_national value back.
        grp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.international:
                        sPrefs.edit().putBoolean(getString(R.string.key_is_national), false).commit();
                        break;
                    case R.id.national:
                        sPrefs.edit().putBoolean(getString(R.string.key_is_national), true).commit();
                        break;
                }
            }
        });

        // isNational was read before any listener existed. When nothing is stored, the default
        // false selects international.
        if (isNational) {
            ((RadioButton) findViewById(R.id.national)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.international)).setChecked(true);
        }
        setCheckbox(R.id.advanced_api_checkbox, getString(R.string.key_advanced_api_mode), false);
        KitKatCompat.isKitKat();
        setCheckbox(R.id.set_as_default_checkbox, getString(R.string.key_set_as_default), false);
        setCheckbox(R.id.battery_saver_checkbox, getString(R.string.key_batt_saver), false);
        setCheckbox(R.id.opt_in_checkbox, getString(R.string.key_maint_optins), false);
        // The only checkbox restored here that defaults to checked when nothing is stored.
        setCheckbox(R.id.opt_out_checkbox, getString(R.string.key_maint_optouts), true);
        setCheckbox(R.id.harvest_checkbox, getString(R.string.key_harvest_mode), false);
        setCheckbox(R.id.force_one_checkbox, getString(R.string.key_force_one), false);
        setCheckbox(R.id.add_plus_checkbox, getString(R.string.key_add_plussign), false);
        // When nothing is stored, SIM is selected and Twilio is not. simActivate, twilioActivate
        // and performTwilioActivate always write these two flags as opposites.
        setRadioButton(R.id.radioSim, getString(R.string.key_phone_opts_simcard), true);
        setRadioButton(R.id.radioTwilio, getString(R.string.key_phone_opts_twilio), false);

        // The inbox-posting choice is stored under the literal key "dontShowInbox". Both buttons
        // are set explicitly, the same way postActivate and dontPostActivate set them.
        if (sPrefs.getBoolean("dontShowInbox", false)) {
            ((RadioButton) findViewById(R.id.radioPost)).setChecked(false);
            ((RadioButton) findViewById(R.id.radioDontPost)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.radioPost)).setChecked(true);
            ((RadioButton) findViewById(R.id.radioDontPost)).setChecked(false);
        }

        // The summary shows the stored caller id only when both the SID and the auth token are
        // longer than one character. Otherwise it keeps the prefs_twilio_summary text.
        String twilioPhoneMessage = getString(R.string.prefs_twilio_summary);
        Log.e("twilioPhoneMessage", sPrefs.getString(getString(R.string.key_phone_opts_twilio_sid), "") + " " + sPrefs.getString(getString(R.string.key_phone_opts_twilio_callerid), getString(R.string.prefs_twilio_summary)));
        if (sPrefs.getString(getString(R.string.key_phone_opts_twilio_sid), "").length() > 1
                && sPrefs.getString(getString(R.string.key_phone_opts_twilio_auth), "").length() > 1) {
            twilioPhoneMessage = sPrefs.getString(getString(R.string.key_phone_opts_twilio_callerid), getString(R.string.prefs_twilio_summary));
        }
        ((TextView) findViewById(R.id.twilio_content)).setText(twilioPhoneMessage);

        // The cancel and forwarding actions appear only while a caller id is stored. The cancel
        // callback below hides them again.
        if (sPrefs.getString(getString(R.string.key_phone_opts_twilio_callerid), "").length() > 0) {
            ((TextView) findViewById(R.id.twilio_cancel)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.twilio_forwarding)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.twilio_cancel)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.twilio_forwarding)).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.twilio_forwarding)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwarding runs in the bound CoreService, so mService must be non-null when this
                // is tapped. The completion callback does nothing here.
                mService.forwardTwilioAccount(Settings.this, new Runnable() {
                    public void run() {
                    }
                });
            }
        });

        ((TextView) findViewById(R.id.twilio_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the service cancels the account, the callback hides both actions and
                // restores the default summary text. It does not touch the SIM or Twilio flags or
                // the radio buttons.
                mService.cancelTwilioAccount(Settings.this, new Runnable() {
                    public void run() {
                        ((TextView) findViewById(R.id.twilio_cancel)).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.twilio_forwarding)).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.twilio_content)).setText(getString(R.string.prefs_twilio_summary));
                    }
                });
            }
        });

        // On KitKat and later, when the stored flag says the app is not set as default, the
        // service's legacy receiver is turned on. If the service is not bound yet, the change
        // waits in delayedSetLegacyReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!sPrefs.getBoolean(getString(R.string.key_set_as_default), false)) {
                setupNotDefaultKitKat();
            }
        }

        // The by-days and by-count boxes also decide whether their set buttons are clickable and
        // how their summaries are tinted. setCheckBoxPrefsToUnlock keeps this in step on later
        // taps.
        setCheckBoxToUnlock(R.id.bydays_checkbox, getString(R.string.key_delete_days_active), false, R.id.setdays_button, R.id.setdays_txt);
        setCheckBoxToUnlock(R.id.bymessage_checkbox, getString(R.string.key_delete_msgs_active), false, R.id.setmessage_button, R.id.setmessage_txt);
        setCheckbox(R.id.delete_contacts_checkbox, getString(R.string.key_delete_contacts), false);
        setCheckbox(R.id.enable_remote_checkbox, getString(R.string.key_remote_active), false);
        setCheckbox(R.id.debug_mode_checkbox, getString(R.string.key_debug_mode), false);
        setCheckbox(R.id.send_api_checkbox, getString(R.string.key_send_api), false);
        setCheckbox(R.id.carrier_verify_checkbox, getString(R.string.key_carrier_verify), false);
        setCheckbox(R.id.enable_callback_in_checkbox, getString(R.string.key_callback_in_active), false);
        setCheckbox(R.id.enable_callback_out_checkbox, getString(R.string.key_callback_out_active), false);

        // Shows the stored API key as a link. The label falls back to "Api Key" when no key is
        // saved.
        setHTMLTextView(R.id.apiKey_txt1, getString(R.string.key_api_key), "https://mobile.textora.example/ai_request", "Api Key");

        // Runs after acc was loaded above, so the thumb reflects the stored accuracy rather than
        // the static default.
        setSeekBar();

        setLayoutVis();
        setLayoutAPI();
        setMessageCount();
        setDaysMessage();
    }

    // Shows a login form prefilled with the stored account email and business phone; it is opened
    // when automatic cloud registration was refused. Login checks that email, password and mobile
    // are each non-empty, then sends the typed values to the same registration endpoint, with
    // email and password URL-encoded. Only a reply containing "Success" stores the cloud marker
    // values. Any other reply is shown as a toast and unchecks the cloud switch.
    private void CloudLogin() {
        BizDialog.Builder builder = new BizDialog.Builder(this);
        builder.setTitle("Textora Cloud Login");
        View view = inflateLayout(R.layout.cloud_login);

        final EditText cloud_email = (EditText) view.findViewById(R.id.cloud_email);
        final EditText cloud_mobile = (EditText) view.findViewById(R.id.cloud_mobile);
        final EditText cloud_password = (EditText) view.findViewById(R.id.cloud_password);
        Button cloud_login_btn = (Button) view.findViewById(R.id.cloud_login_btn);

        cloud_email.setText(sPrefs.getString("WordPressUserEmail", "email").toString());
        cloud_mobile.setText(sPrefs.getString("prefsBusPhone", "phone number").toString());
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                // Unchecking runs the switch listener, which stores false under
                // key_bt_cloud_gateway.
                turn_bt_cloud.setChecked(false);
            }
        });
        builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cloud_email.getText().toString().length() > 0) {
                    if (cloud_password.getText().toString().length() > 0) {
                        if (cloud_mobile.getText().toString().length() > 0) {
                            String UrlParams = "email=" + Uri.encode(cloud_email.getText().toString()) + "&password=" + Uri.encode(cloud_password.getText().toString()) +
                                    "&device_id=" + Util.getDeviceId(Settings.this) + "&device_token=" + sPrefs.getString("fcm_id", "").toString() +
                                    "&phone=" + cloud_mobile.getText().toString() + "&country=" + Util.GetCounryCode(Settings.this);
                            String Url = " https://cloud.textora.example/reg_fcm";
                            String doesSucceed = AltWeb.GetJsonFromURL(UrlParams, Url);
                            if (doesSucceed != null && doesSucceed.contains("Success")) {
                                sPrefs.edit().putString(getString(R.string.key_cloud_username), "CloudUserName").commit();
                                sPrefs.edit().putString(getString(R.string.key_cloud_pwd), "CloudUserPwd").commit();
                                Toast.makeText(Settings.this, "You number is added to cloud", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(Settings.this, doesSucceed, Toast.LENGTH_LONG).show();
                                turn_bt_cloud.setChecked(false);
                            }
                        } else {
                            cloud_mobile.setError("Please enter your mobile number");
                        }
                    } else {
                        cloud_password.setError("PLease enter your email");
                    }
                } else {
                    cloud_email.setError("Please enter you email");
                }
                // Reached after every Login press, whichever branch ran above, so the dialog
                // closes each time.
                dialog.dismiss();
            }
        });
        builder.setContentView(view);
        builder.show();
    }

    // The API sub-section is visible only when both key_advanced_api_mode and key_advanced_mode
    // are true. apiSettings calls this again after each toggle.
    private void setLayoutAPI() {
        if (sPrefs == null) {
            sPrefs = getSharedPreferences("AB_Prefs", 0);
        }
        if (sPrefs.getBoolean(getString(R.string.key_advanced_api_mode), false)
                && sPrefs.getBoolean(getString(R.string.key_advanced_mode), false)) {
            findViewById(R.id.sub_layout_advanced_api).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sub_layout_advanced_api).setVisibility(View.GONE);
        }
    }

    // Applies the stored advanced, remote and callback flags to their sections, and fills the
    // remote-number and callback URL labels from their keys. An empty remote-numbers value hides
    // its label instead of showing a blank line. A callback URL label is only overwritten when a
    // URL is stored.
    private void setLayoutVis() {
        if (sPrefs == null) {
            sPrefs = getSharedPreferences("AB_Prefs", 0);
        }
        if (sPrefs.getBoolean(getString(R.string.key_advanced_mode), false)) {
            findViewById(R.id.sub_layout_advanced).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sub_layout_advanced).setVisibility(View.GONE);
        }
        if (sPrefs.getString(getString(R.string.key_remote_numbers), "").equals("")) {
            findViewById(R.id.edit_numbers_content_txt).setVisibility(View.GONE);
        } else {
            setTextView(R.id.edit_numbers_content_txt, getString(R.string.key_remote_numbers), "");
            findViewById(R.id.edit_numbers_content_txt).setVisibility(View.VISIBLE);
        }
        if (sPrefs.getBoolean(getString(R.string.key_remote_active), false)) {
            findViewById(R.id.remote_number_rl).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.remote_number_rl).setVisibility(View.GONE);
        }
        if (sPrefs.getBoolean(getString(R.string.key_callback_in_active), false)) {
            ViewUtil.showView(findViewById(R.id.callback_in_url));
        } else {
            ViewUtil.hideView(findViewById(R.id.callback_in_url));
        }
        if (sPrefs.getBoolean(getString(R.string.key_callback_out_active), false)) {
            ViewUtil.showView(findViewById(R.id.callback_out_url));
        } else {
            ViewUtil.hideView(findViewById(R.id.callback_out_url));
        }
        if (!sPrefs.getString(getString(R.string.key_callback_in_url), "").equals("")) {
            setTextView(R.id.edit_callback_in_txt, getString(R.string.key_callback_in_url), "");
        }
        if (!sPrefs.getString(getString(R.string.key_callback_out_url), "").equals("")) {
            setTextView(R.id.edit_callback_out_txt, getString(R.string.key_callback_out_url), "");
        }

        // postSwitch is reused for both callback switches. Each listener uses only its isChecked
        // argument, so reassigning the field does not affect the first listener. Both switches
        // default to on.
        postSwitch = (Switch) findViewById(R.id.callback_in_switch);
        postSwitch.setChecked(sPrefs.getBoolean(getString(R.string.key_callback_in_post), true));
        postSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sPrefs.edit().putBoolean(getString(R.string.key_callback_in_post), isChecked).commit();
            }
        });
        postSwitch = (Switch) findViewById(R.id.callback_out_switch);
        postSwitch.setChecked(sPrefs.getBoolean(getString(R.string.key_callback_out_post), true));
        postSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sPrefs.edit().putBoolean(getString(R.string.key_callback_out_post), isChecked).commit();
            }
        });
    }

    // Sets a box from its stored flag without attaching any listener. When findViewById returns
    // null the box is skipped, so ids that are absent from the current layout do not throw.
    private void setCheckbox(int resId, String key, boolean def) {
        checkBox = (CheckBox) findViewById(resId);
        if (checkBox != null) {
            checkBox.setChecked(sPrefs.getBoolean(key, def));
        }
    }

    // Reused by setLayoutVis for both callback POST switches.
    private Switch postSwitch;

    // Unlike setCheckbox, this dereferences the result without a null check, so resId must exist
    // in the layout.
    private void setRadioButton(int resId, String key, boolean def) {
        RadioButton myRadio = (RadioButton) findViewById(resId);
        myRadio.setChecked(sPrefs.getBoolean(key, def));
    }

    // Used for the notification switch. The listener commits every change to key, so the changes
    // notifcation_switch makes in code are stored as well once this has run.
    private void setSwitch(int resId, final String key, boolean def) {

        Switch notifSwitch = (Switch) findViewById(resId);

        notifSwitch.setChecked(sPrefs.getBoolean(key, def));
        notifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sPrefs.edit().putBoolean(key, isChecked).commit();
            }
        });
    }

    // Shows the stored tone name, or, when none is saved, the title of the device's default
    // notification tone. The second getString replaces the result of the first, so only the
    // ringtone-title default takes effect.
    private void setLabelSoundPrefs(int txtId, String key) {
        TextView textView = (TextView) findViewById(txtId);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(this, notification);
        String toneName = sPrefs.getString(key, notification.toString());
        toneName = sPrefs.getString(key, r.getTitle(this));
        textView.setText(toneName);
    }

    // Flips the box in code, commits the new state under key and returns it. The harvest key is
    // the one case that also switches the service's harvest mode. Calling it twice restores the
    // original state; the battery and debug Nevermind buttons rely on this.
    private boolean setCheckBoxPrefs(int resId, String key) {
        checkBox = (CheckBox) findViewById(resId);
        if (!checkBox.isChecked()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        sPrefs.edit().putBoolean(key, checkBox.isChecked()).commit();
        if (key.equals(getString(R.string.key_harvest_mode))) {
            mService.HarvestMode(checkBox.isChecked());
        }
        return checkBox.isChecked();
    }

    // The same flip and commit as setCheckBoxPrefs without the harvest check. debug then leaves it
    // to debugDialog to tell the service.
    private boolean setDebugCheckBoxPrefs(int resId, String key) {
        checkBox = (CheckBox) findViewById(resId);
        if (!checkBox.isChecked()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        sPrefs.edit().putBoolean(key, checkBox.isChecked()).commit();

        return checkBox.isChecked();
    }

    // Flips a deletion box and tints its summary light gray when on and gray when off. It commits
    // the new state and makes the matching set button clickable only while the box is checked.
    private void setCheckBoxPrefsToUnlock(int resId, String key, int clickId, int myTxt) {
        textView = (TextView) findViewById(myTxt);
        checkBox = (CheckBox) findViewById(resId);
        if (!checkBox.isChecked()) {
            checkBox.setChecked(true);
            textView.setTextColor(Color.LTGRAY);
        } else {
            checkBox.setChecked(false);
            textView.setTextColor(Color.GRAY);

        }
        sPrefs.edit().putBoolean(key, checkBox.isChecked()).commit();
        findViewById(clickId).setClickable(checkBox.isChecked());
    }

    // Restores the same box, button and tint pairing from stored state without writing anything.
    // setPrefSettings calls it once per deletion option.
    private void setCheckBoxToUnlock(int resId, String key, boolean def, int clickId, int myTxt) {
        checkBox = (CheckBox) findViewById(resId);
        checkBox.setChecked(sPrefs.getBoolean(key, def));
        findViewById(clickId).setClickable(checkBox.isChecked());
        textView = (TextView) findViewById(myTxt);
        if (checkBox.isChecked()) {
            textView.setTextColor(Color.LTGRAY);
        } else {
            textView.setTextColor(Color.GRAY);
        }
    }

    // Flips a box that owns a section: checked shows remoteId, unchecked removes it from layout
    // with GONE. The new state is committed under key.
    private void setCheckBoxPrefsWithVisbility(int checkId, String key, int remoteId) {
        checkBox = (CheckBox) findViewById(checkId);
        if (!checkBox.isChecked()) {
            checkBox.setChecked(true);
            findViewById(remoteId).setVisibility(View.VISIBLE);
        } else {
            checkBox.setChecked(false);
            findViewById(remoteId).setVisibility(View.GONE);
        }
        sPrefs.edit().putBoolean(key, checkBox.isChecked()).commit();
    }

    // Shows key's stored text, or def when the key is absent. def therefore acts as placeholder
    // text, for example "City/Town" for an unset city. A value that was saved empty shows as
    // blank.
    private void setTextView(int resId, String key, String def) {
        textView = (TextView) findViewById(resId);
        textView.setText(sPrefs.getString(key, def));
    }

    // Builds an anchor whose target is uri and whose text is the stored key_api_key value, or def
    // when none is saved, then renders it with Html.fromHtml. The lookup names key_api_key
    // directly, so the value of the key argument does not change which preference is read.
    private void setHTMLTextView(int resId, String key, String uri, String def) {
        String txt = def;
        if (getString(R.string.key_api_key) != null) {
            txt = "<a href='" + uri + "'>" + sPrefs.getString(getString(R.string.key_api_key), def) + "</a>";
        }
        textView = (TextView) findViewById(resId);
        textView.setText(Html.fromHtml(txt));
        textView.setTextColor(getResources().getColor(R.color.belvivan_blue));
    }

    // Opens a custom dialog that edits one text preference. label[0] is the heading and must be
    // present; label[1] is optional. The text currently shown in view resId is the starting value.
    // The cancel image discards the edit.
    private void editTextDialog(final int resId, final String key, boolean text, final String... label) {
        textView = (TextView) findViewById(resId);
        final EditText myEdit = new EditText(this);
        if (!text) {
            myEdit.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
            myEdit.setRawInputType(Configuration.KEYBOARD_12KEY);
        }
        if (label.length > 1) {
            myEdit.setHint(label[1]);
        }
        myEdit.setTextColor(getResources().getColor(R.color.belvivan_blue));
        myEdit.setText(textView.getText());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_builder, null);
        builder.setView(dialogView);
        TextView txtHeading = (TextView) dialogView.findViewById(R.id.txtHeading);
        final EditText edField = (EditText) dialogView.findViewById(R.id.edField);
        Button btnOk = (Button) dialogView.findViewById(R.id.btnOk);
        ImageView ivCancel = (ImageView) dialogView.findViewById(R.id.ivCancel);

        txtHeading.setText(label[0]);
        // The starting text reaches edField through myEdit, which copied it from the target label.
        edField.setText(myEdit.getText().toString());
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the textView field still holding the resId view when OK is pressed.
                // The trimmed text goes to both the label and the preference, so they match.
                textView.setText(edField.getText().toString().trim());
                sPrefs.edit().putString(key, edField.getText().toString().trim()).commit();
                // Editing the remote numbers also re-applies that label's visibility, so it hides
                // again if the user saved it empty.
                if (key.equals(getString(R.string.key_remote_numbers)))
                    setRemoteNumberText();
                if (highliteSettings) {
                    setHighlitesWhite(edField.getText().toString().trim(), resId);
                }

                alertDialog.dismiss();
            }
        });
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

    }

    // Overload that puts the EditText straight into a platform AlertDialog titled title. pin
    // switches the field to a password input, replacing any type set just before it. OK behaves
    // like the other overload; Cancel leaves both the label and the preference untouched.
    private void editTextDialog(final int resId, final String key, boolean text, final String title, boolean pin) {
        textView = (TextView) findViewById(resId);
        final EditText myEdit = new EditText(this);
        if (!text) {
            myEdit.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
            myEdit.setRawInputType(Configuration.KEYBOARD_12KEY);
        }
        if (pin) {
            myEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        myEdit.setText(textView.getText());
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(myEdit)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        textView.setText(myEdit.getText().toString().trim());

                        sPrefs.edit().putString(key, myEdit.getText().toString().trim()).commit();
                        if (key.equals(getString(R.string.key_remote_numbers)))
                            setRemoteNumberText();
                        if (highliteSettings) {
                            setHighlitesWhite(myEdit.getText().toString().trim(), resId);
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing.
            }
        }).show();
    }

    // Lets the user pick a value for key from items or type one. The spinner lists items, and the
    // free-text field starts with the stored value. OK saves the spinner selection, or the typed
    // text when isOther is set, then refreshes both the industry and hours labels, whichever key
    // was edited.
    @SuppressLint("InflateParams")
    private void dropDownDialog(final String key, final String title, final String[] items) {
        final View dialogLayout = getLayoutInflater().inflate(R.layout.dropdown_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogLayout2 = getLayoutInflater().inflate(R.layout.alert_dialog_dropdown_builder, null);

        builder.setView(dialogLayout2);

        TextView txtHeading = (TextView) dialogLayout2.findViewById(R.id.txtHeading);
        Spinner spnField = (Spinner) dialogLayout2.findViewById(R.id.spnField);
        final EditText edField = (EditText) dialogLayout2.findViewById(R.id.edField);
        Button btnOk = (Button) dialogLayout2.findViewById(R.id.btnOk);
        ImageView ivCancel = (ImageView) dialogLayout2.findViewById(R.id.ivCancel);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        txtHeading.setText(title);
        spnField.setAdapter(new ArrayAdapter(this, R.layout.spinner_row, items));
        String DefValue = sPrefs.getString(key, "");
        edField.setText(DefValue);
        // Looks for the first item containing the stored value. Example with items A, B,
        // "Other..." and stored B: index 0 misses, so the last entry is selected; index 1 matches,
        // so B is selected and i jumps past the end to stop the loop. With no match, the last
        // entry stays selected. contains is used, so a stored value that is part of a longer item
        // also matches that item.
        for (int i = 0; i < items.length; i++) {
            Log.i("listItem=" + DefValue, "items=" + items[i]);
            if (items[i].contains(DefValue)) {
                spnField.setSelection(i);
                dialogLayout.findViewById(R.id.indDropContainer).setVisibility(View.GONE);
                i = items.length + 1;
            } else {

                isOther = true;
                spnField.setSelection(items.length - 1);
                dialogLayout.findViewById(R.id.indDropContainer).setVisibility(View.VISIBLE);
            }
        }

        // Keeps selection and isOther in step with each spinner selection. The OK handler reads
        // both when it is pressed.
        spnField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                selection = (String) parent.getItemAtPosition(position);
                if (selection.equals("Other...")) {
                    isOther = true;
                    dialogLayout.findViewById(R.id.indDropContainer).setVisibility(View.VISIBLE);
                } else {
                    isOther = false;
                    dialogLayout.findViewById(R.id.indDropContainer).setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is saved with an empty prefix, so an empty field stores an empty
                // string, which setTextView then shows as blank.
                if (!isOther) {
                    sPrefs.edit().putString(key, selection).commit();
                } else {
                    sPrefs.edit().putString(key, "" + edField.getText().toString()).commit();
                    edField.setHint("Enter Text Here");
                }
                setTextView(R.id.industry_hours_txt, getString(R.string.key_ind_hours), "hours");
                setTextView(R.id.industry_development_txt, getString(R.string.key_ind_indstry), "development");
                alertDialog.dismiss();
            }
        });
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    // key is a string resource id rather than the key text, which lets the switch below pick the
    // summary to refresh. text false requests number input. OK commits the typed text unchanged,
    // and then the days or message summary re-renders from it.
    private void editTextDialogCustom(final int key, boolean text, final String title) {
        final EditText myEdit = new EditText(this);
        if (!text) {
            myEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            myEdit.setRawInputType(Configuration.KEYBOARD_12KEY);
        }
        myEdit.setText(sPrefs.getString(getString(key), ""));
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(myEdit)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sPrefs.edit().putString(getString(key), "" + myEdit.getText().toString()).commit();
                        switch (key) {
                            case R.string.key_delete_days:
                                setDaysMessage();
                                break;
                            case R.string.key_delete_msgs:
                                setMessageCount();
                                break;
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Do nothing.
            }
        }).show();
    }

    // Inflates the screen, keeps a reference to the cloud switch, and paints the first child of
    // the content frame with a fixed background color.
    private void setLayout() {
        setContentView(R.layout.settings_main);
        turn_bt_cloud = (Switch) findViewById(R.id.turn_bt_cloud);
        ViewGroup vg = (ViewGroup) (((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        vg.setBackgroundColor(0xFF333333);
    }

    // Binds to CoreService on every resume. serviceBound, below, then runs afterBind. The scroll
    // view's background is reapplied here as well.
    @Override
    public void onResume() {
        super.onResume();
        this.BindToService(CoreService.class);
        scrollView = (ScrollView) findViewById(R.id.main_scrollView);
        scrollView.setBackgroundColor(Color.parseColor("#FF333333"));
    }

    // Re-reads the debug box once mService exists. When no debug flag is stored, the service's
    // current debug state is the default.
    private void afterBind() {
        setCheckbox(R.id.debug_mode_checkbox, getString(R.string.key_debug_mode), mService.isInDebug());
    }

    // Maps seek bar steps to accuracy in steps of 8 with a floor of 1. Progress 8 gives 64,
    // progress 3 gives 24, and progress 0 gives 1. Only acc changes here; nothing is stored until
    // saveAccuracy runs.
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            acc = Math.max(1, progress * 8);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    // The inverse of the listener: acc 1 maps to progress 0, otherwise acc / 8 with truncation. A
    // stored 64 places the thumb at 8, and a stored 60 at 7.
    public void setSeekBar() {
        accuracy = (SeekBar) findViewById(R.id.accuracy);
        int progress = (acc == 1 ? 0 : acc / 8);
        accuracy.setProgress(progress);
        accuracy.setOnSeekBarChangeListener(seekBarListener);
    }

    // Stores acc as a string under key_global_accuracy, then broadcasts it as a string extra named
    // accuracy, so receivers of that action get the new value without reading preferences.
    public void saveAccuracy(View view) {
        sPrefs.edit().putString(getString(R.string.key_global_accuracy), Integer.toString(acc)).commit();
        Intent intent = new Intent("com.melvevo.global.accuracy");
        Log.i("---", "----" + acc);
        intent.putExtra("accuracy", String.valueOf(acc));
        getBaseContext().sendBroadcast(intent);
        BizNote.ShowAlert(getBaseContext(), "New accuracy settings applied.");
    }


    // Back first closes an open registration, sleep or notification panel and shows the main list
    // again. Only when no panel is open does it leave the screen, setting
    // SBTConstants.SETTINGS_OPENED on the way out.
    @Override
    public void onBackPressed() {
        if (isSubmenuOpen) {
            findViewById(R.id.sub_layout_registration).setVisibility(View.GONE);
            findViewById(R.id.sub_layout_sleep).setVisibility(View.GONE);
            findViewById(R.id.sub_layout_notification).setVisibility(View.GONE);
            findViewById(R.id.main_settings_all).setVisibility(View.VISIBLE);
            isSubmenuOpen = false;
        } else {
            super.onBackPressed();
            SBTConstants.SETTINGS_OPENED = true;
            finish();
        }
    }

    // The home item of the action bar goes through onBackPressed, so it also closes an open panel
    // before it leaves.
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Runs every time the screen is destroyed, whether or not any preference changed.
    @Override
    public void onDestroy() {
        Intent intent = new Intent(getApplicationContext(), CoreService.class);
        intent.putExtra("PrefsUpdatedWPNeedsUpdate", true); // Request WP update on changes to prefs.
        startService(intent);
        super.onDestroy();
    }

    public void GetDEviceScreen(View view) {
        startActivity(new Intent(this, DeviceList.class));
    }


    // Shows 90 days when key_delete_days has not been saved. The stored text is displayed exactly
    // as it was typed.
    private void setDaysMessage() {
        textView = (TextView) findViewById(R.id.setdays_txt);
        textView.setText("Currently set at " + sPrefs.getString(getString(R.string.key_delete_days), "90") + " days.");
    }

    // Shows 500 messages when key_delete_msgs has not been saved.
    private void setMessageCount() {
        textView = (TextView) findViewById(R.id.setmessage_txt);
        textView.setText("Currently set to keep the last " + sPrefs.getString(getString(R.string.key_delete_msgs), "500") + " messages.");
    }

    public void regDetails(View v) {
        setRegistrationDetails();
    }

    public void sleepTimer(View v) {
        setSleepTimerDetails();
    }

    public void notifications(View v) {
        setNotificationDetails();
    }

    public void blockInternationalCheckbox(View v) {
    }
    
    // textId -1 tells radioDialog to update no label after the backup schedule is saved.
    public void autoBackup(View v) {
        radioDialog(-1, getString(R.string.key_backup_freq), getResources().getStringArray(R.array.prefs_backup_choices), "Set backup schedule");
    }

    // false requests number input. The days summary refreshes through the switch in
    // editTextDialogCustom.
    public void deleteDaysDialog(View v) {
        editTextDialogCustom(R.string.key_delete_days, false, "Set days");
    }

    public void deleteMessagesDialog(View v) {
        editTextDialogCustom(R.string.key_delete_msgs, false, "Number of messages to keep");
    }

    // Flips and stores the carrier-verify flag, then reads the box again. If it is now on and the
    // "Carrier Verify Group" contact group is missing from the service's main database, the group
    // is added and the service is forced into a full update. Turning it off only shows a note;
    // this method removes no group.
    public void carrierVerify(View v) {
        setCheckBoxPrefs(R.id.carrier_verify_checkbox, getString(R.string.key_carrier_verify));
        if (((CheckBox) findViewById(R.id.carrier_verify_checkbox)).isChecked()) {
            if (!GroupUtil.getInstance().contactGroupExists(mService.getMainDb(), "Carrier Verify Group")) {
                GroupUtil.getInstance();
                GroupUtil.addCarrierVerifyGroup(mService.getMainDb(), getResources());
                mService.ForceFullUpdate();
                BizNote.ShowAlert(this, "Carrier Verify Group was created successfully.");
            }
        } else {
            BizNote.ShowAlert(this, "Please go to Contact Manager to delete Carrier Verify Group");
        }
    }

    // Stores the API flag, then re-applies the API section's visibility, which also depends on
    // advanced mode.
    public void apiSettings(View v) {
        setCheckBoxPrefs(R.id.advanced_api_checkbox, getString(R.string.key_advanced_api_mode));
        setLayoutAPI();
    }

    // FLAG_ACTIVITY_CLEAR_TOP brings an existing IntegrationManager in the task to the front and
    // closes the activities above it, instead of stacking a second copy.
    public void integrationSettings(View v) {
        Intent i = new Intent(this, IntegrationManager.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    // The returned checkbox state is copied into the static SBTConstants.ADVANCED_MODE before the
    // sections are shown or hidden again.
    public void advanced(View v) {
        SBTConstants.ADVANCED_MODE = setCheckBoxPrefs(R.id.advanced_checkbox, getString(R.string.key_advanced_mode));
        setLayoutVis();
    }

    public void extensions(View v) {
        Intent i = new Intent(this, ExtensionManager.class);
        startActivity(i);
    }
    // Opens the license page address from a string resource in whichever app handles ACTION_VIEW.
    // antiSpam and referral below do the same for their policy pages.
    public void agreements(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(R.string.license_agreement)));
        startActivity(browserIntent);
    }
    public void antiSpam(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(R.string.anti_spam_policy)));
        startActivity(browserIntent);
    }
    public void referral(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getResources().getString(R.string.referral_policy)));
        startActivity(browserIntent);
    }


    // The flag is flipped and stored before the warning. The dialog appears only when the box is
    // now on, and Nevermind flips it back.
    public void batterySaverCheckbox(View v) {
        setCheckBoxPrefs(R.id.battery_saver_checkbox, getString(R.string.key_batt_saver));
        batterSaverModeDialog(R.id.battery_saver_checkbox, getString(R.string.key_batt_saver));
    }

    public void optIns(View v) {
        setCheckBoxPrefs(R.id.opt_in_checkbox, getString(R.string.key_maint_optins));
    }

    public void optOuts(View v) {
        setCheckBoxPrefs(R.id.opt_out_checkbox, getString(R.string.key_maint_optouts));
    }

    public void harvest(View v) {
        setCheckBoxPrefs(R.id.harvest_checkbox, getString(R.string.key_harvest_mode));
    }

    public void forceOne(View v) {
        setCheckBoxPrefs(R.id.force_one_checkbox, getString(R.string.key_force_one));
    }

    // Tapping an unchecked box only asks: the box is checked and the app set as default only if
    // the warning is confirmed. Tapping a checked box unchecks it and stores false. On KitKat and
    // later it then hands the default back to the app saved under key_old_default, when one was
    // recorded.
    public void setAsDefault(View v) {
        checkBox = (CheckBox) findViewById(R.id.set_as_default_checkbox);
        if (!checkBox.isChecked()) {
            askToSetAsDefault(checkBox);
        } else {
            checkBox.setChecked(false);
            sPrefs.edit().putBoolean(getString(R.string.key_set_as_default), checkBox.isChecked()).commit();
            String oldDefaultText = sPrefs.getString(getString(R.string.key_old_default), "");
            if (!Util.isEmpty(oldDefaultText)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    KitKatCompat.setOldDefault(this, oldDefaultText);
                }
            }
        }
    }

    // Only the OK button acts. Cancel leaves the box unchecked and stores nothing.
    private void askToSetAsDefault(final CheckBox cb) {
        new BizNote(this).ShowDialog("Textora does NOT have MMS support at this time. You will not be able to send or receive MMS while Textora is set as the default messenger.", "WARNING", new BizNote.NoteButtonListener() {
            @Override
            public void buttonClicked(String button) {
                if (button.equals("OK")) {
                    cb.setChecked(true);
                    setBTAsDefault();
                }
            }

        }, new String[]{"OK", "Cancel"});
    }

    // Stores the default flag, asks KitKatCompat to make this app the default, and keeps the
    // identifier of the previous default that it returns so setAsDefault can restore it. An empty
    // return value leaves any earlier saved identifier in place. Below KitKat nothing is stored,
    // although the caller has already checked the box.
    private void setBTAsDefault() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sPrefs.edit().putBoolean(getString(R.string.key_set_as_default), true).commit();
            String oldDefaultText = KitKatCompat.setBTAsDefault(this);
            if (!Util.isEmpty(oldDefaultText)) {
                sPrefs.edit().putString(getString(R.string.key_old_default), oldDefaultText).commit();
            }
        }
    }

    public void addPlus(View v) {
        setCheckBoxPrefs(R.id.add_plus_checkbox, getString(R.string.key_add_plussign));
    }

    // Rewrites the days summary after the toggle. Its tint was already set by
    // setCheckBoxPrefsToUnlock.
    public void deleteByDays(View v) {
        setCheckBoxPrefsToUnlock(R.id.bydays_checkbox, getString(R.string.key_delete_days_active), R.id.setdays_button, R.id.setdays_txt);
        setDaysMessage();
    }

    public void deleteByMsgCount(View v) {
        setCheckBoxPrefsToUnlock(R.id.bymessage_checkbox, getString(R.string.key_delete_msgs_active), R.id.setmessage_button, R.id.setmessage_txt);
        setMessageCount();
    }

    public void deleteByContact(View v) {
        setCheckBoxPrefs(R.id.delete_contacts_checkbox, getString(R.string.key_delete_contacts));
    }

    public void bootStart(View v) {
        setCheckBoxPrefs(R.id.boot_checkbox, getString(R.string.key_bootup));
    }

    // The remote number row is shown or hidden together with the stored flag.
    public void enableRemote(View v) {
        setCheckBoxPrefsWithVisbility(R.id.enable_remote_checkbox, getString(R.string.key_remote_active), R.id.remote_number_rl);
    }

    public void enableCallBackIn(View v) {
        setCheckBoxPrefsWithVisbility(R.id.enable_callback_in_checkbox, getString(R.string.key_callback_in_active), R.id.callback_in_url);
    }

    public void enableCallBackOut(View v) {
        setCheckBoxPrefsWithVisbility(R.id.enable_callback_out_checkbox, getString(R.string.key_callback_out_active), R.id.callback_out_url);
    }

    // Remote numbers can be edited only while remoting is enabled. "number" becomes the dialog
    // heading.
    public void setRemote(View v) {
        checkBox = (CheckBox) findViewById(R.id.enable_remote_checkbox);
        if (checkBox.isChecked())
            editTextDialog(R.id.edit_numbers_content_txt, getString(R.string.key_remote_numbers), false, "number");
    }

    // Callback URL editors open only while their enable box is checked. The saved URL then appears
    // in the label next to it.
    public void setCallBackIn(View v) {
        checkBox = (CheckBox) findViewById(R.id.enable_callback_in_checkbox);
        if (checkBox.isChecked())
            editTextDialog(R.id.edit_callback_in_txt, getString(R.string.key_callback_in_url), true, "Incoming Message URL");
    }

    public void setCallBackOut(View v) {
        checkBox = (CheckBox) findViewById(R.id.enable_callback_out_checkbox);
        if (checkBox.isChecked())
            editTextDialog(R.id.edit_callback_out_txt, getString(R.string.key_callback_out_url), true, "Outgoing Message URL");
    }

    // The debug flag is flipped and stored first. debugDialog then confirms turning it on, or
    // tells the service it is off.
    public void debug(View v) {
        setDebugCheckBoxPrefs(R.id.debug_mode_checkbox, getString(R.string.key_debug_mode));
        debugDialog();
    }

    // Starts or stops the service's long polling to match the box after it was flipped and stored,
    // so mService must be bound.
    public void sendApiLongPolling(View v) {
        setCheckBoxPrefs(R.id.send_api_checkbox, getString(R.string.key_send_api));
        if (((CheckBox) findViewById(R.id.send_api_checkbox)).isChecked()) {
            mService.startGCMLongPolling();
        } else {
            mService.stopLongPolling();
        }
    }

    // Shows the registration panel in place of the main list and fills each value view from its
    // preference, with a placeholder when the key is absent. setScrollTo also calls it to open the
    // panel directly for the business branch.
    public void setRegistrationDetails() {
        isSubmenuOpen = true;
        findViewById(R.id.sub_layout_registration).setVisibility(View.VISIBLE);
        findViewById(R.id.main_settings_all).setVisibility(View.GONE);
        findViewById(R.id.sub_layout_sleep).setVisibility(View.GONE);
        setTextView(R.id.userName_txt, getString(R.string.key_username), "Username");
        setTextView(R.id.password_txt, getString(R.string.key_password), "password");
        setTextView(R.id.email_txt, getString(R.string.key_email), "email");
        setTextView(R.id.first_name_txt, getString(R.string.key_first_name), "first");
        setTextView(R.id.last_name_txt, getString(R.string.key_last_name), "last");
        setTextView(R.id.phone_number_txt, getString(R.string.key_cell_phone), "phone");
        setTextView(R.id.business_name_txt, getString(R.string.key_bus_name), "business name");
        setTextView(R.id.business_description_txt, getString(R.string.key_bus_description), "description");
        setTextView(R.id.business_phone_number_txt, getString(R.string.key_bus_phone), "phone number");
        setTextView(R.id.business_address1_txt, getString(R.string.key_bus_add1), "address 1");
        setTextView(R.id.business_address2_txt, getString(R.string.key_bus_add2), "address 2");
        setTextView(R.id.business_city_txt, getString(R.string.key_bus_city), "City/Town");
        setTextView(R.id.business_state_txt, getString(R.string.key_bus_state), "State/Province");
        setTextView(R.id.business_zip_txt, getString(R.string.key_bus_zip), "Postal code");
        setTextView(R.id.industry_development_txt, getString(R.string.key_ind_indstry), "development");
        setTextView(R.id.industry_hours_txt, getString(R.string.key_ind_hours), "hours");
        setHTMLTextView(R.id.apiKey_txt, getString(R.string.key_api_key), "https://mobile.textora.example/ai_request", "Api Key");
    }

    // Each contact and business handler opens editTextDialog for one preference, with its prefs_
    // string as the heading. The phone fields pass text false.
    public void contactFirstName(View v) {
        editTextDialog(R.id.first_name_txt, getString(R.string.key_first_name), true,
                getString(R.string.prefs_first_name));
    }

    public void contactLastName(View v) {
        editTextDialog(R.id.last_name_txt, getString(R.string.key_last_name), true,
                getString(R.string.prefs_last_name));
    }

    public void contactCellPhone(View v) {
        editTextDialog(R.id.phone_number_txt, getString(R.string.key_cell_phone), false,
                getString(R.string.prefs_cell_phone));
    }

    public void businessName(View v) {
        editTextDialog(R.id.business_name_txt, getString(R.string.key_bus_name), true,
                getString(R.string.prefs_bus_name));
    }

    public void businessDescription(View v) {
        editTextDialog(R.id.business_description_txt, getString(R.string.key_bus_description), true,
                getString(R.string.prefs_bus_description_summary));
    }

    public void businessPhone(View v) {
        editTextDialog(R.id.business_phone_number_txt, getString(R.string.key_bus_phone), false,
                getString(R.string.prefs_bus_phone));
    }

    public void businessAddress1(View v) {
        editTextDialog(R.id.business_address1_txt, getString(R.string.key_bus_add1), true,
                getString(R.string.prefs_bus_address1));
    }

    public void businessAddress2(View v) {
        editTextDialog(R.id.business_address2_txt, getString(R.string.key_bus_add2), true,
                getString(R.string.prefs_bus_address2));
    }

    public void businessCity(View v) {
        editTextDialog(R.id.business_city_txt, getString(R.string.key_bus_city), true,
                getString(R.string.prefs_bus_city));
    }

    public void businessState(View v) {
        editTextDialog(R.id.business_state_txt, getString(R.string.key_bus_state), true,
                getString(R.string.prefs_bus_state));
    }

    public void businessZip(View v) {
        editTextDialog(R.id.business_zip_txt, getString(R.string.key_bus_zip), true,
                getString(R.string.prefs_bus_zip));
    }

    // Industry and hours both use dropDownDialog, whose OK button refreshes both labels whichever
    // one was edited.
    public void industryDevelopment(View v) {
        dropDownDialog(getString(R.string.key_ind_indstry), "Industry",
                getResources().getStringArray(R.array.industryChoices));
    }

    public void industryHours(View v) {
        dropDownDialog(getString(R.string.key_ind_hours), "Hours",
                getResources().getStringArray(R.array.hoursOfOperation));
    }

    // Makes the SIM the sending path in both preference flags and both radio buttons, then clears
    // the texter's send handler. Requires mService to be bound.
    public void simActivate(View v) {
        sPrefs.edit().putBoolean(getString(R.string.key_phone_opts_simcard), true).commit();
        sPrefs.edit().putBoolean(getString(R.string.key_phone_opts_twilio), false).commit();
        ((RadioButton) findViewById(R.id.radioTwilio)).setChecked(false);
        ((RadioButton) findViewById(R.id.radioSim)).setChecked(true);
        mService.getTexter().setSendHandler(null);
    }

    // Keeps the "dontShowInbox" preference and the service's live setting in step.
    // dontPostActivate sets both to true.
    public void postActivate(View v) {
        sPrefs.edit().putBoolean("dontShowInbox", false).commit();

        mService.setDontShowInbox(false);
        ((RadioButton) findViewById(R.id.radioPost)).setChecked(true);
        ((RadioButton) findViewById(R.id.radioDontPost)).setChecked(false);
    }

    public void dontPostActivate(View v) {
        sPrefs.edit().putBoolean("dontShowInbox", true).commit();
        mService.setDontShowInbox(true);
        ((RadioButton) findViewById(R.id.radioPost)).setChecked(false);
        ((RadioButton) findViewById(R.id.radioDontPost)).setChecked(true);
    }

    // When a caller id, SID and auth token are all stored, the existing account is selected.
    // Otherwise performTwilioActivate creates one. If the service is not bound yet, this method
    // binds it and polls, first after 250 ms and then every 25 ms, until boundService is set, and
    // then adopts it as mService.
    public void twilioActivate(View v) {
        // Null-checked because this can run before the service has been bound.
        if (mService != null) {
            mService.getTexter().setSendHandler(null);
        }
        if (sPrefs.getString(getString(R.string.key_phone_opts_twilio_auth), "").length() > 0
                && sPrefs.getString(getString(R.string.key_phone_opts_twilio_sid), "").length() > 0
                && sPrefs.getString(getString(R.string.key_phone_opts_twilio_callerid), "").length() > 0) {
            sPrefs.edit().putBoolean(getString(R.string.key_phone_opts_simcard), false).commit();
            sPrefs.edit().putBoolean(getString(R.string.key_phone_opts_twilio), true).commit();
            ((RadioButton) findViewById(R.id.radioTwilio)).setChecked(true);
            ((RadioButton) findViewById(R.id.radioSim)).setChecked(false);
        } else {
            if (mService != null) {
                performTwilioActivate();
            } else {
                BindToService(CoreService.class);
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (boundService != null) {
                            mService = (CoreService) boundService;
                            performTwilioActivate();
                        } else {
                            // Reschedules this same runnable. The polling has no limit and stops
                            // only once boundService is non-null.
                            getHandler().postDelayed(this, 25);
                        }
                    }
                }, 250);
            }
        }
    }

    // Queues account creation and phone-number fetching on the service through TwilioUtil, then at
    // once selects SIM in both radio buttons and preferences. SIM stays selected until the success
    // callback runs. That callback switches everything to Twilio, shows the new caller id and
    // reveals the cancel and forwarding actions. If the callback never runs, SIM remains the
    // active option.
    private void performTwilioActivate() {
        mService.post(new Runnable() {
            @Override
            public void run() {
                TwilioUtil.getInstance().createAccountAndFetchPhonenumbers(mService, Settings.this, sPrefs, 99, new Runnable() {
                    @Override
                    public void run() {
                        ((RadioButton) findViewById(R.id.radioTwilio)).setChecked(true);
                        ((RadioButton) findViewById(R.id.radioSim)).setChecked(false);
                        sPrefs.edit().putBoolean(getString(R.string.key_phone_opts_simcard), false).commit();
                        sPrefs.edit().putBoolean(getString(R.string.key_phone_opts_twilio), true).commit();
                        ((TextView) findViewById(R.id.twilio_content)).setText(sPrefs.getString(getString(R.string.key_phone_opts_twilio_callerid), getString(R.string.prefs_twilio_summary)));
                        ((TextView) findViewById(R.id.twilio_cancel)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.twilio_forwarding)).setVisibility(View.VISIBLE);
                        mService.getTexter().setSendHandler(null);
                    }
                });
            }
        });
        ((RadioButton) findViewById(R.id.radioTwilio)).setChecked(false);
        ((RadioButton) findViewById(R.id.radioSim)).setChecked(true);
        sPrefs.edit().putBoolean(getString(R.string.key_phone_opts_simcard), true).commit();
        sPrefs.edit().putBoolean(getString(R.string.key_phone_opts_twilio), false).commit();
    }

    // Shows the notification panel and restores its switch, sound label, vibrate box and
    // repetition label. setSwitch attaches the listener that stores later switch changes.
    public void setNotificationDetails() {
        isSubmenuOpen = true;
        findViewById(R.id.sub_layout_notification).setVisibility(View.VISIBLE);
        findViewById(R.id.main_settings_all).setVisibility(View.GONE);
        findViewById(R.id.sub_layout_sleep).setVisibility(View.GONE);
        setSwitch(R.id.notification_in_switch, getString(R.string.key_notification_active), false);
        setLabelSoundPrefs(R.id.selectSoundFile, getString(R.string.key_sound_name));
        setCheckbox(R.id.enable_vibrate_checkbox, getString(R.string.key_vibrate_active), false);
        setLabelPrefs(R.id.message_repeatation_alertTextView, getString(R.string.key_message_repetition));

    }

    // Shows the sleep panel and restores the sleep box, which defaults to on. The listener is
    // attached after the restore, so restoring does not open the confirmation. Unchecking asks
    // first: Yes stores false, and Nevermind checks the box again, which runs this listener's
    // checked branch, storing true and turning the follow-up handler on.
    public void setSleepTimerDetails() {
        isSubmenuOpen = true;
        findViewById(R.id.sub_layout_sleep).setVisibility(View.VISIBLE);
        findViewById(R.id.main_settings_all).setVisibility(View.GONE);
        findViewById(R.id.sub_layout_notification).setVisibility(View.GONE);
        setCheckbox(R.id.activate_sleep_checkbox, getString(R.string.key_sleep_active), true);
        checkBox = (CheckBox) findViewById(R.id.activate_sleep_checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (!isChecked) {
                    BizDialog.Builder builder = new BizDialog.Builder(Settings.this);
                    builder.setTitle("Sleep Timer De-Activation");
                    builder.setMessage("Are you absolutely sure you would like to turn off the sleep timer?");
                    builder.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    sPrefs.edit().putBoolean(getString(R.string.key_sleep_active), false).commit();
                                }
                            });
                    builder.setNegativeButton("Nevermind",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    checkBox.setChecked(true);
                                    sPrefs.edit().putBoolean(getString(R.string.key_sleep_active), true).commit();
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                } else {
                    sPrefs.edit().putBoolean(getString(R.string.key_sleep_active), true).commit();
                    mService.turnOnFollowUpHandler();
                }
            }
        });
        setSleepEntries();
    }

    // Flips the switch, which runs the listener from setSwitch and stores the new value. It then
    // reads the key back with the flipped state as default, so once setNotificationDetails has
    // attached that listener, the read returns the value just stored.
    public void notifcation_switch(View v) {
        Switch notifSwitch = (Switch) findViewById(R.id.notification_in_switch);
        if (!notifSwitch.isChecked()) {
            notifSwitch.setChecked(true);
        } else {
            notifSwitch.setChecked(false);
        }
        notifSwitch.setChecked(sPrefs.getBoolean(getString(R.string.key_notification_active), notifSwitch.isChecked()));
    }

    // The repetition label shows "Once" when nothing has been chosen.
    private void setLabelPrefs(int txtId, String key) {
        TextView textView = (TextView) findViewById(txtId);
        String labelValue = sPrefs.getString(key, "Once");
        textView.setText(labelValue);
    }

    public void messageRepeatationAlert(View v) {
        radioDialog(-1, getString(R.string.key_message_repetition), getResources().getStringArray(R.array.prefs_repeatation_choices), "Set Message alert repetition");
    }

    // Chooses the starting selection for the system ringtone picker. No stored path preselects the
    // default notification tone. An empty path, which onActivityResult stores for Silent,
    // preselects nothing. Any other path is parsed as the stored URI.
    public void selectSound(View v) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String soundPath = sPrefs.getString(getString(R.string.key_sound_path), null);
        Uri existingUri = soundPath == null ? defaultUri : (soundPath.length() > 0 ? Uri.parse(soundPath) : null);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultUri);
        startActivityForResult(intent, ringToneSelector);

    }

    public void virbrate(View v) {
        checkBox = (CheckBox) findViewById(R.id.enable_vibrate_checkbox);
        setCheckBoxPrefs(R.id.enable_vibrate_checkbox, getString(R.string.key_vibrate_active));
    }

    public void sleepTimerCheckBox(View v) {
        sleepTimerDialog();
    }

    // Accepts a new sleep start only when it is later in the day than the stored wake-up time,
    // "08:00" by default. Example: with wake-up at 08:00, choosing 22:30 stores "22:30", while
    // 07:15 or 08:00 opens the Invalid Start Time note, whose Edit Time button reopens the picker.
    // Minutes are joined without padding, so 22:05 is stored as "22:5".
    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            final String value = hourOfDay +
                    ":" +
                    minute;
            int inEndHour = Convert.toInt(sPrefs.getString(getString(R.string.key_sleep_end), "08:00").split(":")[0]);
            int inEndminute = Convert.toInt(sPrefs.getString(getString(R.string.key_sleep_end), "08:00").split(":")[1]);
            if (hourOfDay > inEndHour || (hourOfDay == inEndHour && minute > inEndminute)) {
                sPrefs.edit().putString(getString(R.string.key_sleep_begin), value).commit();
                setSleepEntries();
            } else {
                new BizNote(Settings.this).ShowDialog(
                        "The sleep start time must be later than the sleep wake up " +
                                "time.", "Invalid Start Time", new BizNote.NoteButtonListener() {
                    @Override
                    public void buttonClicked(String button) {
                        if (button.equals("Edit Time")) {
                            startTimeSetDialog(null);
                        }
                    }
                }, new String[]{"Edit Time", "Cancel"});
            }
        }

    };

    // Opens a 12-hour picker seeded from the stored start, "20:00" when none is saved; the split
    // expects an H:M string. The button colors are set after show because the dialog's buttons
    // exist only once it is shown.
    public void startTimeSetDialog(View v) {
        String tim = sPrefs.getString(getString(R.string.key_sleep_begin), "20:00");
        String hrmin[] = tim.split(":");
        int hours = Convert.toInt(hrmin[0]);
        int minutes = Convert.toInt(hrmin[1]);
        TimePickerDialog tpd = new TimePickerDialog(this, mStartTimeSetListener, hours,
                minutes, false);
        tpd.setTitle("Select Time");
        tpd.show();
        tpd.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                Color.parseColor("#FF0000"));
        tpd.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#000000"));

    }

    // Accepts a wake-up time only when it is earlier than the stored start, "20:00" by default.
    // Example: with start at 20:00, 06:45 is stored as "6:45", while 21:00 or 20:00 opens the
    // Invalid Wake-Up Time note. Together with the start rule, the stored window always runs from
    // the start across midnight to an earlier wake-up.
    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            final String value = hourOfDay +
                    ":" +
                    minute;
            int inEndHour = Convert.toInt(sPrefs.getString(getString(R.string.key_sleep_begin), "20:00").split(":")[0]);
            int inEndminute = Convert.toInt(sPrefs.getString(getString(R.string.key_sleep_begin), "20:00").split(":")[1]);
            if (hourOfDay < inEndHour || (hourOfDay == inEndHour && minute < inEndminute)) {
                sPrefs.edit().putString(getString(R.string.key_sleep_end), value).commit();
                setSleepEntries();
            } else {
                new BizNote(Settings.this).ShowDialog(
                        "The sleep wake up time must be earlier than the sleep " +
                                "start time.", "Invalid Wake-Up Time",
                        new BizNote.NoteButtonListener() {
                            @Override
                            public void buttonClicked(String button) {
                                if (button.equals("Edit Time")) {
                                    endTimeSetDialog(null);
                                }
                            }
                        }, new String[]{"Edit Time", "Cancel"});
            }
        }
    };

    // Same picker setup as startTimeSetDialog, seeded from the stored wake-up time or "08:00".
    public void endTimeSetDialog(View v) {
        String tim = sPrefs.getString(getString(R.string.key_sleep_end), "08:00");
        String hrmin[] = tim.split(":");
        int hours = Convert.toInt(hrmin[0]);
        int minutes = Convert.toInt(hrmin[1]);
        TimePickerDialog tpd = new TimePickerDialog(this, mEndTimeSetListener, hours,
                minutes, false);
        tpd.setTitle("Select Time");
        tpd.show();
        tpd.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                Color.parseColor("#FF0000"));
        tpd.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                Color.parseColor("#000000"));
    }

    // Acts on the sleep box from its current state. A checked box asks before turning off; an
    // unchecked one is checked, stored as true, and the follow-up handler is turned on. Each
    // setChecked here also runs the listener from setSleepTimerDetails if that listener has been
    // attached.
    private void sleepTimerDialog() {
        checkBox = (CheckBox) findViewById(R.id.activate_sleep_checkbox);
        checkBox.setChecked(checkBox.isChecked());
        if (checkBox.isChecked()) {
            BizDialog.Builder builder = new BizDialog.Builder(this);
            builder.setTitle("Sleep Timer De-Activation");
            builder.setMessage("Are you absolutely sure you would like to turn off the sleep timer?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    checkBox.setChecked(false);
                    sPrefs.edit().putBoolean(getString(R.string.key_sleep_active), checkBox.isChecked()).commit();
                    mService.turnOnFollowUpHandler();
                }
            });
            builder.setNegativeButton("Nevermind", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    checkBox.setChecked(true);
                    sPrefs.edit().putBoolean(getString(R.string.key_sleep_active), checkBox.isChecked()).commit();
                    dialog.dismiss();
                }
            });
            builder.show();
        } else if (!checkBox.isChecked()) {
            checkBox.setChecked(true);
            sPrefs.edit().putBoolean(getString(R.string.key_sleep_active), checkBox.isChecked()).commit();
            mService.turnOnFollowUpHandler();
        }

    }

    // Runs after debug flipped the flag. If the flag is now on, the warning's OK tells the service
    // to enter debug mode, and Nevermind flips the flag back and tells the service to leave it. If
    // the flag is off, the service leaves debug mode at once.
    private void debugDialog() {
        checkBox = (CheckBox) findViewById(R.id.debug_mode_checkbox);
        if (checkBox.isChecked()) {
            BizDialog.Builder builder = new BizDialog.Builder(this);
            builder.setTitle("Debug Mode Warning!");
            builder.setMessage("While the app is in debug mode, texts will NOT be sent out. You should only ever use this option if you are specifically asked to turn it on.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mService.setDebug(true);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Nevermind", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setCheckBoxPrefs(R.id.debug_mode_checkbox, getString(R.string.key_debug_mode));
                    mService.setDebug(false);
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            mService.setDebug(false);
        }
    }

    // Warns only after the flag was turned on. OK keeps it on; Nevermind flips it back through
    // setCheckBoxPrefs, which also stores false.
    private void batterSaverModeDialog(int checkBoxId, String key) {
        checkBox = (CheckBox) findViewById(checkBoxId);
        if (checkBox.isChecked()) {
            BizDialog.Builder builder = new BizDialog.Builder(this);
            builder.setTitle("Battery Saver Mode");
            builder.setMessage("In battery saver mode, the service is pushed to the background to conserve on battery power. This will result in the app not running as fast when it is not in focus. Android may also kill the app if the device runs low on memory.");
            builder.setPositiveButton("OK", null);
            builder.setNegativeButton("Nevermind", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setCheckBoxPrefs(R.id.battery_saver_checkbox, getString(R.string.key_batt_saver));
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    // Warning for the international-blocking box, shown only while that box is checked. Both
    // buttons just close the dialog.
    private void blockInternationalModeDialog(int checkBoxId, String key) {
        checkBox = (CheckBox) findViewById(checkBoxId);
        if (checkBox.isChecked()) {
            BizDialog.Builder builder = new BizDialog.Builder(this);
            builder.setTitle("Block International Mode");
            builder.setMessage("In Block International Mode app will block all outgoing texts to all international numbers ");
            builder.setPositiveButton("OK", null);
            builder.setNegativeButton("Nevermind", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    // Single-choice list that preselects the item equal to the stored value, or nothing (index -1)
    // when no item matches. Tapping an item saves it at once and closes the dialog. The repetition
    // label is refreshed when key is key_message_repetition, and textId's label is updated unless
    // textId is -1. Example: a stored value equal to the second item preselects index 1.
    public void radioDialog(final int textId, final String key, final String[] items, String title) {
        int i = -1;
        // The loop does not stop at a match, so if items repeat, the last equal entry is
        // preselected.
        for (int j = 0; j < items.length; j++) {
            if (items[j].equals(sPrefs.getString(key, ""))) {
                i = j;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, i, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                sPrefs.edit().putString(key, items[item]).commit();
                if (key.equals(getString(R.string.key_message_repetition))) {
                    setLabelPrefs(R.id.message_repeatation_alertTextView, getString(R.string.key_message_repetition));
                }
                if (textId != -1) {
                    setTextView(textId, key, "");
                }
                dialog.dismiss();
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // The same label logic as the remote-numbers part of setLayoutVis, run after the numbers are
    // edited.
    public void setRemoteNumberText() {
        if (sPrefs.getString(getString(R.string.key_remote_numbers), "").equals("")) {
            findViewById(R.id.edit_numbers_content_txt).setVisibility(View.GONE);
        } else {
            setTextView(R.id.edit_numbers_content_txt, getString(R.string.key_remote_numbers), "");
            findViewById(R.id.edit_numbers_content_txt).setVisibility(View.VISIBLE);
        }
    }

    // Renders both stored times in 12-hour form. Hours 12 to 23 get PM, and hours 13 to 23 drop by
    // 12; hour 0 becomes 12 AM. Examples: "19:00" gives hour 7 with PM, "12:30" stays 12 with PM,
    // and "0:5" gives 12 with AM, its minute passed through Util.ensureTwoDigits.
    private void setSleepEntries() {
        String tim = sPrefs.getString(getString(R.string.key_sleep_begin), "19:00");
        String hrmin[] = tim.split(":");
        int hours = Convert.toInt(hrmin[0]);
        String tt = "AM";

        if (hours >= 12) {
            hours = hours > 12 ? hours - 12
                    : hours;
            tt = "PM";
        } else if (hours == 0) {
            hours = 12;
        }
        textView = (TextView) findViewById(R.id.start_sleep_time_txt);
        textView.setText(String.valueOf(hours)
                + ":" + Util.ensureTwoDigits(Convert.toInt(hrmin[1])) + " " + tt);
        tim = sPrefs.getString(getString(R.string.key_sleep_end), "08:00");
        hrmin = tim.split(":");
        hours = Convert.toInt(hrmin[0]);
        tt = "AM";

        if (hours >= 12) {
            hours = hours > 12 ? hours - 12
                    : hours;
            tt = "PM";
        } else if (hours == 0) {
            hours = 12;
        }
        textView = (TextView) findViewById(R.id.end_sleep_time_txt);
        textView.setText(String.valueOf(hours)
                + ":" + Util.ensureTwoDigits(Convert.toInt(hrmin[1])) + " " + tt);
    }

    @Override
    public int MenuId() {
        return 0;
    }

    // Every returning activity first re-checks, on KitKat and later, whether the app is the
    // default and turns the legacy receiver off or on to match. A ringtone result is then read
    // only when it carries a picked URI.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (KitKatCompat.isDefault(this)) {
                setupDefaultKitKat();
            } else {
                setupNotDefaultKitKat();
            }
        }
        if (requestCode == ringToneSelector && data != null
                && data.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
            String toneName;
            Uri uri = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null picked URI means Silent. An empty path is stored, which selectSound later
            // maps back to no preselection.
            if (uri == null) {
                toneName = "Silent";
                sPrefs.edit().putString(getString(R.string.key_sound_path), "").commit();
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                toneName = ringtone.getTitle(this);
                sPrefs.edit().putString(getString(R.string.key_sound_path), uri.toString()).commit();
            }
            // The display name is stored separately from the path so that setLabelSoundPrefs can
            // show it without resolving the URI again.
            sPrefs.edit().putString(getString(R.string.key_sound_name), toneName).commit();
            setLabelSoundPrefs(R.id.selectSoundFile, getString(R.string.key_sound_name));
        }
    }

    @Override
    public void screenInitialized() {

    }


    @Override
    public void receivedMsgFromBTService(String text) {

    }

    // While the app is the default, the legacy receiver is turned off. If the service is not bound
    // yet, the change waits in delayedSetLegacyReceiver.
    private void setupDefaultKitKat() {
        if (mService != null) {
            mService.enableLegacyReceiver(false);
        } else {
            delayedSetLegacyReceiver(false);
        }
    }

    // Retries every 25 ms on the activity's handler until mService is set, then applies the
    // requested receiver state. There is no retry limit.
    private void delayedSetLegacyReceiver(final boolean enabled) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mService != null) {
                    mService.enableLegacyReceiver(enabled);
                } else {
                    getHandler().postDelayed(this, 25);
                }
            }
        });

    }

    // The counterpart of setupDefaultKitKat: when the app is not the default, the legacy receiver
    // is turned on, directly or after binding.
    private void setupNotDefaultKitKat() {
        if (mService != null) {
            mService.enableLegacyReceiver(true);
        } else {
            delayedSetLegacyReceiver(true);
        }
    }

    @Override
    public void onAlarm(int alarmId, String data) {

    }

    // Runs once the service binding completes and refreshes the debug box, whose default comes
    // from the service.
    @Override
    public void serviceBound() {
        afterBind();
    }

    @Override
    public void serviceUnBound() {

    }

    @Override
    public void onSyncFromWebFinished() {

    }
}
