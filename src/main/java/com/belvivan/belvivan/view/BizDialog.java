/*
 * Provides a themed dialog whose entire body comes from an inflated layout, configured through a
 * chained Builder. The builder only records settings. create() inflates the layout, shows or hides
 * the title, message, progress bars and up to three buttons, appends an optional choice list and
 * custom view to the content area, and returns the dialog. Each button runs its listener and then
 * dismisses the dialog. After creation, the dialog's own setters update the title and message
 * views in place and can toggle the positive button kept from create().
 */
package com.belvivan.belvivan.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvivan.R;

public class BizDialog extends Dialog {
    /**
     * Holds this dialog's positive button, or null if it has none.
     */
    private Button posButton;

    public BizDialog(Context context, int theme) {
        super(context, theme);
    }

    public BizDialog(Context context) {
        super(context);
    }

    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder {
        /**
         * Default true; applied once to the positive button's enabled state in create().
         */
        private boolean posEnabled = true;
        private boolean progress;
        /**
         * Defaults to false, so dialogs from this builder ignore the back key unless
         * setCancelable(true) is called.
         */
        private boolean cancelable;
        private boolean smallButtonText;
        private boolean titleProgress = false;
        /**
         * A replacement layout must use the same view ids; views it lacks are tolerated only where
         * create() catches the resulting NullPointerException.
         */
        private int     layoutId = R.layout.dialog_layout;
        /**
         * Message text size in sp, applied to both plain and styled messages.
         */
        private int     msgSize = 16;
        private Context context;
        private String title;
        /**
         * When both this and the Spanned message are set, this String wins in create().
         */
        private String message;
        private String[] choices;
        private String positiveButtonText;
        private String negativeButtonText;
        private String negativeButtonTextColor;
        private String neutralButtonText;
        /**
         * Initial checked states for the multiple-choice list, matched to choices by index.
         */
        private boolean[] mSelected;
        private View contentView;
        private DialogInterface.OnClickListener singleListener;
        private DialogInterface.OnMultiChoiceClickListener multiListener;
        private Spanned span;
        private boolean template;
        private boolean multiChoice;
        /**
         * Index of the initially checked single choice; left unchecked unless it lies within the
         * choices array.
         */
        private int selected;

        private OnClickListener positiveButtonClickListener,
                                negativeButtonClickListener,
                                neutralButtonClickListener;

        /**
         * The context is used to resolve resource text, to inflate the layout and to build the
         * list adapters.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the dialog body message
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Takes a string Color.parseColor accepts, such as "#FF0000"; an unparseable string makes
         * create() throw IllegalArgumentException.
         */
        public Builder setNegativeButtonTextColor(String message) {
            this.negativeButtonTextColor = message;
            return this;
        }

        public Builder setMessageFontSize(int size) {
            this.msgSize = size;
            return this;
        }

        public Builder setPosEnabled(boolean enable) {
            this.posEnabled = enable;
            return this;
        }

        /**
         * Set if a progress bar should appear in title bar
         */
        public Builder setTitleProgress(boolean progress) {
            this.titleProgress = progress;
            return this;
        }

        /**
         * Set the dialog layout id
         */
        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        /**
         * Set the dialog body message
         */
        public Builder setMessage(Spanned span) {
            this.span = span;
            return this;
        }

        /**
         * Set the dialog as cancelable
         */
        public Builder setCancelable(boolean canCancel) {
            this.cancelable = canCancel;
            return this;
        }

        /**
         * Set if progress bar should appear in body
         */
        public Builder setProgress(boolean progress) {
            this.progress = progress;
            return this;
        }

        /**
         * Set the dialog body message
         */
        public Builder setMessage(int message) {
            // Resource-based setters resolve their text immediately, at call time, not when the
            // dialog is created.
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * Set the dialog title
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        /**
         * Set the dialog title
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Make the button text small.
         * Default is regular size text.
         */
        public Builder setSmallText(boolean small) {
            this.smallButtonText = small;
            return this;
        }

        /**
         * Set the View to be injected into the dialog.
         */
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Set the positive button resource and its listener
         */
        public Builder setPositiveButton(
                int positiveButtonText,
                OnClickListener listener) {
            this.positiveButtonText = (String) context
                    .getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the positive button text and its listener
         */
        public Builder setPositiveButton(String positiveButtonText,
                                         OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the neutral button text and its listener
         */
        public Builder setNeutralButton(String neutralButtonText,
                                        OnClickListener listener) {
            this.neutralButtonText = neutralButtonText;
            this.neutralButtonClickListener = listener;
            return this;
        }

        /**
         * Set the neutral button resource and its listener
         */
        public Builder setNeutralButton(int neutralButtonText,
                                        OnClickListener listener) {
            this.neutralButtonText = (String) context
                    .getText(neutralButtonText);
            this.neutralButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button resource and its listener
         */
        public Builder setNegativeButton(int negativeButtonText,
                                         OnClickListener listener) {
            this.negativeButtonText = (String) context
                    .getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button text and its listener
         */
        public Builder setNegativeButton(String negativeButtonText,
                                         OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Set the choice items and its listener
         */
        public Builder setSingleChoiceItems(String[] choices, int selected,
                                            DialogInterface.OnClickListener listener) {
            // Does not reset multiChoice, so calling this after setMultipleChoiceItems on the same
            // builder still yields a multiple-choice list.
            this.singleListener = listener;
            this.choices = choices;
            this.selected = selected;
            return this;
        }

        /**
         * Set multiple choice items and its listener
         */
        public Builder setMultipleChoiceItems(String[] choices,
                                              boolean[] arr, DialogInterface.OnMultiChoiceClickListener listener) {
            this.multiListener = listener;
            this.multiChoice = true;
            this.choices = choices;
            this.mSelected = arr;
            return this;
        }

        /**
         * Make the list choice template format
         */
        public void setTemplate(boolean template) {
            // Returns void, so unlike the other setters it cannot be chained; only the
            // single-choice branch reads it.
            this.template = template;
        }

        /**
         * Create the custom dialog
         */
        public BizDialog create() {
            int i;
            // The builder always uses the themed constructor with R.style.Dialog.
            final BizDialog dialog = new BizDialog(context, R.style.Dialog);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialog.setCancelable(cancelable);

            // inflate the dialog layout
            View layout = inflater.inflate(this.layoutId, null);
            // May be null when the chosen layout has no body progress bar; the null check below
            // covers that case.
            ProgressBar dialogProgress = (ProgressBar) layout.findViewById(R.id.dialogProgress);

            // When the title spinner is on, the body progress bar keeps whatever visibility the
            // layout declares, regardless of setProgress.
            if (titleProgress) {
                ((ProgressBar) layout.findViewById(R.id.titleProgress)).setVisibility(View.VISIBLE);
            } else {
                if (dialogProgress != null) {
                    if (!progress) {
                        dialogProgress.setVisibility(View.GONE);
                    } else {
                        dialogProgress.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The layout was inflated with no parent, so it is attached here with full width and
            // wrapped height.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // set the title
            if (title != null) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            } else {
                // Without a title the title view is hidden; if the layout lacks it, findViewById
                // returns null and the NullPointerException is swallowed.
                try {
                    ((TextView) layout.findViewById(R.id.title))
                            .setVisibility(View.GONE);
                } catch (NullPointerException e) { }
            }

            // set the confirm button
            if (positiveButtonText != null) {
                // Kept in the dialog's field so enablePositiveButton can toggle it later.
                dialog.posButton = (Button) layout
                        .findViewById(R.id.positiveButton);
                // Set once from the builder; enablePositiveButton on the dialog changes it
                // afterwards.
                dialog.posButton.setEnabled(posEnabled);
                ((Button) layout
                        .findViewById(R.id.positiveButton))
                        .setText(positiveButtonText);
                // Small text means 14 sp, applied to every button that is shown.
                if (smallButtonText) {
                    ((Button) layout
                            .findViewById(R.id.positiveButton))
                            .setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
                ((Button) layout
                        .findViewById(R.id.positiveButton))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener receives the BizDialog as its DialogInterface and
                                // runs before the dismissal, so it cannot keep the dialog open;
                                // showing it again needs a new dialog.
                                if (positiveButtonClickListener != null) {
                                    positiveButtonClickListener
                                            .onClick(dialog,
                                                    DialogInterface.BUTTON_POSITIVE);
                                }
                                dialog.dismiss();
                            }
                        });
            } else {
                try {
                    // if no confirm button just set the visibility to GONE
                    layout.findViewById(R.id.positiveButton)
                            .setVisibility(View.GONE);
                } catch (NullPointerException e) { }
            }

            // set the cancel button
            if (negativeButtonText != null) {
                ((Button) layout
                        .findViewById(R.id.negativeButton))
                        .setText(negativeButtonText);
                // Applied only when a color string was given; otherwise the layout's color stays.
                if (negativeButtonTextColor != null) {
                    ((Button) layout
                            .findViewById(R.id.negativeButton))
                            .setTextColor(Color.parseColor(negativeButtonTextColor));
                }
                if (smallButtonText) {
                    ((Button) layout
                            .findViewById(R.id.negativeButton))
                            .setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
                ((Button) layout
                        .findViewById(R.id.negativeButton))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (negativeButtonClickListener != null) {
                                    negativeButtonClickListener
                                            .onClick(dialog,
                                                    DialogInterface.BUTTON_NEGATIVE);
                                }
                                // Dismissal follows the listener exactly as for the positive
                                // button, and also runs when no listener was given.
                                dialog.dismiss();
                            }
                        });
            } else {
                try {
                    layout.findViewById(R.id.negativeButton)
                            .setVisibility(View.GONE);
                } catch (NullPointerException e) { }
            }

            // The neutral button follows the same pattern: text, optional 14 sp size, listener,
            // then dismissal.
            if (neutralButtonText != null) {
                ((Button) layout
                        .findViewById(R.id.neutralButton))
                        .setText(neutralButtonText);
                if (smallButtonText) {
                    ((Button) layout
                            .findViewById(R.id.neutralButton))
                            .setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
                ((Button) layout
                        .findViewById(R.id.neutralButton))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (neutralButtonClickListener != null) {
                                    neutralButtonClickListener
                                            .onClick(dialog,
                                                    DialogInterface.BUTTON_NEUTRAL);
                                }
                                dialog.dismiss();
                            }
                        });
            } else {
                try {
                    layout.findViewById(R.id.neutralButton)
                            .setVisibility(View.GONE);
                } catch (NullPointerException e) { }
            }

            // Since no buttons are present, remove the button layout view
            if (positiveButtonText == null &&
                    neutralButtonText == null &&
                    negativeButtonText == null) {
                // Hiding the whole bar removes the space the three hidden buttons would otherwise
                // leave.
                try {
                    layout.findViewById(R.id.buttonLayout)
                            .setVisibility(View.GONE);
                } catch (NullPointerException e) { }
            }

            // The String message takes precedence over the Spanned one; both get the configured sp
            // size.
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
                ((TextView) layout.findViewById(R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_SP, msgSize);
            } else if (span != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(span);
                ((TextView) layout.findViewById(R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_SP, msgSize);
            } else {
                // Neither message kind was set, so the message view is hidden, with a missing view
                // tolerated as above.
                try {
                    ((TextView) layout.findViewById(R.id.message))
                            .setVisibility(View.GONE);
                } catch (NullPointerException e) {
                }
            }

            // A list is built only when choices were given through one of the two choice setters.
            if (choices != null) {
                // Created in code and appended to the content area, so it appears above any custom
                // content view added afterwards.
                final ListView lView = new ListView(context);

                if (multiChoice) {
                    lView.setAdapter(new ArrayAdapter<String>(
                            context, R.layout.multiple_choice_item, choices));

                    lView.setChoiceMode(
                            ListView.CHOICE_MODE_MULTIPLE);
                    if (mSelected != null) {
                        // Loops over mSelected, not choices, so its length must not exceed the
                        // number of choices.
                        for (i = 0; i < mSelected.length; i++) {
                            lView.setItemChecked(i, mSelected[i]);
                        }
                    }
                    if (multiListener != null) {
                        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                // isItemChecked already reflects the toggle the list applied for
                                // this click, so the listener gets the new checked state.
                                multiListener.onClick(dialog, position,
                                        lView.isItemChecked(position));
                            }
                        });
                    }
                } else {
                    // Template rows and plain single-choice rows differ only in their row layout;
                    // both use single-choice mode.
                    if (template) {
                        lView.setAdapter(new ArrayAdapter<String>(
                                context, R.layout.template_text_item, choices));
                    } else {
                        lView.setAdapter(new ArrayAdapter<String>(
                                context, R.layout.single_choice_item, choices));
                    }

                    lView.setChoiceMode(
                            ListView.CHOICE_MODE_SINGLE);

                    // setSelection positions the list at the item; setItemChecked marks it checked.
                    if (selected > -1 && selected < choices.length) {
                        // Example: selected 2 with three choices scrolls to and checks the third
                        // row, while -1 or 3 leaves every row unchecked.
                        lView.setSelection(selected);
                        lView.setItemChecked(selected, true);
                    }

                    lView.setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    // Picking a single choice does not dismiss the dialog; the
                                    // listener must do that if needed.
                                    if (singleListener != null) {
                                        singleListener.onClick(dialog, position);
                                    }
                                }
                            });
                }

                // set an empty weight so list resizes appropriately
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = 8;
                ((LinearLayout) layout.findViewById(R.id.content)).addView(lView,
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            }

            // set the content View
            if (contentView != null) {
                ((LinearLayout) layout.findViewById(R.id.content)).addView(
                        contentView, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            dialog.setContentView(layout);

            return dialog;
        }

        /**
         * Create and show the custom dialog.
         */
        public BizDialog show() {
            // Each call builds a new dialog, so two calls on one builder give two dialogs that
            // share the same listeners and content view.
            final BizDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * Works only after create() has installed the layout, because the message view is looked up in
     * the dialog's content.
     */
    public void setMessage(String message) {
        ((TextView) findViewById(R.id.message)).setText(message);
    }

    public String getMessage() {
        // Returns the text currently shown, including any change made through setMessage after
        // creation.
        return ((TextView) findViewById(R.id.message)).getText().toString();
    }

    /**
     * Overloads Dialog.setTitle(CharSequence) for String arguments, writing to the layout's own
     * title view instead of the window title.
     */
    public void setTitle(String title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    /**
     * Acts on this dialog's positive button; does nothing if the dialog has none.
     */
    public BizDialog enablePositiveButton(boolean enable) {
        if (posButton != null) {
            posButton.setEnabled(enable);
        }
        return this;
    }
}
