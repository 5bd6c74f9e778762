/*
 * BaseAdapter that turns a list of SQliteGeter rows into list items. Each item shows the sample
 * value, incoming message, score, category label and criteria. Both debug-log fragments build a
 * new instance after every database read instead of updating an existing one.
 */
package com.telrara.intellisys.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telrara.intellisys.sqliteform.SQliteGeter;
import com.belvivan.R;

import java.util.ArrayList;

public class RowViewAdapterFrag  extends BaseAdapter {
	ArrayList<SQliteGeter> hashList;
	Context context;
	
	View v;
	
	public RowViewAdapterFrag(ArrayList<SQliteGeter> hashList, Context context) {
		super();
		
		this.hashList = hashList;
		this.context = context;
		
	}

	@Override
	public int getCount() {
		return hashList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the SQliteGeter entry, so callers must index hashList
		// to get the row.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
       
		// A recycled row view is reused and only refilled, so a layout is inflated just when the
		// list has none to give.
		if (view == null) 
		{
			   LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			   view = vi.inflate(R.layout._layout_board_item, null);
		}
       
        TextView TVKey = (TextView) view.findViewById(R.id.TV_KEY);
        TextView TVValue = (TextView) view.findViewById(R.id.TV_VALUE);
        TextView Tscore = (TextView) view.findViewById(R.id.TV_SCORE);
        TextView TReply = (TextView) view.findViewById(R.id.TV_REPLY);
        TextView TV_criteria = (TextView) view.findViewById(R.id.TV_criteria);
        
        
        String key=hashList.get(position).sample_value;
        int scores=hashList.get(position).Score;
        String Value=hashList.get(position).incommingMessage;
        String criteria=hashList.get(position).criteria;
        String reply=hashList.get(position).catg_lab;
        
        
        // The sample value and incoming message are trimmed before display. A null in either
        // throws NullPointerException.
        TVKey.setText(key.trim());
        TVValue.setText(Value.trim());
        Tscore.setText(String.valueOf(scores));
        // The reply column is filled from catg_lab, the category label, not from the stored
        // response message.
        TReply.setText(reply);
        TV_criteria.setText(criteria);
        
          
		return view;
	}

}
