package com.belvivan.belvivan;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.belvivan.R;
import com.belvivan.belvivan.account.AccountUtil;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.BTForm;

/**
 * Asks for the account email and password again when the server turns the stored ones down
 * (the "bad_login" broadcast), checks them with the server and saves them.
 */
public class BadLoginHelper {

    private final BTForm form;
    private final DataStore data;
    private Runnable successListener;
    private Runnable tryLaterListener;

    public BadLoginHelper(BTForm form) {
        this.form = form;
        data = new DataStore(form);
    }

    /** Runs once the new login has been accepted. */
    public void setSuccessListener(Runnable listener) {
        successListener = listener;
    }

    /** Runs when the user puts the login off. */
    public void setTryLaterListener(Runnable listener) {
        tryLaterListener = listener;
    }

    /** Handles a bad login broadcast; the "IncorrectPassword" extra marks a wrong password. */
    public void onReceive(Intent intent) {
        String title = intent.getBooleanExtra("IncorrectPassword", false) ? "Incorrect password" : "Account not found";
        getUserAndPass(null, title, data.getString("WordPressUserName"));
    }

    /**
     * Shows the login dialog, filled with the stored email (or userName) and the given password.
     */
    public void getUserAndPass(String password, String title, String userName) {
        BizDialog.Builder builder = new BizDialog.Builder(form);
        builder.setTitle(title);
        View promptLogin = form.inflateLayout(R.layout.passworddialog);
        final EditText email = (EditText) promptLogin.findViewById(R.id.email);
        String storedEmail = data.getString("WordPressUserEmail");
        email.setText(Util.isEmpty(storedEmail) ? userName : storedEmail);
        final EditText pass = (EditText) promptLogin.findViewById(R.id.password);
        if (password != null) {
            pass.setText(password);
        }
        builder.setContentView(promptLogin);
        builder.setSmallText(true);
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String loginEmail = email.getText().toString().trim();
                data.StoreString("WordPressUserEmail", loginEmail);
                data.StoreString("WordPressUserName", Util.convertEmailAddress(loginEmail));
                data.StoreString("WordPressUserKey", pass.getText().toString().trim());
                checkLogin();
            }
        });
        builder.setNegativeButton("Try Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (tryLaterListener != null) {
                    tryLaterListener.run();
                }
            }
        });
        builder.show();
    }

    private void checkLogin() {
        AccountUtil.getInstance().checkPreAccount(false, data, form, new AccountUtil.PreAccountListener() {
            @Override
            public void currentUser() {
                loggedIn();
            }

            @Override
            public void newUser() {
                loggedIn();
            }

            @Override
            public void onError(final String error) {
                form.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error.equalsIgnoreCase("Error: Incorrect password.")) {
                            getUserAndPass(null, "Incorrect password", data.getString("WordPressUserName"));
                        } else {
                            new BizNote(form).ShowDialog("Unable to log in:\n\n" + error, "Login Error", new BizNote.NoteButtonListener() {
                                @Override
                                public void buttonClicked(String buttonText) {
                                    if (buttonText.equals("Try Again")) {
                                        getUserAndPass(null, "Login", data.getString("WordPressUserName"));
                                    } else if (tryLaterListener != null) {
                                        tryLaterListener.run();
                                    }
                                }
                            }, "Try Again", "Later");
                        }
                    }
                });
            }
        });
    }

    /** Clears the bad login state and has the service pull the account with the new login. */
    private void loggedIn() {
        form.post(new Runnable() {
            @Override
            public void run() {
                SBTConstants.NO_LOGIN = false;
                Intent serve = new Intent(form, CoreService.class);
                serve.putExtra("PullUserInfoFromWP", true);
                form.startService(serve);
                if (successListener != null) {
                    successListener.run();
                }
            }
        });
    }
}
