package com.belvivan.framework;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Drives a Spinner of the form's layout as a list of strings.
 * <p>
 * While the DropDown is being set up by code ("manual", from construction until UnsetManual or
 * onInitialize), no selection reaches the listener. After that, user selections and selections
 * made through setSelection are passed on, while the spinner's reports of the position it holds
 * after set-up or after a list or layout change are not, until another position is selected.
 */
public class DropDown implements IActivityLifeCycleListener, AdapterView.OnItemSelectedListener {

	public interface DropDownItemSelectedListener {
		public void itemSelected(Object item, int index);
	}

	private final Context context;
	private final Spinner spinner;
	private ArrayList<String> elements = new ArrayList<String>();
	private int itemLayout = android.R.layout.simple_spinner_item;
	private int textViewId = android.R.id.text1;
	private int dropDownLayout = android.R.layout.simple_spinner_dropdown_item;
	private DropDownItemSelectedListener listener;
	private boolean manual = true;
	/** A position reported by the spinner that is not passed on, or INVALID_POSITION. */
	private int ignoredPosition = AdapterView.INVALID_POSITION;

	public DropDown(Context context, int spinnerId) {
		this.context = context;
		spinner = (Spinner) ((Activity) context).findViewById(spinnerId);
		spinner.setOnItemSelectedListener(this);
		setAdapter();
		if (context instanceof BTForm) {
			((BTForm) context).registerLifeCycleListener(this);
		}
	}

	public void setDropDownListener(DropDownItemSelectedListener listener) {
		this.listener = listener;
	}

	public void Elements(ArrayList<String> elements) {
		this.elements = new ArrayList<String>(elements);
		setAdapter();
	}

	public void Elements(String[] elements) {
		Elements(new ArrayList<String>(Arrays.asList(elements)));
	}

	/**
	 * The layout of the closed spinner, the id of the TextView inside it, and the layout of the
	 * open list's rows.
	 */
	public void SelectorLayout(int itemLayout, int textViewId, int dropDownLayout) {
		this.itemLayout = itemLayout;
		this.textViewId = textViewId;
		this.dropDownLayout = dropDownLayout;
		setAdapter();
	}

	/**
	 * Selects the element equal to text; text not in the list leaves the selection as it is.
	 */
	public void setSelection(String text) {
		int index = elements.indexOf(text);
		if (index != -1) {
			ignoredPosition = AdapterView.INVALID_POSITION;
			spinner.setSelection(index);
		}
	}

	/**
	 * The selected element, or "" when nothing is selected.
	 */
	public String getCurrentSelection() {
		Object item = spinner.getSelectedItem();
		return item == null ? "" : item.toString();
	}

	public View getView() {
		return spinner;
	}

	/**
	 * Opens the list as a tap would.
	 */
	public void PerformClick() {
		spinner.performClick();
	}

	/**
	 * Ends the set-up by code: from now on selections reach the listener, except reports of the
	 * position selected during set-up.
	 */
	public void UnsetManual() {
		manual = false;
		ignoredPosition = spinner.getSelectedItemPosition();
	}

	/**
	 * Called by the form once laid out, or by hand for a DropDown made later. It ends the set-up.
	 */
	@Override
	public void onInitialize() {
		UnsetManual();
	}

	/**
	 * A new adapter keeps the selected text when it is still in the list, else the first element
	 * is selected. After set-up, the spinner's reports of that position are ignored.
	 */
	private void setAdapter() {
		int position = elements.indexOf(getCurrentSelection());
		if (position == -1 && !elements.isEmpty()) {
			position = 0;
		}
		if (!manual) {
			ignoredPosition = position;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, itemLayout, textViewId, elements);
		adapter.setDropDownViewResource(dropDownLayout);
		spinner.setAdapter(adapter);
		if (position != -1) {
			spinner.setSelection(position);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (manual || position == ignoredPosition) {
			return;
		}
		ignoredPosition = AdapterView.INVALID_POSITION;
		if (listener != null) {
			listener.itemSelected(elements.get(position), position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// do nothing
	}
}
