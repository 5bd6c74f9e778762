/*
 * Fragment that lists the "Custom" debug log rows read through SQLiteHandler and shows one row's
 * details in a dialog when tapped. Unlike the "Advanced" screen, onCreateView starts no refresh
 * task. The list is read once during creation and again only when the refresh button is pressed.
 * industryList, the adapter and the click handler share the same row list, which each refresh
 * replaces.
 */
package com.telrara.intellisys.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrara.intellisys.sqliteform.SQLiteHandler;
import com.telrara.intellisys.sqliteform.SQliteGeter;
import com.belvivan.R;

import java.util.ArrayList;

public class CustomIDLFragment extends Fragment{
	
	ListView lv;
	Button btnMenu;
	SQLiteHandler sqlObject;
	/**
	 * The item-click handler reads rows from here by position, so it must match what the adapter
	 * shows.
	 */
	ArrayList<SQliteGeter> industryList;
	Context context;
	Button btnRefresh;
	View view;
	ProgressBar progress_refresh;
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	view = inflater.inflate(R.layout._dashboard_stats, null);
    	context = view.getContext();
    	setHasOptionsMenu(true);
    	
    	lv=(ListView)view.findViewById(R.id.listView1);
    	btnRefresh=(Button)view.findViewById(R.id.BTN_CT_REFRESH);
    	progress_refresh=(ProgressBar)view.findViewById(R.id.PB_CT_REFRESH);
    	progress_refresh.setVisibility(View.GONE);
    
    	 
    	// Each press starts a new RefreshListView. Overlapping presses each post their own read,
    	// and the last one to run decides the list.
    	btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				new RefreshListView().execute();

			}
		});
    	 
    	SQLiteHandler.setContext(context);
		sqlObject = SQLiteHandler.getSqliteeObj();
		industryList=sqlObject.retrieveData("Custom");
			
		// An empty result leaves the list with no adapter and shows no_stats_textview as its empty
		// view.
		if (industryList.size()>0) {
			lv.setAdapter(new RowViewAdapterFrag(industryList, getActivity()));
		}
		
		else
		{  
			TextView tv = (TextView)view.findViewById(R.id.no_stats_textview);
		    tv.setText("No Intelligence Debug Logs");
		    lv.setEmptyView(tv);
			
		}

    	 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

  			@Override
  			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
  			
  			// Theme_Translucent_NoTitleBar_Fullscreen gives a frameless dialog, and the window is
  			// then sized to its content and centred.
  			final Dialog dialog = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
  			dialog.setContentView(R.layout._dialog_layout_board);
  			
  		 Window window = dialog.getWindow();
		    window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    window.setGravity(Gravity.CENTER);
			
			TextView title = (TextView) dialog.findViewById(R.id.title);
  			TextView score = (TextView) dialog.findViewById(R.id.TV_SCORE);
  			TextView UserID = (TextView) dialog.findViewById(R.id.UserID);
  			TextView STAGE = (TextView) dialog.findViewById(R.id.STAGE);
  			TextView catg = (TextView) dialog.findViewById(R.id.CATG_LB);
  			TextView sample = (TextView) dialog.findViewById(R.id.SAMPLE);
  			TextView msg_reply = (TextView) dialog.findViewById(R.id.TV_Reply);
  			TextView msg_typed = (TextView) dialog.findViewById(R.id.TV_INCOMEMESSAGE);
  			Button dialogButton = (Button) dialog.findViewById(R.id.buttonOk);
  			  			
  			String sample_value = industryList.get(position).sample_value;
  			String responseMsg = industryList.get(position).responseMsg;
  			String stage = industryList.get(position).Stage;
  			int scores = industryList.get(position).Score;
  			String catg_lab = industryList.get(position).catg_lab;
  			String comming_msg = industryList.get(position).incommingMessage;
  			String user_id = industryList.get(position).userID;
  			
  			// String concatenation shows null values as the text "null".
  			title.setText(""+catg_lab);
  			catg.setText(""+catg_lab);
  			sample.setText(""+sample_value);
  			score.setText(""+scores);
  			// The stage "Standard" is shown as "Standard Hashmap" and "Custom" as "Custom Local
  			// Hashmap"; any other stage appears unchanged. stage.equals throws
  			// NullPointerException when the stored stage is null.
  			if(stage.equals("Standard"))
  			STAGE.setText("Standard Hashmap");
  			else if(stage.equals("Custom"))
  			STAGE.setText("Custom Local Hashmap");
  			else
  			STAGE.setText(""+stage);
  			UserID.setText(""+user_id);
  			msg_typed.setText(comming_msg);
  			msg_reply.setText(responseMsg);
  			
  			//if button is clicked, close the custom dialog
  			dialogButton.setOnClickListener(new View.OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					dialog.dismiss();
  				}
  			});

  			dialog.show();
  			}
  			});
    	 
    	
    	return view;
    }
	
	
	/**
	 * onPreExecute shows the progress bar. The read, the adapter swap and hiding the bar all run
	 * on the UI thread via runOnUiThread. Nothing is posted once the fragment is detached.
	 */
	private class RefreshListView extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			
			progress_refresh.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... params) {
		
			// A detached fragment returns null here, and no UI work is posted.
			final Activity activity = getActivity();
			if (activity == null) {
				return null;
			}
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					// The outer runnable is already on the UI thread, so this nested call runs
					// immediately.
					activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
							
					industryList=sqlObject.retrieveData("Custom");
					
					if (industryList.size()>0) {
						
						lv.setAdapter(new RowViewAdapterFrag(industryList, activity));
						
					} else {
						// Dropping the adapter clears stale rows so the empty view is displayed.
						lv.setAdapter(null);

						TextView tv = (TextView)view.findViewById(R.id.no_stats_textview);
					    tv.setText("No Intelligence Debug Logs");
					    lv.setEmptyView(tv);
						
					   
					}
						// The progress bar is hidden after the list is rebound, inside the same
						// UI-thread runnable.
						progress_refresh.setVisibility(View.GONE);
							
							
						}
					});
				
				}
			});
			return null;
		}

	}


}
