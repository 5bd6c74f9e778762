/*
 * Adapts the progress dialog for file imports: after the parent builds its view, it hides the
 * spinner and shows the import info area with a fixed wait message. It keeps the layout's
 * determinate progress bar so callers can set its maximum and advance it.
 */
package com.belvivan.belvivan.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvivan.R;

public class BizImportProgressDialog extends BizProgressDialog {
    private ProgressBar importProgress;

    public void setProgressBarMax(int max) {
        // Requires onCreate to have run; before that, importProgress is still null.
        importProgress.setMax(max);
    }

    public void setProgressBarProgress(int progress) {
        // Calls made before onCreate has found the bar are dropped.
        if (importProgress != null) {
            importProgress.setProgress(progress);
        }
    }

    public BizImportProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showProgressSpinner(false);
        // The bar is looked up in the parent's view, so the parent's onCreate must run first, as
        // the call above ensures.
        importProgress = (ProgressBar) this.getView().findViewById(R.id.importDialogProgress);
        this.getView().findViewById(R.id.importInfo).setVisibility(View.VISIBLE);
        ((TextView) this.getView().findViewById(R.id.importMessage)).
                setText("Please wait while the file is being imported into the database. " +
                        "This could take a few minutes...\n");
    }
}
