package com.belvivan.framework;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Receives the life cycle of a BTForm or BTFragment it is registered with. Every call does
 * nothing unless overridden, so a listener implements only the calls it needs.
 */
public interface IActivityLifeCycleListener {

	/** Called once the form's layout has been measured. */
	public default void onInitialize() {}

	public default void onCreate(Bundle savedInstanceState) {}

	public default void onStart() {}

	public default void onResume() {}

	public default void onPause() {}

	public default void onStop() {}

	public default void onDestroy() {}

	public default void onConfigurationChanged(Configuration newConfig) {}

	public default void onActivityResult(int requestCode, int resultCode, Intent data) {}

	public default void onNewIntent(Intent intent) {}
}
