package com.helper;

import android.support.annotation.NonNull;

/**
 * Receives the results of runtime permission requests made through PermissionHelperMethods.
 */
public interface OnRequestPermissionsResultCallback {

    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
