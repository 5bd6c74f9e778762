package com.belvivan.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

/**
 * Lets the user pick one string from a list shown in a dialog. The dialog opens through Open(),
 * or by tapping the view given to the constructor.
 */
public class ListPicker {

	public interface PickingListener {
		public void beforeItemPicking();

		public void itemPicked();
	}

	private final Context context;
	private ArrayList<String> elements = new ArrayList<String>();
	private String selection = "";
	private int selectionIndex;
	private PickingListener listener;

	public ListPicker(Context context) {
		this.context = context;
	}

	public ListPicker(Context context, int viewId) {
		this(context);
		((Activity) context).findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Open();
			}
		});
	}

	public void setPickingListener(PickingListener listener) {
		this.listener = listener;
	}

	public void Elements(ArrayList<String> elements) {
		this.elements = new ArrayList<String>(elements);
	}

	/**
	 * The picked element, or "" before any pick.
	 */
	public String Selection() {
		return selection;
	}

	/**
	 * The position of the picked element counted from 1, or 0 before any pick.
	 */
	public int SelectionIndex() {
		return selectionIndex;
	}

	public void Open() {
		if (listener != null) {
			listener.beforeItemPicking();
		}
		new AlertDialog.Builder(context)
				.setItems(elements.toArray(new String[elements.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selection = elements.get(which);
						selectionIndex = which + 1;
						if (listener != null) {
							listener.itemPicked();
						}
					}
				})
				.show();
	}
}
