/*
 * Launches FilePickerActivity for a result, passing layout, display and mode options as Intent
 * extras, and keeps the returned path. When the host Activity is a BTForm it registers itself
 * there as a lifecycle listener; of those callbacks only onActivityResult and onDestroy do
 * anything. Open starts the activity, and onActivityResult later stores the path and calls the
 * FilePickedListener, which can then read SelectedFilePath.
 */
package com.belvivan.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Button;

public class FilePicker implements IActivityLifeCycleListener  {

	public interface BeforeFilePickedListener {
		void beforeFilePicking();
	}

	public interface FilePickedListener {
		void filePicked();
	}

	/**
	 * Extra keys are built from the activity's class name, so LAYOUT_ID is that name followed by
	 * .layoutid; IMPORT and RESTORE are plain strings that also serve as extra keys.
	 */
	public static final String FILE_PICKER_ACTIVITY_CLASS = FilePickerActivity.class.getName();
	public static final String LAYOUT_ID = FILE_PICKER_ACTIVITY_CLASS + ".layoutid";
	public static final String ROW_LAYOUT_ID = FILE_PICKER_ACTIVITY_CLASS + ".rowlayoutid";
	public static final String SHOW_HIDDEN = FILE_PICKER_ACTIVITY_CLASS + ".showhidden";
	public static final String FILE_PREFS = FILE_PICKER_ACTIVITY_CLASS + ".prefs";
	public static final String FILE_ADAPTER = FILE_PICKER_ACTIVITY_CLASS + ".adapter";
	public static final String FILE_RESULT = FILE_PICKER_ACTIVITY_CLASS + ".result";
	public static final String FILE_CACHE = FILE_PICKER_ACTIVITY_CLASS + ".cache";
	public static final String IMPORT = "Importing";
	public static final String RESTORE = "Restoring";
	/**
	 * onActivityResult reacts only to this code, so two pickers on one Activity need different
	 * codes set through setRequestCode.
	 */
	private int requestCode = 98;
	private final Activity context;
	private FilePickedListener listener;
	private Button button;
	private String filePath;
	private BeforeFilePickedListener bListener;
	private int layoutId;
	private int rowLayoutId;
	private boolean showHidden;
	private boolean invisibleCache;
	private boolean restoring;
	private boolean importing;

	public FilePicker(Activity context) {
		this.context = context;
		if (context instanceof BTForm) {
			((BTForm) context).registerLifeCycleListener(this);
		}
	}

	public FilePicker(Activity context, int buttonId) {
		this.context = context;
		button = (Button) context.findViewById(buttonId);
		if (context instanceof BTForm) {
			((BTForm) context).registerLifeCycleListener(this);
		}
	}

	public void setFilePickedListener(FilePickedListener listener) {
		this.listener = listener;
	}

	public void setBeforeFilePickingListener(BeforeFilePickedListener bListener) {
		this.bListener = bListener;
	}

	public void setRequestCode(int code) {
		this.requestCode = code;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public boolean isRestoring() {
		return restoring;
	}

	public void setRestoring(boolean restoring) {
		// Importing and restoring exclude each other: turning one on clears the other, while
		// turning one off leaves the other unchanged, so setImporting(true) followed by
		// setRestoring(true) leaves only restoring set.
		if (restoring) {
			this.importing = false;
		}
		this.restoring = restoring;
	}

	public boolean isImporting() {
		return importing;
	}

	public void setImporting(boolean importing) {
		if (importing) {
			this.restoring = false;
		}
		this.importing = importing;
	}

	public String SelectedFilePath() {
		return filePath;
	}

	public void Layout(int layoutId) {
		this.layoutId = layoutId;
	}

	public void InvisibleCache(boolean value) {
		invisibleCache = value;
	}

	public boolean InvisibleCache() {
		return invisibleCache;
	}
	
	public void rowLayout(int rowLayoutId) {
		this.rowLayoutId = rowLayoutId;
	}

	public void ShowHiddenFilesAndFolders(boolean value) {
		showHidden = value;
	}

	public void Open() {
		if (bListener != null) {
			bListener.beforeFilePicking();
		}
		context.startActivityForResult(getIntent(), requestCode);
	}

	protected Intent getIntent() {
		Intent intent = new Intent();
		intent.setClassName(context, FILE_PICKER_ACTIVITY_CLASS);
		// Only options that are set become extras: a layout id of 0 (the default) or below, or a
		// false flag, adds nothing.
		if (layoutId > 0) {
			intent.putExtra(LAYOUT_ID, layoutId);
		}
		if (rowLayoutId > 0) {
			intent.putExtra(ROW_LAYOUT_ID, rowLayoutId);
		}
		if (showHidden) {
			intent.putExtra(SHOW_HIDDEN, showHidden);
		}
		if (invisibleCache) {
			intent.putExtra(FILE_CACHE, true);
		}
		if (restoring) {
			intent.putExtra(RESTORE, true);
		}
		if (importing) {
			intent.putExtra(IMPORT, true);
		}
		return intent;
	}

	@Override
	public void onInitialize() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
		// Drops the view reference when the host is destroyed.
		button = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result or a different code leaves filePath and the listener untouched. data
		// is read without a null check, so an OK result must carry an Intent.
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {		
			if (data.hasExtra(FILE_RESULT)) {
				filePath = data.getStringExtra(FILE_RESULT);
			} else {
				// An OK result without a path gives an empty string, so SelectedFilePath returns
				// null only before the first OK result.
				filePath = "";
			}

			if (listener != null) {
				listener.filePicked();
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
	}
}
