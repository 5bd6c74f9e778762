/*
 * Runs the auto-reply screen, where three tab buttons (standard, custom, advanced) each swap a new
 * reply fragment into one container and record which tab is current. Each resume binds to
 * CoreService. The bound callback first shows a one-time intro note or an "info needed" prompt,
 * then opens the first tab. The options menu acts on the current tab's replies: toggling them all
 * on or off, CSV import and export, stripping duplicate custom keywords, and opening a stats
 * screen. `state`, `curFrag`, `allActivated` and `hasCustom` decide which menu is inflated, so
 * every tab switch invalidates the menu.
 */
package com.belvivan.belvivan;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.belvivan.R;
import com.belvivan.belvivan.data.AutoReply;
import com.belvivan.belvivan.data.ReplyUtil;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.util.Prefs;
import com.belvivan.belvivan.util.SBTConstants;
import com.belvivan.belvivan.util.Util;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.framework.BTForm;
import com.belvivan.framework.FilePicker;

import java.util.ArrayList;

public class Responders extends BaseForm {

	/**
	 * Preference key that is set once the intro note has been shown, so the note appears only the
	 * first time.
	 */
	private static final String NOTES_READ = "InfoNotesRead";
	/**
	 * Preference key that is set when the user ticks "don't show" in the info-needed dialog; once
	 * set, that dialog is skipped.
	 */
	private static final String KEYWORD_WARNING = "TurnOffKeywordWarning";
    /**
     * Request code for the general account info screen; onActivityResult reacts only to this code.
     */
    private static final int GEN_INFO_REQ = 1188;
    public static final String OPEN_TO_EDIT = "OpenToEditNewResponder";
    /**
     * Shared list that removeDuplicate fills and both static helpers edit. The helpers remove
     * keywords through this field rather than through their parameter, so the list passed to them
     * must be this same list.
     */
    public static ArrayList<AutoReply> custom_key;
	/**
	 * Makes only the first service bind open a tab; later binds, which happen on every resume,
	 * keep the current fragment.
	 */
	private boolean firstopen = true;

	@Override
	protected void $define() {
		
		setContentView(R.layout.responders);
		advanced = (Button) findViewById(R.id.advancedTab);
		advanced.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				advancedClicked();
			}
		});
		custom = (Button) findViewById(R.id.CustomTab);
		custom.setTextColor(Color.WHITE);
		custom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				customClicked(false);
			}
		});
		standard = (Button) findViewById(R.id.StandardTab);
		standard.setTextColor(Color.WHITE);
		standard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				standardClicked();
			}
		});

		Prefs prefs = new Prefs(this);
        hasSMS = Util.canText(mService, prefs, this);

		setTitle("Auto Replies");

	}

	@Override
	public void preUILoad() {
		// Window features must be requested before content is set, so this request cannot be moved
		// into $define.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

    private Button advanced;

    public boolean hasSMS() {
        return hasSMS;
    }

    private Button custom;
    private Button standard;
    
    private enum FragState {

    	ADVANCED, CUSTOM, STANDARD
    }

    /**
     * Starts as STANDARD, so the first bind opens the standard tab.
     */
    private FragState state = FragState.STANDARD;
    private BaseResponderFrag curFrag;

    private boolean hasSMS;

	/**
	 * When false on the custom tab, MenuId picks a menu without the activate-all item;
	 * setHasCustomReplies changes it.
	 */
	private boolean hasCustom = true;

    /**
     * Each tab switch clears allActivated so the toggle starts as "activate" on the new tab,
     * builds a fresh fragment, and invalidates the menu so MenuId and onPrepareOptionsMenu run
     * again for the new state.
     */
    private void standardClicked() {
        allActivated = false;
        state = FragState.STANDARD;
        StandardRespondersFrag frag = new StandardRespondersFrag();
		frag.setService(mService);
		curFrag = frag;
		ReplaceBTFragment(R.id.fragContainer, frag);
        advanced.setBackgroundResource(R.drawable.notselectedtab);
        custom.setBackgroundResource(R.drawable.notselectedtab);
        standard.setBackgroundResource(R.drawable.selectedtab);
        standard.setTextColor(Color.BLACK);
        custom.setTextColor(Color.WHITE);
        advanced.setTextColor(Color.WHITE);
        supportInvalidateOptionsMenu();
	}

	private void customClicked(boolean b) {
		allActivated = false;
		state = FragState.CUSTOM;
		CustomResponderFrag frag = new CustomResponderFrag();
		frag.setService(mService);
		curFrag = frag;
		ReplaceBTFragment(R.id.fragContainer, frag);

		advanced.setBackgroundResource(R.drawable.notselectedtab);
		custom.setBackgroundResource(R.drawable.selectedtab);
		standard.setBackgroundResource(R.drawable.notselectedtab);

		standard.setTextColor(Color.WHITE);
		custom.setTextColor(Color.BLACK);
		advanced.setTextColor(Color.WHITE);
		supportInvalidateOptionsMenu();
	}

	
	private void advancedClicked() {
	    allActivated = false;
		state = FragState.ADVANCED;
		AdvancedRepliesFrag frag = new AdvancedRepliesFrag();
		// Unlike the other two tabs, the advanced fragment also receives the service's storage.
		frag.setService(mService, mService.getStorage());
		curFrag = frag;
		ReplaceBTFragment(R.id.fragContainer, frag);
		advanced.setBackgroundResource(R.drawable.selectedtab);
        custom.setBackgroundResource(R.drawable.notselectedtab);
        standard.setBackgroundResource(R.drawable.notselectedtab);
        
        standard.setTextColor(Color.WHITE);
        custom.setTextColor(Color.WHITE);
        advanced.setTextColor(Color.BLACK);
        supportInvalidateOptionsMenu();
    }

	@Override
    public void onResume() {
        super.onResume();
        // Binding on every resume leads to serviceBound and then to getDebugStatus each time the
        // screen returns.
        BindToService(CoreService.class);
    }


	/**
	 * Order matters: the intro note wins on first run; otherwise the keyword check runs once while
	 * SBTConstants.KEYS_CHECKED stays set. Opening the first tab comes last, so it happens
	 * whichever dialog is shown.
	 */
	private void getDebugStatus() {
        mService.getDebugStatus();
        Prefs prefs = new Prefs(this);
        if (!prefs.GetBoolean(NOTES_READ)) {
            prefs.StoreBoolean(NOTES_READ, true);
            showInitialInfoDialog();
        }else if(!SBTConstants.KEYS_CHECKED){
            SBTConstants.KEYS_CHECKED = true;
            if(!prefs.GetBoolean(KEYWORD_WARNING, false)){
                if(needsInfoUpdated(prefs))
                    showNeedInfoDialog();
            }
        }
        if(firstopen){
            openFirstFrag();
            firstopen = false;
        }
    }

    /**
     * True if any reply uses replace keywords, if Util.isCurrentUser is true, or if the account is
     * not personal-use and the hours or industry preference is empty.
     */
    private boolean needsInfoUpdated(Prefs prefs) {
        return scanForAnyKeywords(mService, this) ||
            Util.isCurrentUser(this) || 
            (!Util.isPersonalUse(mService.getStorage()) && 
                (Util.isEmpty(prefs.GetString(getString(R.string.key_ind_hours))) || 
                    Util.isEmpty(prefs.GetString(getString(R.string.key_ind_indstry)))));
    }

    protected void showInitialInfoDialog() {
        new BizNote(Responders.this).ShowDialog(getString(R.string.autoRepliesInitialInfoText), "3 Quick Points!", null, new String[]{"Okay"});
    }

    public CoreService getService() {
        return mService;
    }
    
    /**
     * Loads every auto reply and stops at the first message containing replace keywords; an empty
     * reply list gives false.
     */
    protected static boolean scanForAnyKeywords(CoreService mService, BTForm parent) {

        ArrayList<AutoReply> replies = ReplyUtil.getInstance().getAllAutoReplies(mService.getMainDb());
        int numReplies = replies.size();
        for(int i = 0; i < numReplies; i++){
            if(Util.hasReplaceKeywords(replies.get(i).getMessage()))
                return true;
        }
        return false;
    }
    
    private void startSettings() {
        Intent goToMain = new Intent(Responders.this, Settings.class);
        goToMain.putExtra("ScrollToMainCategory", getString(R.string.key_bus_city));
        // Request code 77 is not handled in onActivityResult, so returning from Settings only
        // reaches the superclass.
        startActivityForResult(goToMain, 77);
    }

    private void getGeneralAccountInfo() {
        Intent generalAcct = new Intent(this, GeneralAccountInfo.class);
        startActivityForResult(generalAcct, GEN_INFO_REQ);
    }

    private void showNeedInfoDialog() {
        BizDialog.Builder yesno = new BizDialog.Builder(this);
        yesno.setTitle("Info needed");
        View v = inflateLayout(R.layout.resp_info_needed_dialog);
        final CheckBox dontshow = (CheckBox) v.findViewById(R.id.dontshow);
        yesno.setContentView(v);
        yesno.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Prefs prefs = new Prefs(Responders.this);
                if(dontshow.isChecked())
                    prefs.StoreBoolean(KEYWORD_WARNING, true);
                // Users who are not current are sent to account linking first. Finishing the link
                // leads to general info. A link error opens Settings only if replies still use
                // keywords. Retrying reuses the same listener.
                if(!Util.isCurrentUser(Responders.this)){
                    linkAccount(new AccountLinkListener() {
                        @Override
                        public void error() {
                            if(scanForAnyKeywords(mService, Responders.this))
                                startSettings();
                        }
                        
                        @Override
                        public void tryLater() {}
                        
                        @Override
                        public void tryAgain() {
                            linkAccount(this);
                        }
                        
                        @Override
                        public void finished() {
                            getGeneralAccountInfo();
                        }
                    });
                }else if(needsGenInfo(prefs)){
                    getGeneralAccountInfo();
                }else{
                    startSettings();
                }
            }
        });
        yesno.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "Later" only records the opt-out; nothing else happens.
                if(dontshow.isChecked()){
                    Prefs prefs = new Prefs(Responders.this);
                    prefs.StoreBoolean(KEYWORD_WARNING, true);
                }
            }
        });
        yesno.show();
    }
    
    private boolean needsGenInfo(Prefs prefs) {
        // Personal-use accounts never need general info. Business accounts need it when either the
        // hours or the industry preference is empty.
        if(Util.isPersonalUse(mService.getStorage()))
            return false;
        return (Util.isEmpty(prefs.GetString(getString(R.string.key_ind_hours))) || 
                Util.isEmpty(prefs.GetString(getString(R.string.key_ind_indstry))));
    }

    private void openFirstFrag() {
        switch (state) {
        case ADVANCED:
            advancedClicked();
            break;
        case CUSTOM:
            customClicked(false);
            break;
        case STANDARD:
            standardClicked();
            break;
        }
    }

    @Override
	public void serviceBound() {
		getDebugStatus();
    }

    @Override
	public void serviceUnBound() {

    }

    @Override
	public void onAlarm(int alarmId, String message) {

    }


    @Override
    public void receivedMsgFromBTService(String msg) {

    }


    @Override
    public void screenInitialized() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == GEN_INFO_REQ){
            // After general info returns, Settings opens only if some reply still contains replace
            // keywords.
            if(scanForAnyKeywords(mService, this))
                startSettings();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

			case R.id.action_activate_all:

				activateAllReplies();
				return true;

			case R.id.action_export_replies:

				exportAutoReplies();
				return true;

			case R.id.action_import_replies:

				importAutoReplies();
				return true;

			case R.id.action_remove_duplicate:
				removeDuplicate();
				return true;

			case R.id.action_dashboard:
				StatsDashboard();
				return true;

		}

        return super.onOptionsItemSelected(item);
    }
    private boolean allActivated = false;
    private void activateAllReplies() {
        // Flips the toggle first, so the loop below sets every reply to the new value. When
        // activating, a reply whose message has a replace keyword (checkForReplaceKeywords not -1)
        // is left unchanged, and its message and code are kept. For example, with three replies
        // where the second and third use keywords, only the first is activated and the dialog
        // reports the third. Deactivating switches all of them off.
        allActivated = !allActivated;
        ArrayList<AutoReply> replies = new ArrayList<AutoReply>();
        ReplyUtil util = ReplyUtil.getInstance();
        switch(state){
            case ADVANCED:
                // The catch-all reply is fetched by the name "Catch All", while the other two
                // advanced replies are fetched by database ids.
                replies.add(util.getAutoReply(mService.getMainDb(), "Catch All"));
                replies.add(util.getAutoReply(mService.getMainDb(), DBConst.RESP_ONCE_REPLY_ID));
                replies.add(util.getAutoReply(mService.getMainDb(), DBConst.RESP_TWICE_REPLY_ID));
                break;
            case CUSTOM:
                replies = util.getAutoReplies(mService.getMainDb(), AutoReply.CUSTOM);
                break;
            case STANDARD:
                // only what is shown on the page, so no catch-all default responder is included
                replies.add(util.getAutoReply(mService.getMainDb(), DBConst.NEW_CONTACTS_REPLY_ID));
                replies.addAll(util.getStandardRepliesNoCatchAll(mService.getMainDb()));
                break;
            default:
                break;
        }
        int size = replies.size();
        boolean needsChecked = false;
        int keywordReplacer = -1;
        String message = "";
        for(int i = 0; i < size; i++){
            int replaceChar = Util.checkForReplaceKeywords(replies.get(i).getMessage());
            if(replaceChar == -1 || !allActivated){
                replies.get(i).setActive(allActivated);
                replies.get(i).update(mService.getMainDb());
            }else{
                needsChecked = true;
                keywordReplacer = replaceChar;
                message = replies.get(i).getMessage();
            }
        }
        // The list is refreshed before the configuration dialog, so it already shows the replies
        // that were switched.
        curFrag.refreshAfterImport();
        if(needsChecked && allActivated)
            curFrag.showNeedsConfigurationDialog(message, keywordReplacer);
        // Rebuilding the menu lets onCreateOptionsMenu relabel the toggle to match allActivated.
        supportInvalidateOptionsMenu();
    }
	private void importAutoReplies() {
		final FilePicker picker = new FilePicker(this);
		picker.Layout(R.layout.browse);
		picker.rowLayout(R.layout.file_row);
		picker.setFilePickedListener(new FilePicker.FilePickedListener() {

			@Override
			public void filePicked() {
				String path = picker.SelectedFilePath();
				// importFromCSV reports success as a boolean; the list is refreshed only on
				// success.
				if (!ReplyUtil.getInstance().importFromCSV(
						mService.getMainDb(), path)) {
					BizNote.ShowAlert(Responders.this,
							"Failed to import auto replies!");
				} else {
					curFrag.refreshAfterImport();
					BizNote.ShowAlert(Responders.this,
							"Imported auto replies successfully!");
				}
			}
		});
		picker.Open();
	}

	private void exportAutoReplies() {
		if (!ReplyUtil.getInstance().exportAutoReplies(
				mService.getMainDb())) {
			BizNote.ShowAlert(Responders.this,
					"Failed to export auto replies!");
		} else {
			BizNote.ShowAlert(Responders.this,
					"Exported auto replies successfully!");
		}
	}


 	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem remove_duplicate = menu.findItem(R.id.action_remove_duplicate);
		// The item is looked up by id and may be absent from the inflated menu. It is shown only
		// on the custom tab.
		if(remove_duplicate != null) {
			if (state == FragState.CUSTOM) {
				remove_duplicate.setVisible(true);
			} else {
				remove_duplicate.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}


	@TargetApi(11)
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	    getMenuInflater().inflate(MenuId(), menu);
	    if(allActivated){
	        MenuItem item = menu.findItem(R.id.action_activate_all);
	        if(item != null)
	            item.setTitle("De-Activate All");
	    }
	    
	    MenuItem searchItem = menu.findItem(R.id.action_search);
        
        if (searchItem != null) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) searchItem.getActionView();
            // Search is hidden on the advanced tab, but the listeners below are still attached.
            if(curFrag instanceof AdvancedRepliesFrag){
                searchView.setVisibility(View.INVISIBLE);
                searchItem.setVisible(false);
            }
            EditText searchViewText = (EditText) searchView.findViewById(R.id.search_src_text);
            searchViewText.setTextColor(getResources().getColor(R.color.Black));
            searchViewText.setHintTextColor(getResources().getColor(R.color.belvivan_light_grey));

            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(getComponentName()));
            
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                
                @Override
                public boolean onClose() {
                    // Closing the search view clears the fragment's filter.
                    curFrag.doSearch("");
                    return false;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Remembers the submitted query so that onQueryTextChange can clear the
					// filter. For example, after submitting "hi", emptying the box calls
					// doSearch("") and resets searchString. Typing without submitting never
					// filters.
					searchString = query;
					curFrag.doSearch(query);
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					if (searchString != null && searchString.length() > 0) {
						if (newText == null || newText.length() == 0) {
							searchString = null;
							curFrag.doSearch("");
						}
					}
					return false;
				}
			});
        }

	    return true;
	}
	private String searchString;
	@Override
	public int MenuId() {
		// Picks one of four menus: advanced mode or not, combined with whether the custom tab has
		// no custom replies (which drops the activate item).
		if (SBTConstants.ADVANCED_MODE) {
			if(state == FragState.CUSTOM && !hasCustom){
				return R.menu.responders_actions_advanced_no_activate;
			}else{
				return R.menu.responders_actions_advanced;
			}
		
		} else {
			if(state == FragState.CUSTOM && !hasCustom){
				return R.menu.responders_actions_no_activate;
			}else{
				return R.menu.responders_actions;
			}
		}
	}

	public void setHasCustomReplies(boolean b, boolean invalidate) {
		hasCustom = b;
		// Passing false updates the flag without rebuilding the menu.
		if(invalidate)
			supportInvalidateOptionsMenu();
	}


    public interface KeywordReplacer{
        void keywordCheck();
    }

    @Override
    public void onSyncFromWebFinished(){
    	// Runs onResume again, which binds the service again and repeats the bound checks.
    	onResume();
    }

	public void StatsDashboard()
	{


		Intent Statsdashboard = new Intent(this, IntelligenceDebugLogScreen.class);
		startActivity(Statsdashboard);

	}

	public void removeDuplicate()
	{
		ReplyUtil util = ReplyUtil.getInstance();
		// Loads the custom replies into the shared static list the helpers rely on.
		custom_key = util.getAutoReplies(mService.getMainDb(), AutoReply.CUSTOM);
		ArrayList<String> raw_keywords = new ArrayList<String>();

		for(int i = 0; i<custom_key.size(); i++)
		{
			raw_keywords.add(custom_key.get(i).getKeywords().toString());
		}

		removeSingleCustomDuplicate(custom_key);
		int length = custom_key.size();
		for(int i = 0; i<length; i++)
		{
			// A keyword list's toString looks like "[a, b]"; stripping the brackets gives "a, b",
			// which the helper splits on commas and trims.
			String chk_words = custom_key.get(i).getKeywords().toString().replace("[","").replace("]","");
			removeAllCustomDuplicate(custom_key, chk_words, i);
		}
		// The toast depends only on whether any custom replies exist, not on whether duplicates
		// were found.
		if(custom_key.size() > 0){
			// Every custom reply, edited or not, is passed to the database update with type code
			// 2.
			util.deleteReplyKeywords(mService.getMainDb(),2, custom_key);
			Toast.makeText(getApplicationContext(),"Removed Custom Duplicate Successfully..",Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(getApplicationContext(),"Custom Keywords Not founded",Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Removes repeated keywords inside each reply, comparing them trimmed and ignoring case. After
	 * a match, index first is removed, and next is reset so the shifted list is compared again
	 * from first+1. For example, ["Hi","hi ","yo"] becomes ["hi ","yo"]: the later occurrence is
	 * kept.
	 */
	public static void removeSingleCustomDuplicate(ArrayList<AutoReply> custom_key)
	{
		int length = custom_key.size();
		for(int i = 0; i<length; i++) {
			ArrayList<String> strings = custom_key.get(i).getKeywords();
			int first = 0, next;
			while (first < strings.size())
			{
				next = first+1;
				while(next < strings.size())
				{
					String check_first = strings.get(first).trim();
					String check_next = strings.get(next).trim();
					if(check_first.equalsIgnoreCase(check_next)) {
						Responders.custom_key.get(i).getKeywords().remove(first);
						next = first;
					}
					next++;
				}
				first++;
			}
		}
	}

	/**
	 * Removes each keyword of reply col_val from every other reply, comparing them trimmed and
	 * lowercased. removeDuplicate walks the replies in order, so an earlier reply keeps a shared
	 * keyword and later ones lose it. For example, if reply 0 holds "Hi, price", then "hi" is
	 * removed from reply 1. The caller ignores the returned string.
	 */
	public static String removeAllCustomDuplicate(ArrayList<AutoReply> custom_key,String key_val,int col_val)
	{
		String[] keywords = key_val.split(",");
		String row_val = key_val;

		for(int r = 0; r < keywords.length; r++)
		{
			for(int c = 0; c< custom_key.size(); c++)
			{
				if(c != col_val)
				{
					ArrayList<String> ck_keywords = custom_key.get(c).getKeywords();
					for(int col_size = 0; col_size<ck_keywords.size(); col_size++)
					{
						String chk_one_by_one = ck_keywords.get(col_size).trim().toLowerCase();
						String keywords_separate = keywords[r].trim().toLowerCase();
						if(chk_one_by_one.equals(keywords_separate))
						{
							row_val = row_val.replace(keywords_separate+",","").replace(keywords_separate,"");
							Responders.custom_key.get(c).getKeywords().remove(col_size);
						}
					}
				}
			}
		}
		return "";
	}



}
