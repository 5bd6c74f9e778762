/*
 * Handles referral (affiliate) codes: prompts the user for one, verifies it against a remote
 * affiliate service, persists the accepted code and reports the referral back to that service.
 * Each askForReferralCode variant shows a text dialog, lowercases and trims the input, shows a
 * blocking progress dialog, and calls checkAffiliateCode, whose listener picks a success,
 * unknown-code, error or connection-error dialog. On success, storeRefId must run before postSale
 * and postLead, because both read the referrer back through getRefId rather than taking the typed
 * code. Retries go through the showAgain helpers, which re-open the same prompt on the main
 * thread.
 */
package com.belvivan.belvivan.affiliate;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.belvivan.R;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.LicenseService;
import com.belvivan.belvivan.util.DataStore;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.framework.AltWeb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Process-wide singleton with no instance state of its own; all persistent state lives in the
 * referral file and the passed DataStore.
 */
public class AffiliateUtil {
    /**
     * Created on first getInstance call; there is no synchronization around creation.
     */
    private static AffiliateUtil util;
    /**
     * File name used both in the app's internal files directory and at the external storage root.
     */
    private static final String REF_SAVE = "evasfer.din";
    /**
     * Matched as a substring of the service response, so the service must return this exact text
     * for an unknown code.
     */
    public static final String ERROR_AFFID_NO_EXIST = "Error! The requested Affiliate ID does not exist in the database.";
    public static final String DEF_REF_ID = "btorganic";
    /**
     * Item ID sent with every referral sale report, paired with a fixed amount of "5.00".
     */
    private static final String AFF_REF_SALE = "500 Referral Bonus Texts";

    /**
     * Receives exactly one outcome per checkAffiliateCode call: onCodeExists gets the raw response
     * body, onError the body of a non-empty error reply, and onConnectionError covers transport
     * failures.
     */
    public interface AffiliateListener {
        void onCodeExists(String codeResponse);

        void onCodeDoesntExist();

        void onError(String errorResponse);

        void onConnectionError();
    }

    /**
     * Private so instances come only from getInstance.
     */
    private AffiliateUtil() {

    }

    /**
     * Lazily creates the shared instance; calls from more than one thread at once could each
     * create one.
     */
    public static AffiliateUtil getInstance() {
        if (util == null) {
            util = new AffiliateUtil();
        }

        return util;
    }

    /**
     * Returns the stored referrer code, or "" if none is found; it reads the internal copy first,
     * then the external-storage copy, and copies a non-empty external value back into internal
     * storage.
     */
    public String getRefId(Context mContext) {
        String sTemp = "";
        File tFile;
        FileInputStream tFIStream = null;
        ObjectInputStream tIStream = null;

        try {
            // Throwing here sends a missing internal file to the same silent catch as read errors,
            // so control always reaches the external fallback.
            tFile = new File(mContext.getFilesDir(), REF_SAVE);
            if (!tFile.exists()) {
                throw new FileNotFoundException(REF_SAVE);
            }
            tFIStream = new FileInputStream(tFile);
            tIStream = new ObjectInputStream(tFIStream);
            // Expects the layout written by storeRefId: an ObjectOutputStream header followed by
            // one writeUTF string; any other content raises an IOException and leaves sTemp empty.
            sTemp = tIStream.readUTF();
        } catch (FileNotFoundException f) {
            // ignored, falls back to external storage below
        } catch (IOException e) {
            // ignored, falls back to external storage below
        } finally {
            // Closes the object stream before the file stream; either may still be null if opening
            // failed.
            try {
                if (tIStream != null)
                    tIStream.close();
                if (tFIStream != null)
                    tFIStream.close();
            } catch (IOException i) {
                // ignored
            }
        }

        // Fall back to the copy on external storage and move it to internal storage
        if (Util.isEmpty(sTemp)) {
            try {
                // Checked only when the internal read produced an empty value, e.g. a missing,
                // corrupt or empty internal file.
                tFile = new File(Environment.getExternalStorageDirectory(), REF_SAVE);
                if (!tFile.exists()) {
                    // No external copy either, so the result is "" and nothing is written.
                    return "";
                }
                tFIStream = new FileInputStream(tFile);
                tIStream = new ObjectInputStream(tFIStream);
                sTemp = tIStream.readUTF();
            } catch (FileNotFoundException f) {
                // ignored
            } catch (IOException e) {
                // ignored
            } finally {
                try {
                    if (tIStream != null)
                        tIStream.close();
                    if (tFIStream != null)
                        tFIStream.close();
                } catch (IOException i) {
                    // ignored
                }
            }

            // Migrates the value so later calls find it in internal storage and skip the external
            // read.
            if (!Util.isEmpty(sTemp)) {
                storeRefId(mContext, sTemp);
            }
        }

        // Either the internal value, the migrated external value, or "" when both reads failed.
        return sTemp;
    }

    /**
     * Overwrites the internal referral file with refId in the format getRefId reads; write errors
     * are only printed, so callers cannot tell whether the code was saved.
     */
    public void storeRefId(Context mContext, String refId) {
        File dinFile;
        dinFile = new File(mContext.getFilesDir(), REF_SAVE);

        // The old file is removed first, so a failed write afterwards leaves no earlier ID behind.
        if (dinFile.exists()) {
            dinFile.delete();
        }

        try {
            FileOutputStream sout = new FileOutputStream(dinFile);

            ObjectOutputStream oout = new ObjectOutputStream(sout);

            // writeUTF accepts at most 65535 encoded bytes; a longer string raises
            // UTFDataFormatException, an IOException caught below.
            oout.writeUTF(refId);

            oout.flush();
            oout.close();
        } catch (FileNotFoundException f) {
            f.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prompt-verify-award flow with no completion callback; it re-prompts itself through showAgain
     * and can loop until the user gives a recognized code or declines a retry.
     */
    public void askForReferralCode(final Context mContext, final DataStore ds) {
        String mainMsg = "Enter a valid referral code below, and receive 500 rollover texts!";

        BizNote alert = new BizNote(mContext);
        alert.ShowTextDialog(mainMsg, null, new BizNote.NoteTextListener() {
            @Override
            public void TextReturned(String mResponse) {
                // A null reply is handled like a blank one: an alert, then the prompt again.
                if (mResponse != null) {
                    // Normalizes before both verification and storage, so " ABC " is checked and
                    // saved as "abc".
                    final String sCode = mResponse.toLowerCase(SBTConstants.CURRENT_LOCALE).trim();

                    if (!Util.isEmpty(sCode)) {
                        // The non-cancelable dialog stays up until one of the four listener
                        // methods dismisses it first thing.
                        final BizProgressDialog prog = showProgDialog(mContext);
                        AffiliateUtil.this.checkAffiliateCode(mContext, sCode, new AffiliateListener() {
                            @Override
                            public void onCodeExists(String response) {
                                prog.dismiss();
                                // The service was asked for the affiliate's email, so a
                                // case-insensitive match with the user's own email means the code
                                // belongs to this user.
                                if (ds.getString("WordPressUserEmail").equalsIgnoreCase(response)) {
                                    BizNote alert = new BizNote(mContext);
                                    String msg = "You cannot use your own referrer code. Please enter a valid referrer code.";
                                    String[] buttons = {"OK", "Cancel"};
                                    alert.ShowDialog(msg, "Invalid code", new BizNote.NoteButtonListener() {
                                        @Override
                                        public void buttonClicked(String choice) {
                                            // Only "OK" reopens the prompt; "Cancel" ends the flow
                                            // with nothing stored.
                                            if (choice.equals("OK")) {
                                                showAgain(mContext, ds);
                                            }
                                        }
                                    }, buttons);
                                } else {
                                    // Must happen before postSale and postLead below, since they
                                    // get the referrer ID from the file via getRefId.
                                    storeRefId(mContext, sCode);

                                    //determine if the main service is running
                                    if (Util.isMainServiceRunning(mContext)) {
                                        //main app is currently running
                                        Intent intent = new Intent(mContext, CoreService.class);
                                        // Live app: the bonus is handed to CoreService as the
                                        // AddRolloverTexts extra with the value 500.
                                        intent.putExtra("AddRolloverTexts", 500);
                                        mContext.startService(intent);
                                    } else {
                                        //main app is not running
                                        int numTexts = ds.getInt("FreeBonusTexts", 0);
                                        // App not running: the bonus is banked in DataStore
                                        // instead, so a stored 200 becomes 1200.
                                        numTexts = numTexts + 1000;
                                        ds.StoreInt("FreeBonusTexts", numTexts);
                                    }

                                    // Tells the license service about the accepted referrer
                                    // together with the user's stored email and username.
                                    Intent intent = new Intent(mContext, LicenseService.class);
                                    intent.putExtra("ReferrerCodeAccepted", true);

                                    intent.putExtra("LicenseEmail", ds.getString("WordPressUserEmail"));
                                    intent.putExtra("LicenseTextUsername", ds.getString("WordPressUserName"));

                                    intent.putExtra("ReferrerId", sCode);
                                    mContext.startService(intent);

                                    // Both reports are fire-and-forget; their outcome does not
                                    // affect the success dialog shown next.
                                    AffiliateUtil.this.postSale(mContext, ds, AFF_REF_SALE, "5.00");
                                    AffiliateUtil.this.postLead(mContext, ds);

                                    BizNote alert = new BizNote(mContext);
                                    String msg = "Thank you for trying our app. We\'ve awarded you with 500 Rollover texts!";
                                    String[] buttons = {"OK"};
                                    alert.ShowDialog(msg, "Success!", null, buttons);
                                }
                            }

                            @Override
                            public void onCodeDoesntExist() {
                                prog.dismiss();
                                BizNote alert = new BizNote(mContext);
                                String msg = "Sorry, that referrer code was not recognized. Would you like to try again?";
                                String[] buttons = {"Try Again", "Nevermind"};
                                alert.ShowDialog(msg, "Unknown code", new BizNote.NoteButtonListener() {
                                    @Override
                                    public void buttonClicked(String choice) {
                                        if (choice.equals("Try Again")) {
                                            showAgain(mContext, ds);
                                        }
                                    }
                                }, buttons);
                            }

                            @Override
                            public void onError(String errorResponse) {
                                prog.dismiss();
                                BizNote b = new BizNote(mContext);
                                String msg = "Sorry, we were unable to connect to our server to verify that code." +
                                        "Please try again later.";

                                b.ShowDialog(msg, "Unknown error", new BizNote.NoteButtonListener() {
                                    @Override
                                    public void buttonClicked(String choice) {
                                        //do nothing
                                    }
                                }, new String[]{"OK"});
                            }

                            @Override
                            public void onConnectionError() {
                                prog.dismiss();
                                BizNote b = new BizNote(mContext);
                                String msg = "Sorry, we were unable to connect to our server to verify that code." +
                                        "Please try again later.";

                                b.ShowDialog(msg, "Unknown error", new BizNote.NoteButtonListener() {
                                    @Override
                                    public void buttonClicked(String choice) {
                                        //do nothing
                                    }
                                }, new String[]{"OK"});
                            }
                        });
                    } else {
                        // Blank after trimming, e.g. input of only spaces: warn and ask again.
                        BizNote.ShowAlert(mContext, "Please enter a valid referrer code");
                        showAgain(mContext, ds);
                    }
                } else {
                    // Same handling as a blank code.
                    BizNote.ShowAlert(mContext, "Please enter a valid referrer code");
                    showAgain(mContext, ds);
                }
            }
        }, true);
    }

    /**
     * Same flow as the two-argument overload, but threads refCodeFinished through every retry and
     * runs it only after the success dialog's button is pressed; unknown-code, error and
     * declined-retry paths never run it.
     */
    public void askForReferralCode(final Context mContext, final DataStore ds, final Runnable refCodeFinished) {
        String mainMsg = "Enter a valid referral code below, and receive 500 rollover texts!";

        BizNote alert = new BizNote(mContext);
        alert.ShowTextDialog(mainMsg, null, new BizNote.NoteTextListener() {
            @Override
            public void TextReturned(String mResponse) {
                if (mResponse != null) {
                    final String sCode = mResponse.toLowerCase(SBTConstants.CURRENT_LOCALE).trim();

                    if (!Util.isEmpty(sCode)) {
                        final BizProgressDialog prog = showProgDialog(mContext);
                        AffiliateUtil.this.checkAffiliateCode(mContext, sCode, new AffiliateListener() {
                            @Override
                            public void onCodeExists(String response) {
                                prog.dismiss();
                                // Own-code check; retrying keeps the same refCodeFinished
                                // callback.
                                if (ds.getString("WordPressUserEmail").equalsIgnoreCase(response)) {
                                    BizNote alert = new BizNote(mContext);
                                    String msg = "You cannot use your own referrer code. Please enter a valid referrer code.";
                                    String[] buttons = {"OK", "Cancel"};
                                    alert.ShowDialog(msg, "Invalid code", new BizNote.NoteButtonListener() {
                                        @Override
                                        public void buttonClicked(String choice) {
                                            if (choice.equals("OK")) {
                                                showAgain(mContext, ds, refCodeFinished);
                                            }
                                        }
                                    }, buttons);
                                } else {
                                    storeRefId(mContext, sCode);

                                    //determine if the main service is running
                                    if (Util.isMainServiceRunning(mContext)) {
                                        //main app is currently running
                                        Intent intent = new Intent(mContext, CoreService.class);
                                        // Unlike the other overload, the live-app path here passes
                                        // 1000 as AddRolloverTexts; the offline path still adds
                                        // 1000 to FreeBonusTexts.
                                        intent.putExtra("AddRolloverTexts", 1000);
                                        mContext.startService(intent);
                                    } else {
                                        //main app is not running
                                        int numTexts = ds.getInt("FreeBonusTexts", 0);
                                        numTexts = numTexts + 1000;
                                        ds.StoreInt("FreeBonusTexts", numTexts);
                                    }

                                    // Started after the bonus step, with the same extras as in the
                                    // other overload.
                                    Intent intent = new Intent(mContext, LicenseService.class);
                                    intent.putExtra("ReferrerCodeAccepted", true);

                                    intent.putExtra("LicenseEmail", ds.getString("WordPressUserEmail"));
                                    intent.putExtra("LicenseTextUsername", ds.getString("WordPressUserName"));

                                    intent.putExtra("ReferrerId", sCode);
                                    mContext.startService(intent);

                                    // Reads the referrer from the file written just above by
                                    // storeRefId.
                                    AffiliateUtil.this.postSale(mContext, ds, AFF_REF_SALE, "5.00");
                                    AffiliateUtil.this.postLead(mContext, ds);

                                    BizNote alert = new BizNote(mContext);
                                    String msg = "Thank you for trying our app. We\'ve awarded you with 500 Rollover texts!";
                                    String[] buttons = {"OK"};
                                    // The callback is deferred to this button handler, so it runs
                                    // once the user closes the success dialog, not when the dialog
                                    // appears.
                                    alert.ShowDialog(msg, "Success!", new BizNote.NoteButtonListener() {
                                        @Override
                                        public void buttonClicked(String s) {
                                            // A null callback is allowed and simply skipped.
                                            if (refCodeFinished != null) {
                                                refCodeFinished.run();
                                            }
                                        }
                                    }, buttons);
                                }
                            }

                            @Override
                            public void onCodeDoesntExist() {
                                prog.dismiss();
                                BizNote alert = new BizNote(mContext);
                                String msg = "Sorry, that referrer code was not recognized. Would you like to try again?";
                                String[] buttons = {"Try Again", "Nevermind"};
                                alert.ShowDialog(msg, "Unknown code", new BizNote.NoteButtonListener() {
                                    @Override
                                    public void buttonClicked(String choice) {
                                        if (choice.equals("Try Again")) {
                                            showAgain(mContext, ds, refCodeFinished);
                                        }
                                    }
                                }, buttons);
                            }

                            @Override
                            public void onError(String errorResponse) {
                                prog.dismiss();
                                BizNote b = new BizNote(mContext);
                                String msg = "Sorry, we were unable to connect to our server to verify that code." +
                                        "Please try again later.";

                                b.ShowDialog(msg, "Unknown error", new BizNote.NoteButtonListener() {
                                    @Override
                                    public void buttonClicked(String choice) {
                                        //do nothing
                                    }
                                }, new String[]{"OK"});
                            }

                            @Override
                            public void onConnectionError() {
                                prog.dismiss();
                                BizNote b = new BizNote(mContext);
                                String msg = "Sorry, we were unable to connect to our server to verify that code." +
                                        "Please try again later.";

                                b.ShowDialog(msg, "Unknown error", new BizNote.NoteButtonListener() {
                                    @Override
                                    public void buttonClicked(String choice) {
                                        //do nothing
                                    }
                                }, new String[]{"OK"});
                            }
                        });
                    } else {
                        BizNote.ShowAlert(mContext, "Please enter a valid referrer code");
                        showAgain(mContext, ds, refCodeFinished);
                    }
                } else {
                    BizNote.ShowAlert(mContext, "Please enter a valid referrer code");
                    showAgain(mContext, ds, refCodeFinished);
                }
            }
        }, true);
    }

    /**
     * Variant for account creation: on success it stores the code and reports the sale and lead,
     * but neither starts CoreService or LicenseService nor changes FreeBonusTexts.
     */
    public void askForReferralCodeForNewAccount(final Context mContext, final DataStore ds, final Runnable onSuccess) {
        String mainMsg = "Enter a valid referral code below, and receive 500 rollover texts!";

        BizNote alert = new BizNote(mContext);
        alert.ShowTextDialog(mainMsg, null, new BizNote.NoteTextListener() {
            @Override
            public void TextReturned(String mResponse) {
                if (mResponse != null) {
                    final String sCode = mResponse.toLowerCase(SBTConstants.CURRENT_LOCALE).trim();

                    if (!Util.isEmpty(sCode)) {
                        final BizProgressDialog prog = showProgDialog(mContext);
                        AffiliateUtil.this.checkAffiliateCode(mContext, sCode, new AffiliateListener() {
                            @Override
                            public void onCodeExists(String response) {
                                prog.dismiss();
                                // Own-code rejection; "OK" restarts this same new-account prompt
                                // through showAgainOnNew.
                                if (ds.getString("WordPressUserEmail").equalsIgnoreCase(response)) {
                                    BizNote alert = new BizNote(mContext);
                                    String msg = "You cannot use your own referrer code. Please enter a valid referrer code.";
                                    String[] buttons = {"OK", "Cancel"};
                                    alert.ShowDialog(msg, "Invalid code", new BizNote.NoteButtonListener() {
                                        @Override
                                        public void buttonClicked(String choice) {
                                            if (choice.equals("OK")) {
                                                showAgainOnNew(mContext, ds, onSuccess);
                                            }
                                        }
                                    }, buttons);
                                } else {
                                    // Store the referral code
                                    storeRefId(mContext, sCode);

                                    // Award points towards affiliate code's account
                                    AffiliateUtil.this.postSale(mContext, ds, AFF_REF_SALE, "5.00");
                                    // Both reports read the referrer back from the file stored
                                    // just before them.
                                    AffiliateUtil.this.postLead(mContext, ds);

                                    BizNote alert = new BizNote(mContext);
                                    String msg = "Thank you for trying our app. You\'ve been awarded an additional 500 Rollover texts!";
                                    String[] buttons = {"OK"};
                                    alert.ShowDialog(msg, "Success!", null, buttons);

                                    // Run callback
                                    if (onSuccess != null) {
                                        // Runs right after the success dialog is shown, without
                                        // waiting for the user to press its button.
                                        onSuccess.run();
                                    }
                                }
                            }

                            @Override
                            public void onCodeDoesntExist() {
                                prog.dismiss();
                                BizNote alert = new BizNote(mContext);
                                String msg = "Sorry, that referrer code was not recognized. Would you like to try again?";
                                String[] buttons = {"Try Again", "Nevermind"};
                                alert.ShowDialog(msg, "Unknown code", new BizNote.NoteButtonListener() {
                                    @Override
                                    public void buttonClicked(String choice) {
                                        if (choice.equals("Try Again")) {
                                            showAgainOnNew(mContext, ds, onSuccess);
                                        }
                                    }
                                }, buttons);
                            }

                            @Override
                            public void onError(String errorResponse) {
                                prog.dismiss();
                                BizNote b = new BizNote(mContext);
                                // Only this variant offers a retry on a service error, through the
                                // "Try Now" button checked below.
                                String msg = "Sorry, we were unable to verify that referrer code. Please try again later.";

                                b.ShowDialog(msg, "Unknown error", new BizNote.NoteButtonListener() {
                                    @Override
                                    public void buttonClicked(String choice) {
                                        // The label compared must match the button array passed to
                                        // ShowDialog, or the retry never fires.
                                        if (choice.equals("Try Now")) {
                                            showAgainOnNew(mContext, ds, onSuccess);
                                        }
                                    }
                                }, new String[]{"Try Now", "Nevermind"});
                            }

                            @Override
                            public void onConnectionError() {
                                prog.dismiss();
                                BizNote b = new BizNote(mContext);
                                String msg = "Sorry, we were unable to connect to our server to verify that code." +
                                        "Please try again later.";

                                b.ShowDialog(msg, "Unknown error", new BizNote.NoteButtonListener() {
                                    @Override
                                    public void buttonClicked(String choice) {
                                        //do nothing
                                    }
                                }, new String[]{"OK"});
                            }
                        });
                    } else {
                        BizNote.ShowAlert(mContext, "Please enter a valid referrer code");
                        showAgainOnNew(mContext, ds, onSuccess);
                    }
                } else {
                    BizNote.ShowAlert(mContext, "Please enter a valid referrer code");
                    showAgainOnNew(mContext, ds, onSuccess);
                }
            }
        }, true);
    }

    /**
     * Posts to the main looper so the new prompt is built on the UI thread, and only after the
     * current dialog callback has returned.
     */
    private void showAgain(final Context mContext, final DataStore ds) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AffiliateUtil.this.askForReferralCode(mContext, ds);
            }
        });
    }

    /**
     * Same deferral, keeping refCodeFinished so a later success can still run it.
     */
    private void showAgain(final Context mContext, final DataStore ds, final Runnable refCodeFinished) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AffiliateUtil.this.askForReferralCode(mContext, ds, refCodeFinished);
            }
        });
    }

    /**
     * Same deferral for the new-account flow, carrying onSuccess forward.
     */
    private void showAgainOnNew(final Context mContext, final DataStore ds, final Runnable onSuccess) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AffiliateUtil.this.askForReferralCodeForNewAccount(mContext, ds, onSuccess);
            }
        });
    }

    /**
     * Builds and shows the spinner shared by all three flows; the caller owns it and must dismiss
     * it.
     */
    private BizProgressDialog showProgDialog(Context mContext) {
        BizProgressDialog prog = new BizProgressDialog(mContext);
        prog.setMessage("Verifying referral code...");
        // Non-cancelable so the user cannot leave the spinner while the verification request is
        // still pending.
        prog.setCancelable(false);
        prog.setIndeterminate(true);
        prog.show();

        return prog;
    }

    /**
     * Sends a POST asking the affiliate service for the email of the given affiliate ID and maps
     * the text reply onto one listener method; a null listener is allowed and the result is then
     * dropped.
     */
    public void checkAffiliateCode(Context mContext, final String codeToCheck, final AffiliateListener listener) {
        Resources res = mContext.getResources();
        AltWeb w = new AltWeb(mContext);
        w.Url(res.getString(R.string.affiliate_api_getinfo_url));
        w.addHeader("secret", res.getString(R.string.affiliate_api_secret));
        // The code is sent exactly as given; the ask flows have already lowercased and trimmed it.
        w.addHeader("ap_id", codeToCheck);
        // Asks for the affiliate's email, which the ask flows compare with the user's own email.
        w.addHeader("info", "email");
        w.Post(new AltWeb.ResponseListener() {
            @Override
            public void Response(String response) {
                // Checked first because the not-found message itself contains "Error" and would
                // otherwise be reported through onError.
                if (response.contains(ERROR_AFFID_NO_EXIST)) {
                    if (listener != null) {
                        listener.onCodeDoesntExist();
                    }
                } else if (!response.contains("Error")) {
                    if (listener != null) {
                        listener.onCodeExists(response);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(response);
                    }
                }
            }

            // Transport-level failures go to onConnectionError, separate from error text in a
            // successful reply.
            @Override
            public void GotError(String error, String message) {
                if (listener != null) {
                    listener.onConnectionError();
                }
            }
        }, true);
    }

    /**
     * Reports a lead for the stored referrer with the user's email; the request is fire-and-forget
     * and both callbacks ignore the outcome.
     */
    public void postLead(Context mContext, DataStore ds) {
        Resources res = mContext.getResources();
        String email = ds.getString("WordPressUserEmail");
        // Taken from the referral file, not passed in, so it is "" if storeRefId has not yet saved
        // a code.
        String referrer = getRefId(mContext);

        AltWeb w = new AltWeb(mContext);
        w.Url(res.getString(R.string.affiliate_api_lead_url));
        w.addHeader("secret", res.getString(R.string.affiliate_api_secret));
        w.addHeader("ap_id", referrer);
        w.addHeader("buyer_email", email);

        // Empty handlers: a failed lead report is neither retried nor shown to the user.
        w.Post(new AltWeb.ResponseListener() {
            @Override
            public void Response(String response) {
            }

            @Override
            public void GotError(String error, String message) {
            }
        }, false);
    }

    /**
     * Reports a sale of itemId for amt (a preformatted string such as "5.00") credited to the
     * stored referrer and the user's email.
     */
    public void postSale(Context mContext, DataStore ds, String itemId, String amt) {
        Resources res = mContext.getResources();
        String email = ds.getString("WordPressUserEmail");
        // Same file lookup as postLead; with no stored code the ap_id header is "".
        String referrer = getRefId(mContext);

        AltWeb w = new AltWeb(mContext);
        w.Url(res.getString(R.string.affiliate_api_sale_url));
        w.addHeader("secret", res.getString(R.string.affiliate_api_secret));
        w.addHeader("ap_id", referrer);
        // The amount is sent as given, with no parsing or formatting.
        w.addHeader("sale_amt", amt);
        w.addHeader("buyer_email", email);
        w.addHeader("item_id", itemId);

        // The reply or error is only printed to standard output; nothing is retried.
        w.Post(new AltWeb.ResponseListener() {
            @Override
            public void Response(String response) {
                System.out.println(response);
            }

            @Override
            public void GotError(String error, String message) {
                System.out.println(error);
            }
        }, false);
    }
}
