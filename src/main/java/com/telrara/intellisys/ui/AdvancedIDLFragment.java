/*
 * Fragment that lists the "Advanced" debug log rows read through SQLiteHandler. It offers a
 * refresh button and a tap-to-open detail dialog. onCreateView starts one refresh, then also reads
 * and binds the list itself. industryList is shared by the adapter, the item-click handler and
 * RefreshListView, which replaces it together with the adapter.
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

public class AdvancedIDLFragment extends Fragment{
	ListView lv;
	Button btnMenu;
	SQLiteHandler sqlObject;
	/**
	 * Must stay in step with the ListView's adapter, because item clicks index into it by
	 * position.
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
    
    	// The refresh task's database read runs in a runnable posted to the UI thread. That
    	// runnable cannot run until onCreateView returns, so sqlObject below is assigned by then.
    	new RefreshListView().execute();
    	 
    	btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				new RefreshListView().execute();

			}
		});
    	 
    	SQLiteHandler.setContext(context);
		sqlObject = SQLiteHandler.getSqliteeObj();
		industryList=sqlObject.retrieveData("Advanced");
			
		// With no rows, the no_stats_textview becomes the list's empty view and no adapter is set.
		if (industryList.size()>0) 
		{
			lv.setAdapter(new RowViewAdapterFrag(industryList, getActivity()));
		}
		
		else
		{  
			
			TextView tv = (TextView)view.findViewById(R.id.no_stats_textview);
		    tv.setText("No Intelligence Debug Logs");
		    lv.setEmptyView(tv);
		}

    	 // position is looked up in industryList at click time. A refresh swaps list and adapter
    	 // together, so the row tapped and the entry shown agree.
    	 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

  			@Override
  			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
  			
  			// The dialog uses a fullscreen translucent theme, but its window is then shrunk to
  			// wrap its content and centred.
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
  			TextView msg_typed = (TextView) dialog.findViewById(R.id.TV_INCOMEMESSAGE);
  			TextView msg_reply = (TextView) dialog.findViewById(R.id.TV_Reply);
  			
  			Button dialogButton = (Button) dialog.findViewById(R.id.buttonOk);
  			  			
  			String sample_value = industryList.get(position).sample_value;
  			String responseMsg = industryList.get(position).responseMsg;
  			String stage = industryList.get(position).Stage;
  			int scores = industryList.get(position).Score;
  			String catg_lab = industryList.get(position).catg_lab;
  			String comming_msg = industryList.get(position).incommingMessage;
  			String user_id = industryList.get(position).userID;
  			
  			// Prefixing with "" turns a null field into the visible text "null" instead of an
  			// empty view.
  			title.setText(""+catg_lab);
  			catg.setText(""+catg_lab);
  			sample.setText(""+sample_value);
  			score.setText(""+scores);
  			STAGE.setText(""+stage);
  			UserID.setText(""+user_id);
  			// The messages are set without the "" prefix, so a null here does not show as "null".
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
	 * onPreExecute shows the progress bar. doInBackground only posts work to the UI thread, where
	 * the read, the adapter swap and hiding the bar all happen. Nothing is posted once the
	 * fragment is detached.
	 */
	public class RefreshListView extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			
			progress_refresh.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... params) {
		
			// getActivity is read on the worker thread. A null means the fragment is detached, and
			// the task then ends without touching any view.
			final Activity activity = getActivity();
			if (activity == null) {
				return null;
			}
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					// This inner call already runs on the UI thread, so runOnUiThread executes it
					// at once rather than queuing it again.
					activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
					
						
						industryList=sqlObject.retrieveData("Advanced");
						
						if (industryList.size()>0) {
							
							
							lv.setAdapter(new RowViewAdapterFrag(industryList, activity));

						} else {
							// Clearing the adapter removes the old rows so the empty view can
							// appear when the log is now empty.
							lv.setAdapter(null);

							TextView tv = (TextView)view.findViewById(R.id.no_stats_textview);
						    tv.setText("No Intelligence Debug Logs");
						    lv.setEmptyView(tv);
							
						   
						}
							// Hidden here instead of in onPostExecute, because only this runnable
							// knows when the read and the rebinding have finished.
							progress_refresh.setVisibility(View.GONE);
							
						}
					});
				
				}
			});
			// The null result is unused, since onPostExecute is not overridden.
			return null;
		}

	}

}
