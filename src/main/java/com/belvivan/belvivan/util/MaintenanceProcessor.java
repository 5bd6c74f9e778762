/*
 * Lets the user pick database cleanup tasks and runs them through the bound CoreService on a
 * background thread, behind a progress dialog. showMaintenanceDialog creates a fresh selection set
 * that is toggled by list position, and its OK button hands off to processMaintenance.
 * processMaintenance reads that set, turns on the service's running and quiet modes, and runs each
 * chosen step in a fixed order. Both completion and a duplicate-removal error reset the flags, but
 * only a successful run stores the new last-maintenance time.
 */
package com.belvivan.belvivan.util;

import android.content.DialogInterface;

import com.belvivan.belvivan.BaseForm;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.handlers.UpdateHandler;
import com.belvivan.belvivan.view.BizDialog;
import com.belvivan.belvivan.view.BizNote;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.framework.ThreadTimer;

import java.util.HashSet;
import java.util.Set;

public class MaintenanceProcessor
{
	private BaseForm parent;
	/**
	 * processMaintenance calls this directly, so setService must come first.
	 */
	private CoreService mService;
	private Prefs prefs;
	private long lastMaintenance;
	/**
	 * Indices of the checked items. The set is null until showMaintenanceDialog runs, so
	 * addSelection, contains and processMaintenance all depend on that call coming first.
	 */
	private Set<Integer> selectedMaintOpts;
	
	private static final String LAST_MAINT = "LastMaintenanceRun";
	
	public MaintenanceProcessor(BaseForm p_parent)
	{
		parent = p_parent;
		prefs = new Prefs(parent);
		
		// Zero when no run has been recorded yet.
		lastMaintenance = prefs.GetLong(LAST_MAINT, 0);
	}
	
	public void addSelection(int p_value)
	{
		selectedMaintOpts.add(p_value);
	}
	
	public long getLastMaintenance()
	{
		return lastMaintenance;
	}
	
	public boolean contains(int p_value)
	{
		return selectedMaintOpts.contains(p_value);
	}
	
	public void setService(CoreService p_service)
	{
		mService = p_service;
	}
	
	public void dropService()
	{
		mService = null;
	}
	
	public void showMaintenanceDialog()
	{
		selectedMaintOpts = new HashSet<Integer>();
		
		// Positions here map to the checks in processMaintenance: 0 removes the leading 1, 1
		// removes opt-outs, 2 removes special characters, 3 removes non-phone entries and 4
		// removes duplicates.
		final String[] items = {"Remove 1 from all US/CA numbers", "Remove Opt-Outs (may not work on all devices)", "Remove special characters from contact numbers", "Remove non phone numbers from database", "Remove Duplicates"};
		
		BizDialog.Builder builder = new BizDialog.Builder(parent);
		builder.setTitle("Select Maintenance Options");
		builder.setMultipleChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener()
		{
			public void onClick(DialogInterface p_dialog, int p_which, boolean p_selected)
			{
				if(p_selected)
					selectedMaintOpts.add(p_which);
				else if(selectedMaintOpts.contains(p_which))
					selectedMaintOpts.remove(p_which);
			}
		});
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface p_dialog, int p_which)
			{
				processMaintenance();
				p_dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface p_dialog, int p_which)
			{
				p_dialog.dismiss();
			}
		});
		
		builder.show();
	}
	
	public void processMaintenance()
	{
		mService.maintenanceRunning(true);
		
		final BizProgressDialog dialog = new BizProgressDialog(parent);
		
		dialog.setTitle("Maintenance Running");
		dialog.setMessage("Maintenance is being performed. Please wait...");
		
		dialog.show();
		
		ThreadTimer.runOneTimeThread(new Runnable()
		{
			public void run()
			{
				// These flags are read on the worker thread after the dialog has closed. For
				// example, selecting items 0 and 4 runs forceNumbers and then checkForDupes, and
				// nothing else.
				boolean forceNumbers = selectedMaintOpts.contains(0);
				boolean manualOptOut = selectedMaintOpts.contains(1);
				boolean stripSpChars = selectedMaintOpts.contains(2);
				boolean rmvNonPhone = selectedMaintOpts.contains(3);
				boolean rmvDupes = selectedMaintOpts.contains(4);
				
				mService.quietMode(true);
				
				// From here on the progress dialog is non-cancelable; the change is posted through
				// the service rather than made on this thread.
				mService.post(new Runnable()
				{
					@Override
					public void run()
					{
						dialog.setCancelable(false);
					}
				});
				
				if(forceNumbers == true)
					mService.forceNumbers(dialog);
				
				if(manualOptOut == true)
					mService.manualOptOutCheckMaint(dialog);
				
				if(stripSpChars == true)
					mService.stripCharacters(dialog);
				
				if(rmvNonPhone == true)
					mService.removeNonPhoneNumbers(dialog);
				
				// Only duplicate removal is guarded. A false result hides the dialog's positive
				// button, while an exception dismisses the dialog, offers to reopen the options
				// and returns before the timestamp is saved.
				try
				{
					if(rmvDupes)
					{
						boolean success = mService.checkForDupes(dialog);
						
						if(!success)
						{
							mService.post(new Runnable()
							{
								@Override
								public void run()
								{
									dialog.hidePositiveButton();
								}
							});
						}
					}
				}
				catch(Exception e)
				{
					mService.post(new Runnable()
					{
						public void run()
						{
							BizNote note = new BizNote(parent);
							
							dialog.dismiss();
							
							note.ShowDialog("An error occurred when trying to remove duplicates. Would you like to try again?", null, new BizNote.NoteButtonListener()
							{
								public void buttonClicked(String buttonClicked)
								{
									if(buttonClicked.equals("Yes"))
										showMaintenanceDialog();
								}
							}, new String[]{ "Yes", "No" });
						}
					});
					
					CoreService.maintRunning = false;
					mService.quietMode(false);
					UpdateHandler.running = false;
					return;
				}
				
				// Reached only when no exception occurred. The time is kept in memory and also
				// persisted under LAST_MAINT.
				lastMaintenance = System.currentTimeMillis();
				prefs.StoreLong(LAST_MAINT, lastMaintenance);
				
				CoreService.maintRunning = false;
				mService.quietMode(false);
				UpdateHandler.running = false;
				mService.ForceFullUpdate(dialog);
			}
		});
	}
}
