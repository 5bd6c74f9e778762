package com.belvivan.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A BTSpinner is a spinner with a fall back event if the components default
 * value does not do so in the correct manner. The default value does not
 * correctly handle the a change when a selection is chosen where the position
 * does not change.
 * 
 * 
 */
public class BTSpinner extends Spinner {

	/**
	 * A basic requirement for a spinner.
	 * 
	 * @param context
	 *            A context required by the spinner.
	 */
	public BTSpinner(Context context) {
		super(context);
	}

	/**
	 * Selects the position and fires the item selected listener again when the
	 * position did not change.
	 * 
	 * @param position
	 *            The position to select.
	 */
	@Override
	public void setSelection(int position) {
		// Compared before super, which makes the two equal for any valid index.
		boolean unchanged = position == getSelectedItemPosition();
		super.setSelection(position);

		if (unchanged && this.getOnItemSelectedListener()!=null) {
			this.getOnItemSelectedListener().onItemSelected(this, getSelectedView(),position, getSelectedItemId());
		}
	}

	/**
	 * The attribute set version of the spinner creates a spinner with these
	 * attribute and context.
	 * 
	 * @param context
	 *            A required context for android views.
	 * @param attrs
	 *            The attributes to apply to the spinner.
	 */
	public BTSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The defStyle required for a spinner.
	 * 
	 * @param context
	 *            The required context.
	 * @param attrs
	 *            The required attributes for the view.
	 * @param defStyle
	 *            The required style for the view.
	 */
	@SuppressLint("NewApi")
	public BTSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
