/*
 * Turns the progress dialog into one for a long contact-cleaning job: after the base layout is
 * built, the spinner is hidden and a determinate bar with an explanatory message is shown. Callers
 * set the bar's maximum and then push progress values once the dialog has been created.
 */
package com.belvivan.belvivan.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvivan.R;

public class BizScrubProgressDialog extends BizProgressDialog {

    private ProgressBar scrubProgress;

    /**
     * Calls scrubProgress without a null check, so this works only after onCreate has run, that
     * is, after show().
     */
    public void setProgressBarMax(int max) {
        this.scrubProgress.setMax(max);
    }

    public void setProgressBarProgress(int progress) {
        // Progress updates sent before onCreate are ignored rather than stored.
        if(this.scrubProgress != null) {
            this.scrubProgress.setProgress(progress);
        }
    }

    public BizScrubProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the spinner after super.onCreate has already applied the cached spinner state.
        showProgressSpinner(false);
        this.scrubProgress = getView().findViewById(R.id.scrubDialogProgress);
        View scrubInfo = getView().findViewById(R.id.scrubInfo);
        scrubInfo.setVisibility(View.VISIBLE);
        TextView scrubMessage = getView().findViewById(R.id.scrubMessage);
        scrubMessage.setText("Please wait while we clean the contacts. This could take a few minutes...\n");
    }
}
