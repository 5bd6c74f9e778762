/*
 * A preference whose custom view holds a seek bar for an accuracy value and an Apply button. The
 * field acc is shared: onSetInitialValue loads it, the seek bar listener updates it, and Apply
 * saves it as a string and broadcasts it in an intent under the "accuracy" extra. Seek bar steps
 * map to multiples of 8, with 1 as the minimum.
 */
package com.belvivan.belvivan.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.belvivan.R;
import com.belvivan.framework.Convert;

public class GlobalAccuracyPreference extends Preference {
	// *** DATA MEMBERS ***
	private SeekBar accuracy;
	private Button apply;
	/**
	 * The value is 64 until onSetInitialValue loads a saved or default value.
	 */
	private int acc = 64; // Value of the currently set accuracy
	
	public GlobalAccuracyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/** When the view is created */
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.global_accuracy, null);
		this.accuracy = (SeekBar) view.findViewById(R.id.accuracy);
		// Turns the value into a seek position: 64 gives 8 and 24 gives 3, while 1 maps to 0.
		int p = (this.acc == 1) ? 0 : acc / 8;
		this.accuracy.setProgress(p);
		this.accuracy.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Position 0 gives 1 instead of 0, and position 3 gives 24.
					acc = Math.max(1, progress * 8);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		
		this.apply = (Button) view.findViewById(R.id.apply);
		this.apply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					intent = new Intent("com.melvevo.global.accuracy");
					intent.putExtra("accuracy", String.valueOf(acc));
					// Saving here means the stored value changes only when Apply is pressed, not
					// while dragging.
					persistString(String.valueOf(acc));
					getContext().sendBroadcast(intent);
					
					BizNote.ShowAlert(getContext(), "New accuracy settings applied.");
				}
			});
		return view;
	}
	
	@Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a string to match how the value is saved.
        return a.getString(index);
    }
	
	@Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
		// Restoring reads the saved string and falls back to the XML default, or to "64" when
		// there is none.
		if (restoreValue) {
            if (defaultValue == null)
            	this.acc = Convert.toInt(getPersistedString("64"));
            else
            	this.acc = Convert.toInt(getPersistedString(defaultValue.toString()));
        } else {
            if (defaultValue != null)
            	this.acc = Convert.toInt(defaultValue.toString());
            else
            	this.acc = 64;
        }
		
		int p = (this.acc == 1) ? 0 : acc / 8;
		// The seek bar exists only after onCreateView, so an earlier call only sets acc.
		if (this.accuracy != null)
			this.accuracy.setProgress(p);
    }
}
