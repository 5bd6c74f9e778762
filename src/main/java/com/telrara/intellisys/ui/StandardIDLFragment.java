/*
 * Shows the rows that SQLiteHandler returns for the "Standard" query in a list, and opens a
 * full-screen translucent dialog with one row's fields when a row is tapped. The list is loaded in
 * onCreateView and again by RefreshListView, which the refresh button starts. Each load replaces
 * industryList and sets a new RowViewAdapterFrag built from that same list. The click listener
 * reads industryList by position, so list and adapter must be swapped together for a tap to match
 * its row. The progress bar shows only while a refresh is pending.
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

public class StandardIDLFragment extends Fragment {
    ListView lv;
    View view;
    /**
     * Rows behind the current adapter, replaced by every reload and read by the item click
     * listener by position.
     */
    ArrayList<SQliteGeter> industryList;
    Context context;
    SQLiteHandler sqlObject;

    Button btnRefresh;
    Button btnMenu;

    /**
     * Made visible by onPreExecute and hidden by the reload runnable; set to GONE at creation so
     * it appears only during a refresh.
     */
    ProgressBar progress_refresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout._dashboard_stats, null);

        context = view.getContext();
        setHasOptionsMenu(true);
        lv = (ListView) view.findViewById(R.id.listView1);

        btnRefresh = (Button) view.findViewById(R.id.BTN_CT_REFRESH);
        progress_refresh = (ProgressBar) view.findViewById(R.id.PB_CT_REFRESH);
        progress_refresh.setVisibility(View.GONE);
        // Starts a reload at once; its runnable is posted to the UI thread, which is busy in this
        // method, so it runs only after onCreateView returns.
        new RefreshListView().execute();
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RefreshListView().execute();
            }
        });

        // Gives SQLiteHandler the context before the retrieveData query below.
        SQLiteHandler.setContext(context);
        sqlObject = SQLiteHandler.getSqliteeObj();

        industryList = SQLiteHandler.retrieveData("Standard");
        // On an empty result no adapter is set and the placeholder TextView becomes the list's
        // empty view, with a different text than the refresh path uses.
        if (industryList.size() > 0) {


            RowViewAdapterFrag adapter = new RowViewAdapterFrag(
                    industryList, getActivity());
            lv.setAdapter(adapter);
        } else {
            TextView empty = (TextView) view.findViewById(R.id.no_stats_textview);
            empty.setText("Intelligence Debug Logs");
            lv.setEmptyView(empty);

        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Custom dialogs are
                // done by using a dialog
                // Look at the
                // _dialog_layout_board.xml for
                // some more insight
                final Dialog dialog = new Dialog(context,
                        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout._dialog_layout_board);

                Window dialogWindow = dialog.getWindow();
                dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                dialogWindow.setGravity(Gravity.CENTER);

                // Defaults only; every one is overwritten from the tapped row below.
                String sample_value = "";
                String stage = "";
                String incommingMessage = "";
                String responseMsg = "";
                String userID = "";
                int score = 0;
                String catg_lab = "";

                TextView TV_TITLE_DTL = (TextView) dialog
                        .findViewById(R.id.title);
                TextView TV_SCORE = (TextView) dialog
                        .findViewById(R.id.TV_SCORE);
                TextView TV_USER_ID = (TextView) dialog
                        .findViewById(R.id.UserID);
                TextView TV_STAGE = (TextView) dialog.findViewById(R.id.STAGE);
                TextView TV_CATG = (TextView) dialog
                        .findViewById(R.id.CATG_LB);
                TextView TV_SAMPLE = (TextView) dialog
                        .findViewById(R.id.SAMPLE);
                TextView TV_RPL_MSG = (TextView) dialog
                        .findViewById(R.id.TV_Reply);
                TextView TV_REASON = (TextView) dialog
                        .findViewById(R.id.TV_INCOMEMESSAGE);
                Button OK_BUTTON = (Button) dialog
                        .findViewById(R.id.buttonOk);

                // Retrieve the data from
                // the SQLite DB

                sample_value = industryList.get(position).sample_value;
                // position comes from the adapter built on this same industryList, so it indexes
                // the tapped row.
                responseMsg = industryList.get(position).responseMsg;

                stage = industryList.get(position).Stage;

                score = industryList.get(position).Score;

                catg_lab = industryList.get(position).catg_lab;

                incommingMessage = industryList.get(position).incommingMessage;

                userID = industryList.get(position).userID;

                // Setup this information
                // into the dialog

                TV_TITLE_DTL.setText("" + catg_lab);
                // Concatenating with "" turns the int score into text, and a null string field
                // into the word null; the two message fields below are passed as they are.
                TV_CATG.setText("" + catg_lab);
                TV_SAMPLE.setText("" + sample_value);
                TV_SCORE.setText("" + score);
                TV_STAGE.setText("" + stage);
                TV_USER_ID.setText("" + userID);
                TV_REASON.setText(incommingMessage);
                TV_RPL_MSG.setText(responseMsg);

                // When the OK Button is
                // Clicked, dismiss the
                // dialog window.
                OK_BUTTON.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });

                // Show our custom dialog
                dialog.show();

            }
        });

        return view;
    }

    /**
     * Reloads the list; the query and adapter swap touch views, so doInBackground only posts them
     * to the UI thread and returns null.
     */
    public class RefreshListView extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progress_refresh.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(final String... params) {

            final Activity activity = getActivity();
            // If the fragment is detached nothing is posted, and the progress bar stays as
            // onPreExecute left it.
            if (activity == null) {
                return null;
            }
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            industryList = SQLiteHandler.retrieveData("Standard");
                            if (industryList.size() > 0) {
                                RowViewAdapterFrag adapter = new RowViewAdapterFrag(
                                        industryList, activity);
                                lv.setAdapter(adapter);
                            } else {
                                TextView empty = (TextView) view.findViewById(R.id.no_stats_textview);
                                empty.setText("No Intelligence Debug Logs");
                                // Drops the previous adapter so old rows disappear and the empty
                                // view shows instead.
                                lv.setAdapter(null);
                                lv.setEmptyView(empty);

                            }
                            // Hidden here rather than in onPostExecute, so it stays up until the
                            // reload itself has run on the UI thread.
                            progress_refresh.setVisibility(View.GONE);
                        }
                    });
                }
            });

            return null;
        }

    }


}
