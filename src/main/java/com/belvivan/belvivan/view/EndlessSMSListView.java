package com.belvivan.belvivan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;

import com.belvivan.belvivan.sms.SMSThread;

import java.util.ArrayList;

/** A listview that loads new pages of SMSThreads when needed. */
public class EndlessSMSListView extends BaseEndlessListView {
	
	// *** DATA MEMBERS ***
	private static final Object lock = new Object();
	
	// *** CONSTRUCTORS ***
	public EndlessSMSListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public EndlessSMSListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public EndlessSMSListView(Context context) {
		super(context);
	}
	
	// *** PUBLIC METHODS ***
	/** When touched */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean retVal = super.onTouchEvent(ev);
		return retVal;
	}
	
	/** Adds new data. Allows you to have the listview reload its data. */
	@Override
	public void addNewData(ArrayList<SMSThread> data) {
		// Without an adapter the new data is discarded, but the loading flag is still cleared.
		if (this.getAdapter() != null)
		{
			// The footer from getFooter() is removed before the new rows are appended.
			this.removeFooterView(this.getFooter());
			ArrayAdapter<SMSThread> adapter = this.getThreadAdapter();
			adapter.addAll(data);
			adapter.notifyDataSetChanged();
		}
		this.setLoading(false);
	}
	
	public ArrayAdapter<SMSThread> getThreadAdapter()
	{
		// Assumes the adapter is a HeaderViewListAdapter wrapping an ArrayAdapter<SMSThread>.
		// ListView adds that wrapper once header or footer views exist; otherwise this cast throws
		// ClassCastException.
		return (ArrayAdapter<SMSThread>) ((HeaderViewListAdapter) this.getAdapter()).getWrappedAdapter();
	}
}
