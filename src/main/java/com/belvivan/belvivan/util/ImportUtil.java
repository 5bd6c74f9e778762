/*
 * Imports phone numbers into the contacts database from CSV files or text, vCard files, JSON
 * arrays, string arrays and intent extras, each run inside a runnable handed to ThreadTimer. Every
 * source follows one path: a candidate number is checked for length and allowed characters,
 * skipped when it is found in the removed database, then inserted or, if it already exists, merged
 * into the target groups. The static dupes set is shared by all imports and tells a first update
 * of a number from a repeat within the same run. Writes go through database batches that are
 * committed every few records, and the running counts are posted to the progress dialog at each
 * commit. At the end each import clears dupes, refreshes the service, and posts a summary dialog
 * that can lead into the landline scrub warning.
 */
package com.belvivan.belvivan.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;

import com.belvivan.belvivan.ContactGroupEditor;
import com.belvivan.belvivan.CoreService;
import com.belvivan.belvivan.data.Contact;
import com.belvivan.belvivan.data.ContactGroup;
import com.belvivan.belvivan.data.ContactUtil;
import com.belvivan.belvivan.data.GroupUtil;
import com.belvivan.belvivan.handlers.TimedFollowupHandler;
import com.belvivan.belvivan.scrub.ScrubUtil;
import com.belvivan.belvivan.sql.DBConst;
import com.belvivan.belvivan.sql.SqlDb;
import com.belvivan.belvivan.view.BizImportProgressDialog;
import com.belvivan.belvivan.view.BizProgressDialog;
import com.belvivan.framework.ThreadTimer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through getInstance; instances hold no fields of their own, so the state that crosses
 * calls lives in the static fields below and in the service.
 */
public class ImportUtil {
	private static ImportUtil util = null;
	
	public static int duplicatesInGrp = 0;
	/**
	 * Characters isNumber accepts: the ten digits plus + - ( ), the signs people commonly type in
	 * phone numbers.
	 */
	private final static Character[] NUMBERS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-', '(', ')' };
	private static Set<Character> numSet = new HashSet<Character>(Arrays.asList(NUMBERS)); 
	
	/**
	 * Phones already handled in the current run; it is static, so it outlives a single call. Most
	 * imports create it when it is null and clear it at the end, and performStringArrayImport
	 * reads it without a null check, so its callers create it first.
	 */
	public static Set<String> dupes;

	static public List<Contact> contactsList = new ArrayList<Contact>();

	/**
	 * Lazily creates the single instance on first use and hands back the same one on every later
	 * call.
	 */
	public static ImportUtil getInstance() {
		if (util == null) {
			util = new ImportUtil();
		}
		return util;
	}

	private ImportUtil() {
	}

	/**
	 * Returns true when data, with its spaces removed, is non-empty and every character is in
	 * numSet. For example "(555) 123-4567" passes, while "555a" or "" do not; data must not be
	 * null because toString is called on it.
	 */
	public static boolean isNumber(String data) {
		String strnum = data.toString().replace(" ", "");
		int size = strnum.length();
		if (size < 1) 
		{
			return false;
		}
		for (int i = 0; i < size; i++) 
		{
			if (!numSet.contains(strnum.charAt(i)))
			{
				return false;
			}    
		}
		return true;
	}

	/**
	 * Imports every field of every line of the CSV file at path as a candidate number, with no
	 * header detection, into the all-contacts group plus each entry of groups. The work runs on a
	 * ThreadTimer thread; progress goes to dialog, and the summary is shown over parentAct when it
	 * ends.
	 */
	public void importFromCSV(final CoreService service, final Activity parentAct,
			final String path, final long[] groups, final BizImportProgressDialog dialog) 
	{
		ThreadTimer.runOneTimeThread(new Runnable()
		{
			@Override
			public void run() 
			{
				int count = 0;
				float nots = 0;
				int dup = 0;
				int rem = 0;
				int inlen = 0;
				int innum = 0;				
				int upd=0;
				
				// Callers may leave the shared set null, so it is created on first use; it is
				// cleared at the end of the run.
				if(dupes == null)
					dupes = new HashSet<String>();
				final SqlDb db = service.getMainDb();
				// The importing flag and the removed-checker switch are turned back at the end of
				// the run, after the counts are reported.
				service.isImporting(true);
				service.setRemovedCheckerManualCheck(false);
				long newtime = System.currentTimeMillis();

				File file = new File(path);
				if (!file.exists()) 
				{
					service.sendLabelText("CSVImportFailed");
					return;
				}
				// Raised only after the file check, for the duration of the batch writes, and
				// lowered again once the batch has been ended.
				CoreService.bigOperation = true;
				if (dialog != null)
					dialog.setProgressBarMax(estimateTotalImportCount(file, true));
				try {
					CSVReader reader = new CSVReader(new FileReader(file));
					String[] line;
					// counts processed numbers; the batch is committed every 250 of them
					int i = 1;
					String strip;

					db.startBatch();
					while (true) 
					{
						// i starts at 1 and rises once per field, so when it reaches 251 exactly
						// 250 fields have been written; the batch is committed, a new one opened
						// and the dialog refreshed before i restarts at 1.
						if (i % 251 == 0) 
						{
							db.endBatch();
							db.startBatch();
							updateImportDialog(service, dialog, count, (int) nots, dup, rem, inlen, innum,upd);
							i = 1;
						}
						if ((line = reader.readNext()) == null)
							break;
						for (String word : line) 
						{
							// notNumber holds isNumber's result, so it is true when the stripped
							// text is made only of allowed characters.
							strip = Util.stripNumber(word);

							boolean goodLen = Util.validNumberLength(strip);
							boolean notNumber = isNumber(strip);

							Contact curcon = new Contact();
							curcon.setPhone(strip);
							curcon.setCreateDate(newtime);
							// Every contact joins the all-contacts group; the caller's groups are
							// added on top when groups is non-empty.
							curcon.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
							if(groups != null && groups.length > 0)
							{
								for(long group : groups)
								{
									curcon.addGroup(group);
								}
							}
							if (goodLen && notNumber) 
							{
								boolean inserted;
								try
								{
									// A number present in the removed database is not imported.
									// count is lowered here and raised again below because
									// inserted is false, so an opt-out leaves count unchanged
									// while rem grows.
									if(ContactUtil.getInstance().getContact(service.getRemovedDB(), strip) != null)
									{
										rem++;
										count--;
										inserted = false;
									}
									else
									{
										// inserted becomes true only when the insert returns -1,
										// so count grows for any other return value; the number is
										// recorded in dupes either way.
										inserted = curcon.insertWithCreateStatement(db) == -1L;
										dupes.add(strip);
									}
								}
								catch (SQLiteConstraintException exc)
								{
									// A constraint failure means the phone already exists. The
									// first time it is seen in this run the contact is merged into
									// the groups and counted as updated; any later time in the
									// same run it counts as a duplicate that was not added.
									if(!dupes.contains(strip))
									{
										dupes.add(strip);
										curcon.importUpdate(db, groups, null, null);
										upd++;
									}
									else
									{
										dup++;
										nots++;
									}
									inserted = true;
								}
								if (!inserted) count++;
							}
							else
							{
								// Only numbers that fail a check reach here; a bad character is
								// reported before a bad length, so a number failing both counts
								// once as an invalid number.
								if(!notNumber) { innum++; nots++;}
								else if(!goodLen) {inlen++; nots++;}
							}
							i++;
						}
					}
					reader.close();
				} 
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
					service.sendLabelText("CSVImportFailed");
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					service.sendLabelText("CSVImportFailed");
				}
				// Ends the last open batch; this also runs after a read failure, so numbers
				// written before the failure stay.
				db.endBatch();
				dupes.clear();
				CoreService.bigOperation = false;
				
				service.sendLabelText("CSVImportFinishedCloseDialog");
				service.ForceFullUpdateNoThread();
				
				// The summary and its follow-up are posted through the service; nots is narrowed
				// to int for display.
				finalizeImportandDialog(service, parentAct, count, (int) nots, dup, rem, inlen, innum, dialog, upd, groups, null,null);
				
				service.sendLabelText(count + " Contacts Added,  " + nots+ " Numbers Not Added, " + dup + " Contacts updated.");
				
				service.checkForUnProcessedMessages();
				System.gc();
				service.setRemovedCheckerManualCheck(true);
				service.isImporting(false);
				
			}    
		});
		
	}

	/**
	 * Counts lines from f so the progress bar gets a maximum, then closes the reader. With csv
	 * true every line counts; otherwise only lines that start with TEL and yield a non-empty
	 * phone. Read errors are printed and the count so far is returned.
	 */
	private int estimateTotalImportCount(final Reader f, boolean csv) {
		int count = 0;
		try {
			BufferedReader reader = new BufferedReader(f);
			String line = null;

			while ((line = reader.readLine()) != null) {
				// The vCard filter: a line such as TEL followed by an empty value is skipped,
				// because the importer skips it too.
				if (!csv
						&& (!line.startsWith("TEL") || Util.getPhoneNumber(
								line).equals(""))) {
					continue;
				}
				count++;
			}
			
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	/**
	 * Same count as the Reader overload, but opens the file itself.
	 */
	private int estimateTotalImportCount(final File f, boolean csv) {
		int count = 0;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String line = null;

			while ((line = reader.readLine()) != null) {
				if (!csv
						&& (!line.startsWith("TEL") || Util.getPhoneNumber(
								line).equals(""))) {
					continue;
				}
				
				count++;
			}
			
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Imports CSV content from the file at path or, when path is null, from the text in data, into
	 * the all-contacts group plus groups. The first line decides the column layout: if it holds a
	 * valid number it is data and column roles are guessed from its width, otherwise it is read as
	 * a header. Numbers are matched against both formatted forms, opt-in contacts get a first-text
	 * time and a follow-up entry, and action is posted once the run ends.
	 */
	public void importFromCsvWithAction(final CoreService service, final Activity parentAct,
			final String path, final String data, final long[] groups,
			final BizImportProgressDialog dialog,final boolean isImportOptin,
			final Runnable action, final Runnable runScrub) {
		ThreadTimer.runOneTimeThreadAfter(new Runnable() 
		{
			// Opens a new reader each time it is called: a file reader when path is set, else a
			// string reader over data, else null. Errors are printed and give null.
			private Reader getDataReader()
			{
				Reader reader = null;
				try
				{
					if(path != null)
						reader = new FileReader(new File(path));
					else if(data != null)
						reader = new StringReader(data);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				return reader;
			}
			@Override
			public void run() 
			{
				int count = 0;
				float nots = 0;
				int dup = 0;
				int inlen = 0;
				int innum = 0;
				int optOut=0;
				int upd=0;

				if(dupes == null)
					dupes = new HashSet<String>();
				final SqlDb db = service.getMainDb();
				service.isImporting(true);
				service.setRemovedCheckerManualCheck(false);
				if (path != null) 
				{
					File file = new File(path);
					if (!file.exists()) 
					{
						service.sendLabelText("CSVImportFailed");
						return;
					}
				}
			
				service.isDomesticUSVersion();
				long newtime = System.currentTimeMillis();
				// A fresh set replaces whatever the shared field held, so numbers left from an
				// earlier run are not taken as repeats here.
				dupes = new HashSet<String>();
				try 
				{
					// The estimate reads its reader to the end and closes it, which is why the CSV
					// parser below gets a second, fresh reader.
					if (dialog != null) dialog.setProgressBarMax(estimateTotalImportCount(getDataReader(), true));

					CSVReader reader = new CSVReader(getDataReader());
					db.startBatch();
					
					int i = 1;
					int nameIndex = -1;
					int firstNameIndex = -1;
					int lastNameIndex = -1;
					// -1: no phone column found, -2: every column is treated as a number
					int phoneIndex = -1;
					
					String[] line;
					// Only the first line is read here; it sets phoneIndex, nameIndex,
					// firstNameIndex and lastNameIndex for the rest of the file.
					if((line = reader.readNext()) != null)
					{
						boolean hadGoodNumber = false;
						// The first column whose stripped text passes both checks becomes
						// phoneIndex, and its presence marks the line as data rather than headers.
						for (int y = 0; y < line.length; y++)
						{
							String strip = Util.stripNumber(line[y],ContactGroupEditor.country_code,Boolean.parseBoolean(ContactGroupEditor.isFormat));

							boolean goodLen = Util.validNumberLength(strip);
							boolean notNumber = isNumber(strip);
							
							if (goodLen && notNumber)
							{
								hadGoodNumber = true;
								phoneIndex = y;
								break;
							}
							
						}
					
						if(hadGoodNumber)
						{
							// With two columns, the other one is the first name. With three or
							// more, phone first means first and last name follow, phone third
							// means they precede it, and any other position makes every column a
							// number (-2). For example "Ann,Lee,5551234567" gives phoneIndex 2,
							// first name 0, last name 1. A single column also gives -2.
							if(line.length == 2)
							{
								if(phoneIndex == 0)
									firstNameIndex = 1;
								else
									firstNameIndex = 0;
							}
							else if(line.length >= 2)
							{
								if(phoneIndex == 0)
								{
									firstNameIndex = 1;
									lastNameIndex = 2;
								}
								else if(phoneIndex == 2)
								{
									firstNameIndex = 0;
									lastNameIndex = 1;
								}
								else
								{
									firstNameIndex = -1;
									lastNameIndex = -1;
									phoneIndex = -2;
								}
							}
							else
							{
								phoneIndex = -2;
							}
							
							// the first line holds data, not headers, so it is imported as well
							int columns = phoneIndex == -2 ? line.length : 1;
							for (int y = 0; y < columns; y++)
							{
								// With -2 each column is tried in turn; otherwise the one pass
								// reads only the phone column.
								String word = phoneIndex == -2 ? line[y] : line[phoneIndex];
								String strip = Util.stripNumber(word,ContactGroupEditor.country_code,Boolean.parseBoolean(ContactGroupEditor.isFormat));

								boolean goodLen = Util.validNumberLength(strip);
								boolean notNumber = isNumber(strip);

								Contact curcon = new Contact();
								curcon.setPhone(strip);
								curcon.setCreateDate(newtime);
								curcon.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
								if(groups != null && groups.length > 0)
								{
									for(long group : groups)
									{
										curcon.addGroup(group);
									}
								}
								// A name index past the end of a short line falls back to the
								// first column for the first name and to the last column for the
								// last name.
								if(firstNameIndex != -1)
									if(firstNameIndex >= line.length)
										curcon.setFirstName(line[0]);
									else
										curcon.setFirstName(line[firstNameIndex]);
								if(lastNameIndex != -1)
									if(lastNameIndex >= line.length)
										curcon.setLastName(line[line.length - 1]);
									else	
										curcon.setLastName(line[lastNameIndex]);
								
								if (goodLen && notNumber) 
								{
									// The same raw text stripped with the opposite format flag, so
									// a number stored in either form is found.
									String alternateStrip = Util.stripNumber(word,ContactGroupEditor.country_code,!Boolean.parseBoolean(ContactGroupEditor.isFormat));
									boolean inserted;
									
									try
									{
										Contact removedContact = ContactUtil.getInstance().getContact(service.getRemovedDB(), strip);
										Contact removedAlternateContact = ContactUtil.getInstance().getContact(service.getRemovedDB(), alternateStrip);
										
										// An opt-out under either form blocks the import; the
										// count decrement is offset by the increment below since
										// inserted is false.
										if(removedContact != null || removedAlternateContact != null)
										{
											optOut++;
											count--;
											inserted = false;
										}
										else
										{
											Contact newContact = ContactUtil.getInstance().getContact(db, strip);
											Contact altContact = ContactUtil.getInstance().getContact(db, alternateStrip);
											
											// An existing contact under either form takes over its
											// id, so the update writes to that row.
											if(newContact != null || altContact != null)
											{
												if(newContact != null)
													curcon.setId(newContact.getId());
												else
													curcon.setId(altContact.getId());
												// Only strip is ever added to dupes, so a number
												// counts as a duplicate here only when both forms
												// have been recorded earlier in this run; otherwise
												// the contact is merged into the groups and saved.
												if(dupes.contains(strip)&&dupes.contains(alternateStrip))
												{
													dup++;
													nots++;
												}
												else
												{
													dupes.add(strip);
													curcon.importUpdate(db, groups, null, null);
													curcon.update(db);
													upd++;
												}
												inserted = true;
											}
											else
											{
												// For opt-in imports the first-text time is the
												// shared create time of this run, set before the
												// insert so it is stored with the row.
												if (isImportOptin) {
													curcon.setFirstText(curcon
															.getCreateDate());
												}
												inserted = curcon
														.insertWithCreateStatement(db) == -1L;
												dupes.add(strip);
												// After the insert the phone and first-text time are
												// handed to the follow-up handler when the service
												// has one.
												if (isImportOptin) {
													TimedFollowupHandler followupHandler = service
															.getTimedFollowupHandler();
													if (followupHandler != null) {
														followupHandler
																.addToDBNoThread(
																		curcon.getPhone(),
																		curcon.getFirstText());
													}
												}
											}
										}
									}
									catch (SQLiteConstraintException exc)
									{
										// Same constraint handling as the other importers: the
										// first hit in a run updates, a repeat counts as a
										// duplicate.
										if(!dupes.contains(strip))
										{
											dupes.add(strip);
											curcon.importUpdate(db, groups, null, null);
											upd++;
										}
										else
										{
											dup++;
											nots++;
										}
										inserted = true;
									}

									if (!inserted) count++;
								}
								else
								{
									if(!notNumber) { innum++; nots++;}
									else if(!goodLen) {inlen++; nots++;}
								}
								i++;
							}
						}
						else
						{
							// Header row: each column is tested, and a later matching column
							// overrides an earlier one.
							for(int currentIndex = 0; currentIndex < line.length; currentIndex++)
							{
								if(isPhoneHeader(line[currentIndex]))
								{
									phoneIndex = currentIndex;
								}
								if(isFirstNameHeader(line[currentIndex]))
								{
									firstNameIndex = currentIndex;
								}
								if(isLastNameHeader(line[currentIndex]))
								{
									lastNameIndex = currentIndex;
								}
								// nameIndex is set only while first or last is still missing at
								// that column. For "Phone,First Name,Last Name" the "First Name"
								// column also sets nameIndex to 1, because lastNameIndex is still
								// -1 there; the last-name column leaves it alone since both are
								// found by then.
								if(isNameHeader(line[currentIndex]) && (firstNameIndex == -1 || lastNameIndex == -1))
								{
									nameIndex = currentIndex;
								}
							}
						}
					}
					// A null first line means the input is empty, so the loop is skipped and only
					// the closing steps run.
					boolean processLine = line != null;
					while (processLine)
					{
						// Same 250-number batch commit as in importFromCSV.
						if (i % 251 == 0) 
						{
							db.endBatch();
							db.startBatch();
							updateImportDialog(service, dialog, count, (int) nots, dup, optOut, inlen, innum,upd);
							i = 1;
						}
						if ((line = reader.readNext()) == null) {
							processLine = false;
						}
						else
						{
							// With no phone column found (-1) or the all-columns layout (-2),
							// every column of each line is tried as a number.
							boolean allColumns = phoneIndex == -1 || phoneIndex == -2;
							int columns = allColumns ? line.length : 1;
							String strip = "";
							for (int y = 0; y < columns; y++)
							{
								// A line shorter than phoneIndex throws here; the trace is printed
								// and strip keeps the empty value set for this line.
								try
								{
									strip = allColumns ? line[y] : line[phoneIndex];
								}
								catch (ArrayIndexOutOfBoundsException ex)
								{
									ex.printStackTrace();
								}
								strip = Util.stripNumber(strip,ContactGroupEditor.country_code,Boolean.parseBoolean(ContactGroupEditor.isFormat));
								// Derived from the already stripped text with the format flag
								// flipped, so both forms are looked up.
								String alternateStrip = Util.stripNumber(strip,ContactGroupEditor.country_code,!Boolean.parseBoolean(ContactGroupEditor.isFormat));

								boolean goodLen = Util.validNumberLength(strip);
								boolean notNumber = isNumber(strip);
								
								Contact curcon = new Contact();
								curcon.setPhone(strip);
								curcon.setCreateDate(newtime);
								curcon.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
								if(groups != null && groups.length > 0)
								{
									for(long group : groups)
									{
										curcon.addGroup(group);
									}
								}
								if(firstNameIndex != -1)
									if(firstNameIndex >= line.length)
										curcon.setFirstName(line[0]);
									else
										curcon.setFirstName(line[firstNameIndex]);
								if(lastNameIndex != -1)
									if(lastNameIndex >= line.length)
										curcon.setLastName(line[line.length - 1]);
									else
										curcon.setLastName(line[lastNameIndex]);
								if(nameIndex != -1)
								{
									String name = "";
									
									if(nameIndex < line.length)
										name = line[nameIndex];
									else
										name = line[line.length - 1];
									
									// A name with a space is split at the first space: "Ann Marie
									// Lee" gives first name "Ann" and last name " Marie Lee",
									// keeping the leading space. A value of only spaces splits
									// into an empty array and sets nothing.
									if(name.contains(" "))
									{
										if(name.split(" ").length > 0)
										{
											curcon.setFirstName(name.split(" ")[0]);
											curcon.setLastName(name.substring(name.indexOf(" ")));
										}
									}
									else
									{
										// A one-word name becomes the first name unless the cell
										// is empty; a nameIndex past the line end falls back to
										// the first column.
										if(nameIndex < line.length)
										{
											try
											{
												if(!line[nameIndex].equals(""))
													curcon.setFirstName(line[nameIndex]);
											}
											catch(Exception ex)
											{
												ex.printStackTrace();
											}
										}
										else
											curcon.setFirstName(line[0]);
									}
								}
								
								if (goodLen && notNumber) 
								{
									boolean inserted;
									try
									{
										Contact removedContact = ContactUtil.getInstance().getContact(service.getRemovedDB(), strip);
										Contact removedAlternateContact = ContactUtil.getInstance().getContact(service.getRemovedDB(), alternateStrip);
										
										if(removedContact != null || removedAlternateContact != null)
										{
											optOut++;
											count--;
											inserted = false;
										}
										else
										{
											Contact newContact = ContactUtil.getInstance().getContact(db, strip);
											Contact altContact = ContactUtil.getInstance().getContact(db, alternateStrip);
											
											if(newContact != null || altContact != null)
											{
												if(newContact != null)
													curcon.setId(newContact.getId());
												else
													curcon.setId(altContact.getId());
												if(dupes.contains(strip)&&dupes.contains(alternateStrip))
												{
													dup++;
													nots++;
												}
												else
												{
													dupes.add(strip);
													curcon.importUpdate(db, groups, null, null);
													curcon.update(db);
													upd++;
												}
												inserted = true;
											}
											else
											{
												if (isImportOptin) {
													curcon.setFirstText(curcon
															.getCreateDate());
												}
												inserted = curcon
														.insertWithCreateStatement(db) == -1L;
												dupes.add(strip);
												if (isImportOptin) {
													TimedFollowupHandler followupHandler = service
															.getTimedFollowupHandler();
													if (followupHandler != null) {
														followupHandler
																.addToDBNoThread(
																		curcon.getPhone(),
																		curcon.getFirstText());
													}
												}
											}
										}
									}
									catch (SQLiteConstraintException exc)
									{
										if(!dupes.contains(strip))
										{
											dupes.add(strip);
											curcon.importUpdate(db, groups, null, null);
											upd++;
										}
										else
										{
											dup++;
											nots++;
										}
										inserted = true;
									}
									if (!inserted) count++;
								}
								else
								{
									if(!notNumber) { innum++; nots++;}
									else if(!goodLen) {inlen++; nots++;}
								}
								i++;
							}
						}
					}
					reader.close();
				} 
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
					service.sendLabelText("CSVImportFailed");
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					service.sendLabelText("CSVImportFailed");
				}
				// Ends the last batch and clears dupes whether the read succeeded or failed.
				db.endBatch();
				dupes.clear();
				CoreService.bigOperation = false;
				
				service.sendLabelText("CSVImportFinishedCloseDialog");
				service.ForceFullUpdateNoThread();

				finalizeImportandDialog(service, parentAct, count, (int) nots, dup, optOut, inlen, innum, dialog, upd, groups, action, runScrub);
				service.sendLabelText(count + " Contacts Added,  " + nots+ " Numbers Not Added, " + dup + " Contacts updated.");
				
				service.checkForUnProcessedMessages();
				System.gc();
				service.setRemovedCheckerManualCheck(true);
				service.isImporting(false);
				// action runs through service.post after the flags are reset;
				// finalizeImportandDialog receives it too but only passes runScrub on to the scrub
				// warning.
				if(action != null)
					service.post(new Runnable()
					{
						@Override
						public void run() {
							action.run();
						}
					});
				
			}

		}, 250);
	}
	
	/**
	 * True when the header contains phone, mobile or number in any case, such as "Phone Number" or
	 * "MOBILE".
	 */
	private static boolean isPhoneHeader(String headr)
	{
		if(headr == null)
			return false;
		
		return headr.toLowerCase(SBTConstants.CURRENT_LOCALE).contains("phone") || headr.toLowerCase(SBTConstants.CURRENT_LOCALE).contains("mobile") || headr.toLowerCase(SBTConstants.CURRENT_LOCALE).contains("number");
	}
	/**
	 * True for headers such as "First Name" or "firstname" that contain both name and first.
	 */
	private static boolean isFirstNameHeader(String headr)
	{
		if(headr == null)
			return false;
		
		return headr.toLowerCase(SBTConstants.CURRENT_LOCALE).contains("name") && headr.toLowerCase().contains("first");
	}
	/**
	 * True for headers that contain both name and last, such as "Last Name".
	 */
	private static boolean isLastNameHeader(String headr)
	{
		if(headr == null)
			return false;
		
		return headr.toLowerCase(SBTConstants.CURRENT_LOCALE).contains("name") && headr.toLowerCase().contains("last");
	}
	/**
	 * True for any header containing name, which also covers first and last name headers.
	 */
	private static boolean isNameHeader(String headr)
	{
		if(headr == null)
			return false;
		
		if(headr.toLowerCase(SBTConstants.CURRENT_LOCALE).contains("name"))
			return true;
		
		return false;
	}

	/**
	 * Returns true when any group in groups other than the all-contacts group is missing from the
	 * contact's groups. For groups {all-contacts, 5} and a contact in only all-contacts, group 5
	 * is missing, so the result is true. groups must not be null.
	 */
	static public boolean needsUpdate(final Contact curcon, final long[] groups)
	{
		boolean needsUpdate = false;

		Set<Long> conGroups = curcon.getGroups();

		for(long groupID : groups)
		{
			if(groupID != DBConst.ALL_CONTACTS_GROUP_ID) {
				if(!conGroups.contains(groupID))
				{
					needsUpdate = true;
					break;
				}
			}
		}

		return needsUpdate;
	}

	/**
	 * Imports custs[y] with names[y] into the all-contacts group and groupID, adding its results
	 * to importCounts so several calls can share one tally. Numbers are used as given, without
	 * stripping, and existing contacts are looked up within groupID only. Nothing is imported
	 * unless both arrays are non-null, and names needs at least as many entries as custs. The
	 * caller must have created dupes and manages the importing flags.
	 */
	public static void performStringArrayImport(final CoreService service, final SqlDb db, final long groupID, final String[] custs, final String[] names, 
			final BizImportProgressDialog dialog,ImportCounts importCounts,final boolean isOptin)
	{
		boolean inserted = false;
		
		// Resets the shared group-duplicate count and contact list kept in WebConst before this
		// run.
		WebConst.duplicatesInGrp = 0;
		
		Contact curcon = new Contact();
		
		if(WebConst.contactsList.size() > 0)
			WebConst.contactsList.clear();
		
		final long newtime = System.currentTimeMillis();
		
		CoreService.bigOperation = true;
		
		db.startBatch();
		
		if (dialog != null)
			dialog.setProgressBarMax(importCounts.totalEst);

		int i = 0;
		String strip;
		String firstName = "";
		String lastName = "";
		String alternateStrip;
		
		if(custs != null && names != null)
		{
			for(int y = 0;  y < custs.length; y++)
			{
				// Commits every 10 numbers: i is checked before the increment, so the first batch
				// holds entries 0 to 9 and the commit happens as entry 10 begins.
				if (i >= 10)
				{
					i = 0;
					db.endBatch();
					db.startBatch();
					updateImportDialog(service, dialog, importCounts.count, (int) importCounts.notAdded, importCounts.duplicate, importCounts.optOut, importCounts.invalidLength, importCounts.invalidNumber, importCounts.updated);
				}
				
				i++;
				strip = custs[y];

				boolean goodLen = Util.validNumberLength(strip);
				boolean notNumber = isNumber(strip);

				firstName = "";
				lastName = "";
				// A name with a space is split at the first space, the rest including that space
				// becoming the last name; a name without a space is all first name, and an empty
				// one sets no name.
				if(!Util.isEmpty(names[y]))
				{
					if(names[y].contains(" "))
					{
						firstName = names[y].split(" ")[0];
						lastName = names[y].substring(names[y].indexOf(" "));
					}
					else
					{
						firstName = names[y];
					}
				}
				curcon = new Contact();
				curcon.setPhone(strip);
				curcon.setCreateDate(newtime);
				curcon.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
				curcon.addGroup(groupID);
				if(!Util.isEmpty(firstName))
					curcon.setFirstName(firstName);
				if(!Util.isEmpty(lastName))
					curcon.setLastName(lastName);
				
				Contact altCon = new Contact();
					
				// When isFormat is "true" the alternate form is the unformatted strip, otherwise
				// the formatted one, so the two lookups below cover both forms.
				if (ContactGroupEditor.isFormat.equalsIgnoreCase("true"))
				{
					altCon.setPhone(Util.stripNumber(strip,ContactGroupEditor.country_code,false));
					altCon.setCreateDate(newtime);
					altCon.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
					altCon.addGroup(groupID);

					alternateStrip = Util.stripNumber(strip,ContactGroupEditor.country_code,false);
					if(!Util.isEmpty(firstName))
						altCon.setFirstName(firstName);
					if(!Util.isEmpty(lastName))
						altCon.setLastName(lastName);
				}
				else
				{
					alternateStrip = Util.stripNumber(strip,ContactGroupEditor.country_code,true);
					altCon.setPhone(Util.stripNumber(strip,ContactGroupEditor.country_code,true));
					altCon.setCreateDate(newtime);
					altCon.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
					altCon.addGroup(groupID);
					if(!Util.isEmpty(firstName))
						curcon.setFirstName(firstName);
					if(!Util.isEmpty(lastName))
						curcon.setLastName(lastName);
				}
				
				if (goodLen && notNumber) 
				{
					try
					{
						// A match in the removed database under either form is counted as an
						// opt-out; count drops here and rises again below because inserted stays
						// false.
						Contact removedContact = ContactUtil.getInstance().getContact(service.getRemovedDB(), strip);
						Contact removedAlternateContact = ContactUtil.getInstance().getContact(service.getRemovedDB(), alternateStrip);
						
						if(removedContact != null || removedAlternateContact != null)
						{
							importCounts.optOut++;
							importCounts.count--;
						}
						else
						{
							// Existing contacts are only matched inside groupID, so a number
							// present in another group is inserted here as a new row.
							Contact newContact = ContactUtil.getInstance().CheckContactByGroupId(db, strip,groupID);
							Contact altContact = ContactUtil.getInstance().CheckContactByGroupId(db, alternateStrip,groupID);
							if(newContact != null || altContact != null)
							{
								inserted = true;
								if(newContact != null)
									curcon.setId(newContact.getId());
								else
									curcon.setId(altContact.getId());
								if(dupes.contains(strip)&&dupes.contains(alternateStrip))
								{
									importCounts.duplicate++;
									importCounts.notAdded++;
								}
								else
								{
									dupes.add(strip);
									// Existing contacts receive this row's names along with the
									// group.
									curcon.importUpdate(db, new long[]{groupID}, curcon.getFirstName(), curcon.getLastName());
									curcon.update(db);
									importCounts.updated++;
								}
							}
							else
							{
								if (isOptin) {
									curcon.setFirstText(System
											.currentTimeMillis());
								}
								inserted = curcon.insertWithCreateStatement(db) == -1L;
								if (isOptin) {
									TimedFollowupHandler followupHandler = service
											.getTimedFollowupHandler();
									if (followupHandler != null) {
										followupHandler.addToDBNoThread(
												curcon.getPhone(),
												curcon.getFirstText());
									}
								}
								// Makes sure the set exists before adding, though the lookups
								// above already used it.
								if(dupes == null)
									dupes = new HashSet<String>();
								dupes.add(strip);
							}
						}
					}
					catch (SQLiteConstraintException exc)
					{
						if(!dupes.contains(strip))
						{
							dupes.add(strip);
							curcon.importUpdate(db, new long[]{groupID}, null, null);
							importCounts.updated++;
						}
						else
						{
							importCounts.duplicate++;
							importCounts.notAdded++;
						}
						inserted = true;
					}
					catch (Throwable th)
					{
						th.printStackTrace();
					}
					if (!inserted) 
						importCounts.count++;

				}
				else
				{
					if(!notNumber) { importCounts.invalidNumber++; importCounts.notAdded++;}
					else if(!goodLen) {importCounts.invalidLength++; importCounts.notAdded++;}
				}

				// inserted lives outside the loop, so it is reset for the next number.
				inserted = false;
			}
		}
		
		db.endBatch();
	}
	
	/**
	 * Imports custs with names into the first entry of groups only, then shows the summary and
	 * posts action. groups must hold at least one id and custs must not be null, since its length
	 * sets the estimate.
	 */
	public void importFromStringArrayToGroups(final CoreService service, final Activity parentAct, final long[] groups, 
			final String[] custs, final String[] names,	final BizImportProgressDialog dialog,final boolean isOptin,final Runnable action)
	{
		ThreadTimer.runOneTimeThreadAfter(new Runnable() 
		{
			@Override
			public void run() 
			{
				// performStringArrayImport reads dupes without creating it, so it is set up here
				// first.
				if(dupes == null)
					dupes = new HashSet<String>();
				final SqlDb db = service.getMainDb();
				service.isImporting(true);
				service.setRemovedCheckerManualCheck(false);
				CoreService.bigOperation = true;
				
				ImportCounts importCounts = new ImportCounts();
				importCounts.totalEst = custs.length;

				performStringArrayImport(service, db, groups[0], custs, names, dialog, importCounts,isOptin);
				
				dupes.clear();
				CoreService.bigOperation = false;
				
				service.sendLabelText("CSVImportFinishedCloseDialog");
				service.ForceFullUpdateNoThread();

				finalizeImportandDialog(service, parentAct, importCounts.count, (int)importCounts.notAdded, importCounts.duplicate, importCounts.optOut, importCounts.invalidLength, importCounts.invalidNumber, dialog, importCounts.updated, groups, action,null);

				service.sendLabelText(importCounts.count + " Contacts Added,  " + importCounts.notAdded+ " Numbers Not Added, " + importCounts.duplicate + " Contacts updated.");
				service.checkForUnProcessedMessages();
				System.gc();
				service.setRemovedCheckerManualCheck(true);
				service.isImporting(false);
				if(action != null)
					service.post(action);
			}
		}, 250);
	}
	
	/**
	 * Imports contacts grouped in intent extras: the "ContactGroupList" names each pick an
	 * existing group or create a user group, and each group imports the "ContactList_" and
	 * "ContactNameList_" arrays suffixed with its name. One ImportCounts gathers totals over all
	 * groups, and the summary reports how many groups were created.
	 */
	public void importFromIntent(final CoreService service, final Activity parentAct,
			final Intent intent, final BizImportProgressDialog dialog,
			final boolean isOptIn, final Runnable action) {
		ThreadTimer.runOneTimeThreadAfter(new Runnable() {
			@Override
			public void run() {
				if (dupes == null)
					dupes = new HashSet<String>();
				final SqlDb db = service.getMainDb();
				service.isImporting(true);
				final GroupUtil groupUtil = GroupUtil.getInstance();
				service.setRemovedCheckerManualCheck(false);
				CoreService.bigOperation = true;
				
				String[] groupNames = intent
						.getStringArrayExtra("ContactGroupList");
				
				ImportCounts importCounts = new ImportCounts();
				// The estimate comes from "TotalContactCount" and is 0 when the extra is absent.
				importCounts.totalEst = intent.getIntExtra("TotalContactCount", 0);
				
				long[] ids = new long[groupNames.length];
				int groupsCreated = 0;
				for (int i = 0; i < groupNames.length; i++) {
					ContactGroup group = groupUtil.getContactGroup(db,
							groupNames[i]);
					// A missing group is created and inserted first so that its id exists for the
					// contacts.
					if (group == null) {
						group = new ContactGroup();
						group.setName(groupNames[i]);
						group.setUserCreated(true);
						group.insert(db);
						groupsCreated++;
					}
					String[] phoneNumbers = intent.getStringArrayExtra("ContactList_"+ groupNames[i]);
					String[] names = intent.getStringArrayExtra("ContactNameList_" + groupNames[i]);
					
					performStringArrayImport(service, db, group.getId(), phoneNumbers, names, dialog, importCounts, isOptIn);
					
					ids[i] = group.getId();
					
					// Clearing after each group means a number repeated in two groups is not
					// treated as a duplicate.
					dupes.clear();
				}
				
				CoreService.bigOperation = false;
				
				service.sendLabelText("CSVImportFinishedCloseDialog");
				service.ForceFullUpdateNoThread();
			
				// The scrub warning and action are handled by finalizeIntentImportandDialog, which
				// needs a non-null dialog for its context.
				finalizeIntentImportandDialog(service, parentAct, importCounts.count, (int)importCounts.notAdded, importCounts.duplicate, importCounts.invalidLength, importCounts.invalidNumber, dialog, importCounts.updated, ids, action, true,groupsCreated);
				
				service.sendLabelText(importCounts.count + " Contacts Added,  " + importCounts.notAdded+ " Numbers Not Added, " + importCounts.duplicate + " Contacts updated.");
				service.checkForUnProcessedMessages();
				System.gc();
				service.setRemovedCheckerManualCheck(true);
				service.isImporting(false);
			}
		}, 250);
	}

	/**
	 * Imports the "phone" value of each JSON object in custs into the all-contacts group plus
	 * groups, then posts action. The summary dialog is shown only when dialog is non-null.
	 */
	public void importFromWebArray(final CoreService service, final Activity parentAct,
			final long[] groups, final JSONArray custs,
			final BizImportProgressDialog dialog,final Runnable action) 
	{
		ThreadTimer.runOneTimeThreadAfter(new Runnable() 
		{
			@Override
			public void run() 
			{
				float nots = 0;
				int dup = 0;
				int inlen = 0;
				int innum = 0;
				int count = 0;
				int upd=0;
				int optOut=0;
				
				if(dupes == null)
					dupes = new HashSet<String>();
				final SqlDb db = service.getMainDb();
				service.isImporting(true);
				service.setRemovedCheckerManualCheck(false);
				CoreService.bigOperation = true;

				boolean add = false;
				String strip;
				String src;
				final long newtime = System.currentTimeMillis();

				float j = 0;

				int length = custs.length();

				if (dialog != null)
					dialog.setProgressBarMax(length);
				db.startBatch();
				for (int i = 0; i < length; i++) 
				{
					
					src="";
					
					// A row that is not an object or lacks "phone" leaves src empty; the error is
					// dropped and the row then fails the number checks.
					try
					{
						 JSONObject  row = custs.getJSONObject(i);
						 src = row.getString("phone");
					}
					catch(JSONException e) {}
					
					// j counts every row, valid or not, and a commit happens as each tenth row
					// starts.
					if (j >= 10)
					{
						j = 0;
						db.endBatch();
						db.startBatch();
						updateImportDialog(service, dialog, count, (int) nots, dup, optOut, inlen, innum,upd);
					}
					strip = Util.stripNumber(src);

					boolean goodLen = Util.validNumberLength(strip);
					boolean notNumber = isNumber(strip);

					Contact curcon = new Contact();
					curcon.setPhone(strip);
					curcon.setCreateDate(newtime);
					curcon.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
					if(groups != null && groups.length > 0)
					{
						for(long group : groups)
						{
							curcon.addGroup(group);
						}
					}
					if (goodLen && notNumber) 
					{
						try
						{
							if(ContactUtil.getInstance().getContact(service.getRemovedDB(), strip) != null)
							{
								optOut++;
								count--;
							}
							else
							{
								add = curcon.insertWithCreateStatement(db) == -1L;
								dupes.add(strip);
							}
						}
						catch (SQLiteConstraintException exc)
						{
							if(!dupes.contains(strip))
							{
								dupes.add(strip);
								curcon.importUpdate(db, groups, null, null);
								upd++;
							}
							else
							{
								dup++;
								nots++;
							}
							add = true;
						}
						if (!add) count++;
					}
					else
					{
						if(!notNumber) { innum++; nots++;}
						else if(!goodLen) {inlen++; nots++;}
					}

					++j;
					add = false;
				}
				db.endBatch();
				dupes.clear();
				
				CoreService.bigOperation = false;
				
				service.sendLabelText("CSVImportFinishedCloseDialog");
				service.ForceFullUpdateNoThread();
				
				// Without a progress dialog there is no summary, so the scrub warning is not
				// offered either.
				if(dialog!=null)
				{
					finalizeImportandDialog(service, parentAct, count, (int) nots, dup, optOut, inlen, innum, dialog, upd, groups, action,null);
				}
				service.sendLabelText(count + " Contacts Added,  " + nots + " Numbers Not Added, " + dup + " Contacts updated.");

				service.checkForUnProcessedMessages();
				System.gc();
				service.setRemovedCheckerManualCheck(true);
				service.isImporting(false);
				if(action != null)
					service.post(action);
			}
		}, 250);
	}
	
	/**
	 * Like importFromWebArray but also reads "first_name" and "last_name", storing them on new
	 * contacts and passing them to importUpdate for existing ones.
	 */
	public void importFromWebArrayToGroups(final CoreService service, final Activity parentAct,
			final long[] groups, final JSONArray custs,
			final BizImportProgressDialog dialog,final Runnable action) 
	{
		ThreadTimer.runOneTimeThreadAfter(new Runnable() 
		{
			@Override
			public void run() 
			{
				float nots = 0;
				int dup = 0;
				int inlen = 0;
				int innum = 0;
				int count = 0;
				int upd=0;
				int optOut=0;
				
				if(dupes == null)
					dupes = new HashSet<String>();
				final SqlDb db = service.getMainDb();
				service.isImporting(true);
				service.setRemovedCheckerManualCheck(false);
				CoreService.bigOperation = true;

				boolean add = false;
				String strip;
				String src;
				String first_name;
				String last_name;
				final long newtime = System.currentTimeMillis();

				float j = 0;

				int length = custs.length();

				if (dialog != null)
					dialog.setProgressBarMax(length);
				db.startBatch();
				for (int i = 0; i < length; i++) 
				{
					
					src="";
					first_name ="";
					last_name="";
					// Keys are read in order, so a missing last name still keeps the phone and
					// first name, while a missing phone leaves all three empty.
					try
					{
						JSONObject  row = custs.getJSONObject(i);
						src = row.getString("phone");
						first_name = row.getString("first_name");
						last_name = row.getString("last_name");
					}
					catch(JSONException e) {}
					
					if (j >= 10)
					{
						j = 0;
						db.endBatch();
						db.startBatch();
						updateImportDialog(service, dialog, count, (int) nots, dup, optOut, inlen, innum,upd);
					}
					strip = Util.stripNumber(src);

					boolean goodLen = Util.validNumberLength(strip);
					boolean notNumber = isNumber(strip);

					Contact curcon = new Contact();
					curcon.setPhone(strip);
					curcon.setCreateDate(newtime);
					curcon.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
					
					if(!Util.isEmpty(first_name))
						curcon.setFirstName(first_name);
					if(!Util.isEmpty(last_name))
						curcon.setLastName(last_name);
					
					if(groups != null && groups.length > 0)
					{
						for(long group : groups)
						{
							curcon.addGroup(group);
						}
					}
					if (goodLen && notNumber) 
					{
						// Each branch logs the number with a tag naming the branch taken.
						Log.e("dupes if", strip);
						try
						{
							if(ContactUtil.getInstance().getContact(service.getRemovedDB(), strip) != null)
							{
								Log.e("dupes try if", strip);
								optOut++;
								count--;
							}
							else
							{
								Log.e("dupes try else", strip);
								add = curcon.insertWithCreateStatement(db) == -1L;
								dupes.add(strip);
							}
						}
						catch (SQLiteConstraintException exc)
						{
							if(!dupes.contains(strip))
							{
								Log.e("dupes catch if", strip);
								dupes.add(strip);
								curcon.importUpdate(db, groups, curcon.getFirstName(), curcon.getLastName());
								upd++;
							}
							else
							{
								Log.e("dupes catch\t else", strip);
								dup++;
								nots++;
							}
							add = true;
						}
						if (!add) count++;
					}
					else
					{
						Log.e("dupes else", strip);
						if(!notNumber) { innum++; nots++;}
						else if(!goodLen) {inlen++; nots++;}
					}

					++j;
					add = false;
				}
				db.endBatch();
				dupes.clear();
				
				
				CoreService.bigOperation = false;
				
				service.sendLabelText("CSVImportFinishedCloseDialog");
				service.ForceFullUpdateNoThread();
				
				if(dialog!=null)
				{
					finalizeImportandDialog(service, parentAct, count, (int) nots, dup, optOut, inlen, innum, dialog, upd, groups, action,null);
				}
				service.sendLabelText(count + " Contacts Added,  " + nots + " Numbers Not Added, " + dup + " Contacts updated.");

				service.checkForUnProcessedMessages();
				System.gc();
				service.setRemovedCheckerManualCheck(true);
				service.isImporting(false);
				if(action != null)
					service.post(action);
			}
		}, 250);
	}

	/**
	 * Imports vCard phone lines from the file at path: each line starting with TEL gives a phone
	 * through Util.getPhoneNumber, and other lines are ignored. Contacts go into the all-contacts
	 * group plus groups, with the same opt-out and duplicate handling as the CSV importers.
	 */
	public void importFromVCF(final CoreService service, final Activity parentAct,
			final String path, final long[] groups, final BizImportProgressDialog dialog) 
	{
		ThreadTimer.runOneTimeThreadAfter(new Runnable() 
		{
			@Override
			public void run() 
			{
				int count = 0;
				float nots = 0;
				int dup = 0;
				int inlen = 0;
				int innum = 0;
				int upd=0;
				int optOut=0;
				
				if(dupes == null)
					dupes = new HashSet<String>();
				final SqlDb db = service.getMainDb();
				service.isImporting(true);
				service.setRemovedCheckerManualCheck(false);
				
				String strip;

				boolean goodLen;
				boolean notNumber;
				boolean inserted = false;
				long newtime = System.currentTimeMillis();

				File file = new File(path);
				if (!file.exists()) 
				{
					service.sendLabelText("CSVImportFailed");
					return;
				}
				CoreService.bigOperation = true;
				if (dialog != null)
					dialog.setProgressBarMax(estimateTotalImportCount(file, false));
				try 
				{
					BufferedReader reader = new BufferedReader(new FileReader(file));
					String line = null;
					float i = 0;

					db.startBatch();
					while ((line = reader.readLine()) != null) 
					{
						// Commits every 10 numbers; i only rises for TEL lines that yield a phone,
						// matching what the estimate counts.
						if (i >= 10)
						{
							i = 0;
							db.endBatch();
							db.startBatch();
							updateImportDialog(service, dialog, count, (int) nots, dup, optOut, inlen, innum,upd);
						}
						if (line.startsWith("TEL"))
						{
							strip = Util.getPhoneNumber(line);
							// A TEL line without a usable number is skipped without counting
							// toward the batch.
							if (!strip.equals(""))
							{
								strip  = Util.stripNumber(strip);
								goodLen = Util.validNumberLength(strip);
								notNumber = isNumber(strip);

								Contact curcon = new Contact();
								curcon.setPhone(strip);
								curcon.setCreateDate(newtime);
								curcon.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
								if(groups != null && groups.length > 0)
								{
									for(long group : groups)
									{
										curcon.addGroup(group);
									}
								}
								if (goodLen && notNumber)
								{
									try
									{
										if(ContactUtil.getInstance().getContact(service.getRemovedDB(), strip) != null)
										{
											optOut++;
											count--;
										}
										else
										{
											inserted = curcon.insertWithCreateStatement(db) == -1L;
											dupes.add(strip);
										}
									}
									catch (SQLiteConstraintException exc)
									{
										if(!dupes.contains(strip))
										{
											dupes.add(strip);
											curcon.importUpdate(db, groups, null, null);
											upd++;
										}
										else
										{
											dup++;
											nots++;
										}
										inserted = true;
									}
									if (!inserted) count++;
								}
								else 
								{
									if(!notNumber) { innum++; nots++;}
									else if(!goodLen) {inlen++; nots++;}
								}

								++i;
								inserted = false;
							}
						}
					}
					reader.close();
				} 
				catch (FileNotFoundException e) 
				{
					e.printStackTrace();
					service.sendLabelText("CSVImportFailed");
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					service.sendLabelText("CSVImportFailed");
				}
				db.endBatch();
				dupes.clear();
				CoreService.bigOperation = false;
				
				service.sendLabelText("CSVImportFinishedCloseDialog");
				service.ForceFullUpdateNoThread();
				if(dialog!=null)
				{
					finalizeImportandDialog(service, parentAct, count, (int) nots, dup, optOut, inlen, innum, dialog,upd, groups,null,null);
				}
				
				service.sendLabelText(count + " Contacts Added,  " + nots+ " Numbers Not Added, " + dup + " Contacts updated.");

				service.checkForUnProcessedMessages();
				System.gc();
				service.setRemovedCheckerManualCheck(true);
				service.isImporting(false);
			}
		}, 250);
	}

	/**
	 * The vCard import with opt-in support: new contacts get a first-text time equal to their
	 * create time and are registered with the follow-up handler, runScrub goes to the summary's
	 * scrub warning, and action is posted when the run ends.
	 */
	public void importFromVCFWithAction(final CoreService service, final Activity parentAct,
			final String path, final long[] groups,
			final BizImportProgressDialog dialog,
			final boolean isImportOptin, final Runnable action, final Runnable runScrub) {
		ThreadTimer.runOneTimeThreadAfter(new Runnable() {
			@Override
			public void run() {
				int count = 0;
				float nots = 0;
				int dup = 0;
				int inlen = 0;
				int innum = 0;
				int upd = 0;
				int optOut = 0;

				if (dupes == null)
					dupes = new HashSet<String>();
				final SqlDb db = service.getMainDb();
				service.isImporting(true);
				service.setRemovedCheckerManualCheck(false);

				String strip;

				boolean goodLen;
				boolean notNumber;
				boolean inserted = false;

				File file = new File(path);
				if (!file.exists()) {
					service.sendLabelText("CSVImportFailed");
					return;
				}
				CoreService.bigOperation = true;
				long newtime = System.currentTimeMillis();
				if (dialog != null)
					dialog.setProgressBarMax(estimateTotalImportCount(file,
							false));
				try {
					BufferedReader reader = new BufferedReader(
							new FileReader(file));
					String line = null;
					float i = 0;

					db.startBatch();
					while ((line = reader.readLine()) != null) {
						if (i >= 10) {
							i = 0;
							db.endBatch();
							db.startBatch();
							updateImportDialog(service, dialog, count,
									(int) nots, dup, optOut, inlen, innum, upd);
						}
						if (line.startsWith("TEL")) {
							strip = Util.getPhoneNumber(line);
							if (!strip.equals("")) {
								strip = Util.stripNumber(strip);
								goodLen = Util.validNumberLength(strip);
								notNumber = isNumber(strip);

								Contact curcon = new Contact();
								curcon.setPhone(strip);
								curcon.setCreateDate(newtime);
								curcon.addGroup(DBConst.ALL_CONTACTS_GROUP_ID);
								if (groups != null && groups.length > 0) {
									for (long group : groups) {
										curcon.addGroup(group);
									}
								}
								if (goodLen && notNumber) {
									try {
										if (ContactUtil.getInstance()
												.getContact(
														service.getRemovedDB(),
														strip) != null) {
											optOut++;
											count--;
										} else {
											if (isImportOptin) {
												curcon.setFirstText(curcon
														.getCreateDate());
											}
											inserted = curcon
													.insertWithCreateStatement(db) == -1L;
											dupes.add(strip);
											if (isImportOptin) {
												TimedFollowupHandler followupHandler = service
														.getTimedFollowupHandler();
												if (followupHandler != null) {
													followupHandler
															.addToDBNoThread(
																	curcon.getPhone(),
																	curcon.getFirstText());
												}
											}
										}
									} catch (SQLiteConstraintException exc) {
										if (!dupes.contains(strip)) {
											dupes.add(strip);
											curcon.importUpdate(db, groups,
													null, null);
											upd++;
										} else {
											dup++;
											nots++;
										}
										inserted = true;
									}
									if (!inserted)
										count++;
								} else {
									if (!notNumber) {
										innum++;
										nots++;
									} else if (!goodLen) {
										inlen++;
										nots++;
									}
								}

								++i;
								inserted = false;
							}
						}
					}
					reader.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					service.sendLabelText("CSVImportFailed");
				} catch (IOException e) {
					e.printStackTrace();
					service.sendLabelText("CSVImportFailed");
				}
				db.endBatch();
				dupes.clear();
				CoreService.bigOperation = false;

				service.sendLabelText("CSVImportFinishedCloseDialog");
				service.ForceFullUpdateNoThread();
				if (dialog != null) 
					finalizeImportandDialog(service, parentAct, count, (int) nots, dup,
							optOut, inlen, innum, dialog, upd, groups, action,runScrub);
				
				service.sendLabelText(count + " Contacts Added,  " + nots
						+ " Numbers Not Added, " + dup + " Contacts updated.");

				service.checkForUnProcessedMessages();
				System.gc();
				service.setRemovedCheckerManualCheck(true);
				service.isImporting(false);
				
				
				// action is posted after the flags are reset, whether or not a summary dialog was
				// shown.
				if (action != null) {
					service.post(new Runnable() {
						@Override
						public void run() {
							action.run();
						}
					});
				}
			}
		}, 250);
	}
	
	/**
	 * Posts a progress update to the dialog through the service; it does nothing when dialog is
	 * null. Lines of the message are added only for non-zero counts.
	 */
	private static void updateImportDialog(final CoreService service, final BizImportProgressDialog dialog, final int c,final int na, final int dupe, final int optOut,final int inlen, final int innum,final int up)
	{
		if (dialog == null)
			return;
		service.post(new Runnable()
		{

			@Override
			public void run() {
				// Progress is imported plus updated plus duplicates plus both invalid counts;
				// opt-outs are left out. For c 5, up 2, dupe 1, inlen 1, innum 0 the bar shows 9.
				dialog.setProgressBarProgress(c+up+dupe+inlen+innum);
				dialog.setMessage(c
						+ " total contacts imported."
						+ (up > 0 ? "\n" + up + " contacts updated." : "")
						+ (na > 0 ? "\n" + na + " contacts NOT imported;" : "")
						+ (dupe > 0 ? "\n\n" + dupe + " duplicate(s) in file" : "")
						+ (optOut > 0 ? "\n" + optOut + " contacts NOT imported, existed in Opt-outs group." : "")
						+ (inlen > 0 ? "\n" + inlen + " invalid length" : "")
						+ (innum > 0 ? "\n" + innum + " invalid number(s)" : ""));
			}
			
		});
	}

	/**
	 * Picks the first group that is not the all-contacts group and falls back to 1, also when
	 * groups is null.
	 */
	private static long getCurrentGroupId(final long[] groups)
	{
		long result = 1;
		for (long group : groups == null ? new long[0] : groups)
		{
			// For groups {all-contacts, 7, 9} the result is 7.
			if(group != DBConst.ALL_CONTACTS_GROUP_ID)
			{
				result = group;
				break;
			}
		}
		return result;
	}

	/**
	 * Posts the final summary through the service: dismisses the progress dialog and shows a
	 * result dialog built on activity. When contacts were added the current group's scrub info is
	 * reset and OK leads to the landline scrub warning with runScrub; otherwise OK just closes it.
	 */
	@SuppressLint("SimpleDateFormat")
	private static void finalizeImportandDialog(final CoreService service, final Activity activity, final int c, final int na, final int dupe, final int optOut,
			final int inlen, final int innum, final BizProgressDialog dialog, final int up, final long[] groups, final Runnable action,final Runnable runScrub)
	{
		service.post(new Runnable()
		{

			@Override
			public void run() {
				BizProgressDialog result;
						
				result = new BizProgressDialog(activity);
				
				// With no activity no summary is shown; the later show call on null is caught and
				// ignored.
				if(activity != null)
				{
					result.setTitle("Import Finished");
					result.showProgressSpinner(false);
					result.setMessage(c + " total contacts imported."
							+ (up > 0 ? "\n" + up + " contacts updated." : "")
							+ (na > 0 ? "\n" + na + " contacts NOT imported;" : "")
							+ (dupe > 0 ? "\n\n" + dupe + " duplicate(s) in file" : "")
							+ (optOut > 0 ? "\n" + optOut + " contacts NOT imported, existed in Opt-outs group." : "")
							+ (inlen > 0 ? "\n" + inlen + " invalid length" : "")
							+ (innum > 0 ? "\n" + innum + " invalid number(s)" : ""));
				}
				else
				{
					result = null;
				}
				
				if(c > 0)
				{
					ContactGroup grp = GroupUtil.getInstance().getContactGroup(service.getMainDb(), getCurrentGroupId(groups));
					// The scrub info becomes "false:false:" followed by today's date as eight
					// digits, year then month then day.
					String newTimeStamp = "false:false:" + new SimpleDateFormat("yyyyMMdd").format(new Date());
					if(grp != null)
					{
						grp.setScrubInfo(newTimeStamp);
						grp.update(service.getMainDb());
					}
					if (result != null) {
						result.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,int arg1) {

								ScrubUtil.getInstance()
										.showLandlineScrubWarning(service, activity,
												groups, runScrub, null);
							}
						});
					}
				}
				else
				{
					if(result!=null)
					{
						result.setPositiveButton("OK", null);
					}
				}
				// Either dialog may be null or already gone; the errors are ignored so the
				// remaining steps still run.
				try {		dialog.dismiss(); 		} catch (Exception ex) {}
				try {		result.show(); 		} catch (Exception ex) {}
			
			}
			
		});
	}

	/**
	 * Posts the summary for intent imports, building the result dialog from dialog's context, so
	 * dialog must not be null. When contacts were added the current group's scrub info is reset
	 * and OK opens the landline scrub warning with action for both callbacks; otherwise OK posts
	 * action directly.
	 */
	@SuppressLint("SimpleDateFormat")
	private static void finalizeIntentImportandDialog(final CoreService service, final Activity activity, final int c, final int na, final int dupe,
			final int inlen, final int innum, final BizProgressDialog dialog, final int up, final long[] groups, final Runnable action,final boolean doScrub,final int groupsMade)
	{
		service.post(new Runnable()
		{

			@Override
			public void run() {
				final BizProgressDialog result = new BizProgressDialog(dialog.getContext());
				result.setTitle("Import Finished");
				result.showProgressSpinner(false);
				// The added-count line is left out when nothing was added, so the message may
				// start with a newline.
				result.setMessage(
						(groupsMade > 0 ? groupsMade + " groups created.\n" : "") + 
						(c > 0 ? c + " total contacts imported.": "")
							+ (up > 0 ? "\n" + up + " contacts updated." : "")
							+ (na > 0 ? "\n" + na + " contacts NOT imported;" : "")
							+ (dupe > 0 ? "\n\n" + dupe + " duplicate(s) in file" : "")
							+ (inlen > 0 ? "\n" + inlen + " invalid length" : "")
							+ (innum > 0 ? "\n" + innum + " invalid number(s)" : ""));
				
				if(c > 0)
				{
					ContactGroup grp = GroupUtil.getInstance().getContactGroup(service.getMainDb(), getCurrentGroupId(groups));
					String newTimeStamp = "false:false:" + new SimpleDateFormat("yyyyMMdd").format(new Date());
					grp.setScrubInfo(newTimeStamp);
					grp.update(service.getMainDb());
				}
				result.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if(c > 0) {
							ScrubUtil.getInstance().showLandlineScrubWarning(service, dialog.getContext(), groups, action,action);
						}
						else
						{
							if(action != null)
								service.post(action);
						}
					}	
				});
				
				try {		dialog.dismiss(); 		} catch (Exception ex) {}
				result.show();
			}
			
		});
	}

	/**
	 * Running totals for string-array imports, passed by reference so several
	 * performStringArrayImport calls add to one tally. notAdded is a float and is narrowed to int
	 * for display, and totalEst sets the progress maximum.
	 */
	private class ImportCounts
	{
		int totalEst;
		int count;
		float notAdded;
		int duplicate;
		int optOut;
		int invalidLength;
		int invalidNumber;
		int updated;
	}
}
