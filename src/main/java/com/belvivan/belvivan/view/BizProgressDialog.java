/*
 * A progress dialog drawn from the app's own dialog layout, with a title, message, spinner and up
 * to three buttons. The setters cache text, labels and listeners in fields and also update the
 * views when they already exist. onCreate inflates the layout, looks up the views and replays the
 * cached state, so values set before show() appear once the dialog is created. Buttons wired in
 * onCreate dismiss the dialog before calling their listener, while buttons set after creation call
 * the listener directly and leave the dialog open.
 */
package com.belvivan.belvivan.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvivan.R;

public class BizProgressDialog extends ProgressDialog {

    /**
     * Cached values that onCreate copies into the views; they stay null until a setter is called,
     * and a null label hides that button.
     */
    private String mMsg;
    private String mTitle;
    private View view;
    private String mPosButton;
    private android.content.DialogInterface.OnClickListener posButtonListener;
    private String mNegButton;
    private DialogInterface.OnClickListener negButtonListener;
    private String mNeutButton;
    private DialogInterface.OnClickListener neutButtonListener;
    /**
     * View references that stay null until onCreate runs, which is why every setter checks them
     * first.
     */
    private TextView message;
    private Button posButton;
    private Button neutButton;
    private Button negButton;
    private TextView title;
    private boolean showProgress = true;
    private ProgressBar progress;
    private LinearLayout buttonLayout;


    /**
     * Uses the app's Dialog style as the theme.
     */
    public BizProgressDialog(Context context) {
        super(context, R.style.Dialog);
    }

    public BizProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setTitle(String title) {
        mTitle = title;
        if (this.title != null) {
            this.title.setVisibility(View.VISIBLE);
            this.title.setText(mTitle);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Calls toString() on the argument, so a null title is not accepted here.
        mTitle = title.toString();
        if (this.title != null) {
            this.title.setVisibility(View.VISIBLE);
            this.title.setText(title);
        }
    }

    public View getView() {
        return view;
    }

    @Override
    public void setView(View view) {
        // Only stores the view; onCreate replaces this field with the inflated layout, so a view
        // set beforehand is not shown.
        this.view = view;
    }

    @Override
    public void setMessage(final CharSequence message) {
        // The text is cached as a plain String, so styling in a Spanned message is lost if
        // onCreate replays it.
        this.mMsg = message.toString();
        if (this.message != null) {
            this.message.setText(message);
        }
    }

    /**
     * When called after onCreate, the new click handler calls the listener without dismissing, so
     * the listener must be non-null and close the dialog itself if needed.
     */
    public void setPositiveButton(String buttonText, final OnClickListener listener) {
        posButtonListener = listener;
        this.mPosButton = buttonText;
        if (posButton != null) {
            buttonLayout.setVisibility(View.VISIBLE);
            posButton.setText(mPosButton);
            posButton.setVisibility(View.VISIBLE);
            posButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(BizProgressDialog.this, Dialog.BUTTON_POSITIVE);
                }
            });
        }
    }

    public void hidePositiveButton() {
        if (posButton != null) {
            posButton.setVisibility(View.GONE);
            // The whole button row is hidden only when no other button remains visible; a button
            // that was never found counts as hidden.
            if ((neutButton == null || neutButton.getVisibility() == View.GONE) &&
                    (negButton == null || negButton.getVisibility() == View.GONE)) {
                buttonLayout.setVisibility(View.GONE);
            }
        }
    }

    public void setNeutralButton(String buttonText, final OnClickListener listener) {
        neutButtonListener = listener;
        this.mNeutButton = buttonText;
        if (neutButton != null) {
            buttonLayout.setVisibility(View.VISIBLE);
            neutButton.setText(mNeutButton);
            neutButton.setVisibility(View.VISIBLE);
            neutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(BizProgressDialog.this, Dialog.BUTTON_NEUTRAL);
                }
            });
        }
    }

    public void hideNeutralButton() {
        if (neutButton != null) {
            neutButton.setVisibility(View.GONE);
            if ((posButton == null || posButton.getVisibility() == View.GONE) &&
                    (negButton == null || negButton.getVisibility() == View.GONE)) {
                buttonLayout.setVisibility(View.GONE);
            }
        }
    }

    public void setNegativeButton(String buttonText, final OnClickListener listener) {
        negButtonListener = listener;
        this.mNegButton = buttonText;
        if (negButton != null) {
            buttonLayout.setVisibility(View.VISIBLE);
            negButton.setVisibility(View.VISIBLE);
            negButton.setText(mNegButton);
            negButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(BizProgressDialog.this, Dialog.BUTTON_NEGATIVE);
                }
            });
        }
    }

    public void hideNegativeButton() {
        if (negButton != null) {
            negButton.setVisibility(View.GONE);
            if ((posButton == null || posButton.getVisibility() == View.GONE) &&
                    (neutButton == null || neutButton.getVisibility() == View.GONE)) {
                buttonLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stored so that onCreate can apply the choice when the call comes before the views exist.
     */
    public void showProgressSpinner(boolean show) {
        showProgress = show;
        if (progress != null) {
            if(show) progress.setVisibility(View.VISIBLE);
            else progress.setVisibility(View.GONE);
        }
    }

    public void setMessage(String message) {
        mMsg = message;
        if (this.message != null) {
            this.message.setText(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflating with a null parent leaves the root view without layout parameters from a
        // parent, which is acceptable because setContentView attaches it right after.
        view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_layout, null);
        progress = view.findViewById(R.id.dialogProgress);
        progress.setVisibility(View.VISIBLE);
        progress.requestLayout();
        message = view.findViewById(R.id.message);
        title = view.findViewById(R.id.title);
        posButton = view.findViewById(R.id.positiveButton);
        neutButton = view.findViewById(R.id.neutralButton);
        negButton = view.findViewById(R.id.negativeButton);

        buttonLayout = view.findViewById(R.id.buttonLayout);

        setContentView(view);

        // Replays the spinner choice, overriding the VISIBLE set just above when
        // showProgressSpinner(false) was called earlier.
        showProgressSpinner(showProgress);

        if (mMsg != null) {
            setMessage(mMsg);
        }
        if (mTitle != null) {
            setTitle(mTitle);
        } else {
            // A dialog with no cached title shows no empty title row.
            title.setVisibility(View.GONE);
        }
        if (mPosButton != null) {
            posButton.setText(mPosButton);
            posButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing before the callback means the listener runs with the dialog
                    // already closing, and runs even if the listener is null.
                    dismiss();
                    if (posButtonListener != null) {
                        posButtonListener.onClick(BizProgressDialog.this, Dialog.BUTTON_POSITIVE);
                    }
                }
            });

        } else {
            posButton.setVisibility(View.GONE);
        }

        if (mNeutButton != null) {
            neutButton.setText(mNeutButton);
            neutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (neutButtonListener != null) {
                        neutButtonListener.onClick(BizProgressDialog.this, Dialog.BUTTON_NEUTRAL);
                    }
                }
            });
        } else {
            neutButton.setVisibility(View.GONE);
        }

        if (mNegButton != null) {
            negButton.setText(mNegButton);
            negButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (negButtonListener != null) {
                        negButtonListener.onClick(BizProgressDialog.this, Dialog.BUTTON_NEGATIVE);
                    }
                }
            });
        } else {
            negButton.setVisibility(View.GONE);
        }

        // When none of the three labels was set, the whole row is hidden so no blank strip remains
        // at the bottom.
        if(mPosButton == null && mNeutButton == null && mNegButton == null)
            buttonLayout.setVisibility(View.GONE);
    }
}
