/*
 * Moves scored label/sample records between the app and CSV files. createCSV writes records from
 * SQliteGeter objects to a local file, and servletDownloadCSV fetches a CSV over HTTP, keeps a
 * copy under /sdcard and feeds the first two fields of each line to the shared PhraseList. Both
 * methods report success as a boolean and print I/O errors instead of throwing them.
 */
package com.telrara.intellisys.csv;

import android.content.Context;

import com.telrara.intellisys.sqliteform.SQliteGeter;
import com.belvivan.belvivan.util.PhraseList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class CSVLoader {
	/**
	 * Used only to hand to PhraseList.setContext during a download.
	 */
	Context context;
	
	public CSVLoader(Context context) {
		this.context=context;
		
	}

	/**
	 * Writes every entry with a score of at least 1 as a comma separated row.
	 */
	public boolean createCSV(String filePath,ArrayList<SQliteGeter> sqliteObject) {
		// Stays false for an empty list or an I/O error, and becomes true once the writer is
		// closed, even if no entry qualified.
		boolean result=false;
		try {
			
			if(sqliteObject.size()>0){
				FileWriter fw=null;
				BufferedWriter bw=null;

				// FileWriter overwrites any file already at filePath.
				fw = new FileWriter(filePath);
				bw = new BufferedWriter(fw);
				for (int count = 0; count < sqliteObject.size(); count++) {
					// Entries with a Score of 0 or below are left out. Each written row has nine
					// fields, each followed by a comma, so every line ends in a trailing comma.
					if (sqliteObject.get(count).Score >=1) {
						bw.write(sqliteObject.get(count).userID+",");
						bw.write(sqliteObject.get(count).phonenumber+",");
						bw.write(sqliteObject.get(count).catg_lab+",");
						bw.write(sqliteObject.get(count).sample_value+",");
						bw.write(sqliteObject.get(count).Stage+",");
						bw.write(sqliteObject.get(count).Score+",");
						// Only the message field is quoted when needed, e.g. say "hi", ok is
						// written as "say ""hi"", ok".
						bw.write(csvField(sqliteObject.get(count).incommingMessage)+",");
						bw.write(sqliteObject.get(count).indu+",");
						bw.write(sqliteObject.get(count).SyncDate+",");
						bw.newLine();
					}

				}

				bw.close();
				
				
				result=true;
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
			
		}
		
		
		return result;
	}
	
	/** A field holding a comma, quote or line break is quoted, its quotes doubled. */
	private static String csvField(String value) {
		// (?s) lets the dot match line breaks, so a value with a newline anywhere still matches.
		// Null and plain values are returned unchanged.
		if (value == null || !value.matches("(?s).*[,\"\r\n].*"))
			return value;
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Downloads the CSV file, stores it on the sd card and adds its
	 * label/sample pairs to the phrase list.
	 */
	public boolean servletDownloadCSV(String BASE_URL, String FILE_NAME) {
		
		boolean csvStatus=false;
		URL url=null;
		URLConnection con=null;
		try {
			url = new URL(BASE_URL + "/" + FILE_NAME);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		try {
			con = url.openConnection();
			// Only the connect wait is capped, at 5000 ms; no read timeout is set here.
			con.setConnectTimeout(5000);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		InputStream in=null;
		FileOutputStream fos=null;
		
		 try {
			in = con.getInputStream();
		 } catch (IOException e1) {
			 e1.printStackTrace();
		 }
		 // Without a stream nothing is read or written, and the method returns false.
		 if(in!=null)
		 {
		 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
		 PhraseList instance=PhraseList.getPhraseObj();
		 PhraseList.setContext(context);
		 // The copy is saved under a fixed /sdcard path with the same file name.
		 String DWL_FILE_PATH = "/sdcard/" + FILE_NAME;
		 PrintWriter outFile;
		 File file = new File(DWL_FILE_PATH);
		 // Both branches parse lines the same way. They differ in how the output file is opened
		 // and in when csvStatus turns true.
		 if (!file.exists()) {
	     try {
	    	fos = new FileOutputStream(DWL_FILE_PATH);
	     } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	     }
	        // If the file could not be opened, lines are still added to the phrase list but not
	        // copied.
	        outFile = fos != null ? new PrintWriter(fos) : null;
		     try {
		    	 while (true) {
					String line = bufferedReader.readLine();
					if (line == null)
						break;
					   // StringTokenizer skips empty fields, so ",a,b" gives label "a" and sample
					   // "b"; a line with fewer than two fields is skipped.
					   StringTokenizer values = new StringTokenizer(line,",");
					   if (values.countTokens() < 2)
						   continue;
					   String labelfromDatabase = values.nextToken();
															   
				       String samplefromDatabase = values.nextToken();
					   if (outFile != null)
						   outFile.println(line);
					   // Each pair is given to both add and addNew of the shared PhraseList.
					   instance.add(labelfromDatabase, samplefromDatabase);
					   instance.addNew(labelfromDatabase, samplefromDatabase);
					   // In this branch, success needs at least one line with two fields.
					   csvStatus=true;
		    	 }
		     } catch (IOException e) {
		    	 e.printStackTrace();
		     }
		 }else{
	    	 try {
				// PrintWriter(File) truncates the existing copy, so the downloaded content
				// replaces it.
				outFile = new PrintWriter(file);
			} catch (FileNotFoundException e) {
				
				outFile=null;
				e.printStackTrace();
			}
	    	 try {
				while (true) {

					String line = bufferedReader.readLine();
					if (line == null)
						break;
					StringTokenizer values = new StringTokenizer(line,",");
					if (values.countTokens() < 2)
						continue;
			       String labelfromDatabase = values.nextToken();
			       String samplefromDatabase = values.nextToken();
					if (outFile != null)
						outFile.println(line);
					instance.add(labelfromDatabase, samplefromDatabase);
					instance.addNew(labelfromDatabase, samplefromDatabase);

				}
				// Here success is set once the stream ends, even when no line had two fields.
				csvStatus=true;
			} catch (IOException e) {
				e.printStackTrace();
			}

		} //end else

		// PrintWriter buffers its output, so closing it flushes the copied lines to disk.
		if (outFile != null)
			outFile.close();
		instance.close();
		try {
			bufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// fos is set only in the branch that creates a new file; in the other branch the
		// PrintWriter owns its stream.
		if(fos!=null)
		{
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
		
		return csvStatus;
	}
}
