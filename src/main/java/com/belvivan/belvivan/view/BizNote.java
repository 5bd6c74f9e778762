/*
 * Gives screens and services one place to show feedback: toasts posted onto the main thread, modal
 * dialogs built with BizDialog.Builder whose buttons report their label or entered text through
 * the two listener interfaces, and status-bar notifications. An instance captures a Context plus
 * the user's sound and vibration preferences when it is constructed. The lowercase
 * showStatusBarNotification applies those preferences to an intent the caller supplies, while
 * ShowStatusBarNotification builds its own intent from the target class, service flag and data Uri
 * set beforehand through setClassToOpen and setDataUri. Both notification methods store the
 * notification they build, and cancelNotification acts only once one has been stored.
 */
package com.belvivan.belvivan.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.belvivan.R;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.Util;

public class BizNote {

    /**
     * Bit values that can be OR-ed together and passed to setNotificationFlag, which adds them to
     * the notification's flags in ShowStatusBarNotification; they equal Android's Notification
     * flag values for ongoing, insistent, auto-cancel and no-clear.
     */
    public static final int ONGOING = 2;
    public static final int INSISTENT = 4;
    public static final int AUTO_CANCEL = 16;
    public static final int NO_CLEAR = 32;

    /**
     * Receives the label of the button the user pressed, so callers tell the buttons apart by
     * their text rather than by position.
     */
    public interface NoteButtonListener {
        public void buttonClicked(String buttonText);
    }

    /**
     * Receives the whole content of the dialog's text field when OK is pressed, which may be an
     * empty string.
     */
    public interface NoteTextListener {
        public void TextReturned(String text);
    }

    /**
     * Target of the intent that ShowStatusBarNotification opens; it stays null until
     * setClassToOpen is called.
     */
    private Class<?> classToSpawn;
    private boolean vibrate = true;
    private final Context context;
    /**
     * Stays null when the sound preference is empty, in which case showStatusBarNotification sets
     * no custom sound.
     */
    private Uri soundUri;
    private Uri dataUri;
    /**
     * Last notification built by either notification method; cancelNotification uses it only as a
     * null check.
     */
    private Notification notification;
    private boolean isService;
    /**
     * A value of -1 means no extra flags; any other value is OR-ed into the notification's flags.
     */
    private int notificationFlag = -1;
    /**
     * A value of -1 means no extra flags are added to the opening intent.
     */
    private int intentFlag = -1;

    /**
     * Reads both preferences once, so changes made to them later are not seen by this instance.
     */
    public BizNote(Context context) {
        this.context = context;
        String soundFile = new Prefs(context).GetString(context.getString(R.string.key_sound_path));
        // Parsing only non-empty paths keeps soundUri null rather than holding an unusable Uri.
        if (!Util.isEmpty(soundFile)) {
            soundUri = Uri.parse(soundFile);
        }
        // Vibration defaults to on when the preference has never been stored.
        vibrate = new Prefs(context).GetBoolean(context.getString(R.string.key_vibrate_active), true);
    }

    /**
     * Must be called before ShowStatusBarNotification, which builds its opening intent from these
     * two values.
     */
    public void setClassToOpen(Class<?> classToSpawn, boolean isService) {
        this.classToSpawn = classToSpawn;
        this.isService = isService;
    }

    public void setDataUri(Uri dataUri) {
        this.dataUri = dataUri;
    }

    /**
     * Posting through a Handler on the main Looper lets background threads call this, because a
     * Toast must be created and shown on a thread with a Looper.
     */
    public static void ShowAlert(final Context context, final String message) {
        Log.e("ShowAlert", "ShowAlert");
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                toast.show();
            }
        });

    }

    /**
     * Same main-thread hand-off as ShowAlert, but with the short Toast duration.
     */
    public static void ShowAlertShort(final Context context, final String message) {

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });

    }

    public void ShowAlert(final String message) {
        ShowAlert(context, message);
    }

    /**
     * Shows a non-cancelable dialog whose single OK button has a null listener, so the caller gets
     * no callback; a null or empty title is left off.
     */
    public static void ShowMessageDialog(Context context, String message, String title) {
        BizDialog.Builder builder = new BizDialog.Builder(context);

        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }

        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton("OK", null);
        builder.show();

    }

    /**
     * The dialog cannot be dismissed by back or outside touch, so only the buttons close it. Up to
     * three labels are used, in order positive, negative, neutral, and any extra labels are
     * ignored. For example, ShowDialog("Delete?", "", l, "Yes", "No") shows no title, a positive
     * "Yes" and a negative "No", and pressing "No" calls l.buttonClicked("No").
     */
    public void ShowDialog(String message, String title, final NoteButtonListener listener, final String... buttonText) {

        BizDialog.Builder builder = new BizDialog.Builder(context);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(false);
        // With a null or empty label array no buttons are added, so the dialog offers no way to
        // respond.
        if (buttonText != null && buttonText.length > 0) {
            builder.setPositiveButton(buttonText[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // A null listener is allowed; the buttons are still shown but report nothing.
                    if (listener != null) {
                        listener.buttonClicked(buttonText[0]);
                    }
                }
            });
            if (buttonText.length > 1) {
                builder.setNegativeButton(buttonText[1], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.buttonClicked(buttonText[1]);
                        }
                    }
                });
            }
            if (buttonText.length > 2) {
                builder.setNeutralButton(buttonText[2], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.buttonClicked(buttonText[2]);
                        }
                    }
                });
            }
        }
        builder.show();

    }


    /**
     * Same button handling as ShowDialog, but the builder is also asked to show its progress
     * indicator.
     */
    public void ShowDialogWithProgress(String message, String title, final NoteButtonListener listener, final String... buttonText) {

        BizDialog.Builder builder = new BizDialog.Builder(context);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setProgress(true);
        builder.setCancelable(false);
        if (buttonText != null && buttonText.length > 0) {
            builder.setPositiveButton(buttonText[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.buttonClicked(buttonText[0]);
                    }
                }
            });
            if (buttonText.length > 1) {
                builder.setNegativeButton(buttonText[1], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.buttonClicked(buttonText[1]);
                        }
                    }
                });
            }
            if (buttonText.length > 2) {
                builder.setNeutralButton(buttonText[2], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.buttonClicked(buttonText[2]);
                        }
                    }
                });
            }
        }
        builder.show();

    }

    /**
     * Variant for styled text: the Spanned message keeps its markup, and fontSize is passed on to
     * the builder as the message text size.
     */
    public void ShowDialog(int fontSize, Spanned message, String title, final NoteButtonListener listener, final String... buttonText) {

        BizDialog.Builder builder = new BizDialog.Builder(context);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setMessageFontSize(fontSize);
        builder.setCancelable(false);

        if (buttonText != null && buttonText.length > 0) {
            builder.setPositiveButton(buttonText[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.buttonClicked(buttonText[0]);
                    }
                }
            });
            if (buttonText.length > 1) {
                builder.setNegativeButton(buttonText[1], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.buttonClicked(buttonText[1]);
                        }
                    }
                });
            }
            if (buttonText.length > 2) {
                builder.setNeutralButton(buttonText[2], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.buttonClicked(buttonText[2]);
                        }
                    }
                });
            }
        }
        builder.show();

    }

    /**
     * canBeSmall is passed on through setSmallText before the message is set; the button handling
     * matches the other ShowDialog overloads.
     */
    public void ShowDialog(String message, String title, final NoteButtonListener listener, boolean canBeSmall, final String... buttonText) {

        BizDialog.Builder builder = new BizDialog.Builder(context);
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setSmallText(canBeSmall);
        builder.setMessage(message);
        builder.setCancelable(false);
        if (buttonText != null && buttonText.length > 0) {
            builder.setPositiveButton(buttonText[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.buttonClicked(buttonText[0]);
                    }
                }
            });
            if (buttonText.length > 1) {
                builder.setNegativeButton(buttonText[1], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.buttonClicked(buttonText[1]);
                        }
                    }
                });
            }
            if (buttonText.length > 2) {
                builder.setNeutralButton(buttonText[2], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.buttonClicked(buttonText[2]);
                        }
                    }
                });
            }
        }
        builder.show();

    }


    /**
     * Single-field input dialog with only an OK button; the listener must be non-null because it
     * is called without a check.
     */
    public void ShowTextDialog(String message, String title, final NoteTextListener listener) {

        final BizDialog.Builder builder = new BizDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        final EditText edit = new EditText(context);
        edit.setTextColor(context.getResources().getColor(R.color.edit_text_colors));
        edit.setBackgroundResource(R.drawable.edittext_frame_background_dialogs);
        builder.setContentView(edit);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.TextReturned(edit.getText().toString());
            }
        });
        builder.show();

    }

    /**
     * The input type makes the keyboard capitalise the first letter of each sentence; showCancel
     * adds a Cancel button with no listener, so cancelling returns nothing to the caller.
     */
    public void ShowTextDialogCaps(String message, String title, final NoteTextListener listener, boolean showCancel) {

        final BizDialog.Builder builder = new BizDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        final EditText edit = new EditText(context);
        edit.setTextColor(context.getResources().getColor(R.color.edit_text_colors));
        edit.setBackgroundResource(R.drawable.edittext_frame_background_dialogs);
        // TYPE_CLASS_TEXT must be part of the value for the capitalisation flag to take effect.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.setContentView(edit);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.TextReturned(edit.getText().toString());
            }
        });
        if (showCancel) {
            builder.setNegativeButton("Cancel", null);
        }
        builder.show();

    }

    /**
     * Same as the three-argument ShowTextDialog, plus an optional Cancel button that reports
     * nothing.
     */
    public void ShowTextDialog(String message, String title, final NoteTextListener listener, boolean showCancel) {

        final BizDialog.Builder builder = new BizDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        final EditText edit = new EditText(context);
        edit.setTextColor(context.getResources().getColor(R.color.edit_text_colors));
        edit.setBackgroundResource(R.drawable.edittext_frame_background_dialogs);
        builder.setContentView(edit);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.TextReturned(edit.getText().toString());
            }
        });
        if (showCancel) {
            builder.setNegativeButton("Cancel", null);
        }
        builder.show();

    }


    /**
     * Prefills the field with preText, so pressing OK without editing returns preText unchanged.
     */
    public void ShowTextDialogPreText(String message, String title, String preText, final NoteTextListener listener) {

        final BizDialog.Builder builder = new BizDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        final EditText edit = new EditText(context);
        edit.setTextColor(context.getResources().getColor(R.color.edit_text_colors));
        edit.setBackgroundResource(R.drawable.edittext_frame_background_dialogs);
        edit.setText(preText);

        builder.setContentView(edit);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.TextReturned(edit.getText().toString());
            }
        });
        builder.show();

    }

    /**
     * Only a true cancelable is passed to the builder; false leaves the builder's own default in
     * place.
     */
    public void ShowTextDialogPreText(String message, String title, String preText, final NoteTextListener listener, boolean cancelable) {

        final BizDialog.Builder builder = new BizDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        final EditText edit = new EditText(context);
        edit.setTextColor(context.getResources().getColor(R.color.edit_text_colors));
        edit.setBackgroundResource(R.drawable.edittext_frame_background_dialogs);
        edit.setText(preText);

        builder.setContentView(edit);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.TextReturned(edit.getText().toString());
            }
        });
        if (cancelable) {
            builder.setCancelable(true);
        }
        builder.show();

    }

    /**
     * Input dialog whose keyboard is set up for email addresses; the text is returned exactly as
     * typed, without validation.
     */
    public void ShowEmailTextDialog(String message, String title, final NoteTextListener listener, boolean showCancel) {

        final BizDialog.Builder builder = new BizDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        final EditText edit = new EditText(context);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        edit.setTextColor(context.getResources().getColor(R.color.edit_text_colors));
        edit.setBackgroundResource(R.drawable.edittext_frame_background_dialogs);
        builder.setContentView(edit);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.TextReturned(edit.getText().toString());
            }
        });
        if (showCancel) {
            builder.setNegativeButton("Cancel", null);
        }
        builder.show();

    }


    /**
     * Posts a notification whose tap fires the caller's resultIntent, using the sound and
     * vibration preferences read in the constructor. packageName becomes the content title and
     * className the ticker text; the isService parameter, not the field set by setClassToOpen,
     * chooses between a service and an activity target. Posting again with the same id replaces
     * the earlier notification.
     */
    public void showStatusBarNotification(int id, int drawable,
                                          String packageName,
                                          String className,
                                          String content,
                                          Intent resultIntent,
                                          boolean isService) {
        String CHANNEL_ID = context.getString(R.string.default_notification_channel_id);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; creating a channel whose ID already exists does not
        // reset the importance or sound the user chose for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The user-visible name of the channel.
            String name = "Channel human readable title";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            notificationManager.createNotificationChannel(mChannel);
        }
        long when = System.currentTimeMillis();

        // The channel ID is required on O and later and has no effect on older releases.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        // Auto-cancel removes the notification from the status bar once the user taps it.
        builder.setAutoCancel(true);
        builder.setSmallIcon(drawable);
        builder.setContentTitle(packageName);
        builder.setTicker(className);
        if (soundUri != null) {
            builder.setSound(soundUri);
        }
        if (vibrate) {
            // Android reads the pattern as a wait, then alternating vibrate and pause lengths in
            // milliseconds: wait 100, vibrate 100, pause 250.
            long[] pattern = {100, 100, 250};
            builder.setVibrate(pattern);
        }
        builder.setContentText(content);
        builder.setWhen(when);

        PendingIntent contentIntent;
        // Request code 0 with FLAG_UPDATE_CURRENT makes a later call with an equivalent intent
        // reuse the same PendingIntent and replace its extras, so an older notification then opens
        // with the newest extras.
        if (isService) {
            contentIntent = PendingIntent.getService(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        builder.setContentIntent(contentIntent);
        // Kept in the field so that cancelNotification sees that a notification has been posted.
        notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationManager.notify(id, notification);
        } else {
            notificationManager.notify(id, notification);
        }

    }

    /**
     * Takes the OR of any of the class constants, for example ONGOING | NO_CLEAR, which is 34.
     */
    public void setNotificationFlag(int notificationFlag) {
        this.notificationFlag = notificationFlag;
    }

    /**
     * Posts a non-auto-cancel notification that uses the default notification sound and icon and
     * opens classToSpawn, so setClassToOpen must have been called first. title and message become
     * the content title and text, and posting again with the same notificationId replaces the
     * earlier notification.
     */
    public void ShowStatusBarNotification(int drawable, int notificationId,
                                          String title, String ticker,
                                          String message) {
        String CHANNEL_ID = context.getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The user-visible name of the channel.
            String name = "Channel human readable title";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            notificationManager.createNotificationChannel(mChannel);
        }
        long when = System.currentTimeMillis();

        notification = new Notification(drawable, ticker, when);

        if (notificationFlag != -1) {
            notification.flags |= (notificationFlag);
        }

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_INSISTENT;
        // The target class and dataUri come from the setters, so values from an earlier call carry
        // over to later notifications from this instance.
        Intent openIntent = new Intent(this.context, this.classToSpawn);
        if (intentFlag != -1) {
            openIntent.addFlags(intentFlag);
        }
        if (dataUri != null) {
            openIntent.setData(dataUri);
        }

        // The isService field set by setClassToOpen decides whether the tap starts a service or an
        // activity.
        if (this.isService) {
            // Request code 0 and flags 0 mean an existing PendingIntent for an equivalent intent
            // is reused with its original extras.
            PendingIntent contentIntent = PendingIntent.getService(this.context, 0,
                    openIntent, 0);
            notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setSmallIcon(R.drawable.default_notification_icon)
                    .setContentTitle(title)
                    .setContentText(message).setAutoCancel(false)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent).build();
        } else {
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    0, openIntent, 0);


            notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setSmallIcon(R.drawable.default_notification_icon)
                    .setContentTitle(title)
                    .setContentText(message).setAutoCancel(false)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent).build();

        }
        // Applies the flags from setNotificationFlag to the notification that is actually posted;
        // with ONGOING | NO_CLEAR (34) the notification stays visible until it is cancelled in
        // code.
        if (notificationFlag != -1) {
            notification.flags |= (notificationFlag);
        }
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Cancels only when this instance has built a notification; a fresh BizNote does nothing, even
     * if the id was posted by another instance.
     */
    public void cancelNotification(int notificationId) {
        NotificationManager notifMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification != null) {
            // Remove the notification from the status bar:
            notifMgr.cancel(notificationId);
        }
    }
}
