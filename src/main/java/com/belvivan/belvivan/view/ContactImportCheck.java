/*
 * A list row that shows a check box, whose label carries a name, beside a number text, with a thin
 * gray divider underneath. Both constructors set full-width vertical layout, create the two child
 * views and then build the same layout in createArea, so the final fields are always set before
 * any getter runs.
 */
package com.belvivan.belvivan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvivan.R;

public class ContactImportCheck extends LinearLayout
{
	/**
	 * The check box holds both the row's name, as its label, and its checked state.
	 */
	private final CheckBox check;
	private final TextView number;
	
	// *** CONSTRUCTOR ***
	public ContactImportCheck(Context context)
	{
		super(context);
		// These params are the row's own preferred size; a parent layout that adds this view with
		// other params replaces them.
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.setOrientation(LinearLayout.VERTICAL);

		this.check = new CheckBox(context);
		this.number = new TextView(context);
		
		this.createArea(context);
	}
	
	public ContactImportCheck(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.setOrientation(LinearLayout.VERTICAL);
		
		this.check = new CheckBox(context);
		this.number = new TextView(context);
		
		this.createArea(context);
	}
	
	// *** PRIVATE HELPERS ***
	private void createArea(Context context)
	{
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(row);
		
		// Weight 1 lets the check box take all width left after the number text, which keeps the
		// number against the right edge.
		LayoutParams clParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		clParam.weight = 1;
		this.check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		row.addView(this.check);
		
		LayoutParams tParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Weight 0 with WRAP_CONTENT keeps the number only as wide as its text; the 12-pixel right
		// margin spaces it from the edge.
		tParam.weight = 0;
		tParam.rightMargin = 12;
		this.number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		this.number.setLayoutParams(tParam);
		
		// Params are applied after addView, which still works because setLayoutParams requests a
		// new layout.
		this.check.setLayoutParams(clParam);
		row.addView(this.number);
		
		LinearLayout line = new LinearLayout(context);
		line.setBackgroundColor(context.getResources().getColor(R.color.Gray));
		// The divider height is 2 raw pixels, not density-scaled.
		line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 2));
		this.addView(line);
	}
	
	// *** PUBLIC METHODS ***
	public String getName()
	{
		return this.check.getText().toString();
	}
	
	/**
	 * Checked is overloaded: this form reads the state, and the boolean form sets it.
	 */
	public boolean Checked()
	{
		return this.check.isChecked();
	}
	
	public void Checked(boolean value)
	{
		this.check.setChecked(value);
		this.invalidate();
	}
	
	public void setName(String name)
	{
		this.check.setText(name);
	}
	
	public void setNumber(String number)
	{
		this.number.setText(number);
	}
	
	public String getNumber()
	{
		return this.number.getText().toString();
	}
}
