/*
 * Keeps a rolling in-memory log of timestamped status messages and saves it to a text file on
 * external storage, or in the app cache directory when storage is unavailable. Log puts each entry
 * at the front of a blocking deque shared with a background consumer thread. When the deque
 * reaches the size cap or the save period has passed, Log sets a volatile flag, and the consumer
 * checks that flag every 25 ms. The consumer takes a snapshot of the deque and writes each message
 * with writeUTF. Once the cap is reached, it moves the file to a numbered copy and drops the
 * archived entries. On construction the previous file is read back into the deque.
 */
package com.belvivan.belvivan.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class BTLogger {
	
	/**
	 * Queue size at which a save is forced and the current file is moved to a numbered copy.
	 */
	private final static int MAX_QUEUE_SIZE = 500;
	/**
	 * Milliseconds after lastSave beyond which every Log call requests a write.
	 */
	private final static long SAVE_PERIOD = 300000; // == 5min
	/**
	 * Set by writeLog on caller threads and cleared by the consumer thread; volatile so the
	 * polling loop sees the change.
	 */
	private volatile boolean write;
	private long lastSave;
	
	public final static String LOGFILE_PRE = "BelviVan/StatusLog";
	public final static String EXTENSION = ".txt";
	public final static String LOGFILE = LOGFILE_PRE + EXTENSION;
	public final static int ZIP_COUNT = 10;
	public final static String Z_EXT = ".zip";
	
	private final Context context;
	/**
	 * Decided once in setupLogger; every path built here uses the cache dir when true and external
	 * storage otherwise.
	 */
	private boolean useCacheDir;
	
	private LogProducer producer;
	
	/**
	 * setupLogger must run first because loadDequeFromDisk feeds entries through the producer it
	 * creates.
	 */
	public BTLogger(Context context) {
		this.context = context;
		setupLogger();
		loadDequeFromDisk();
		lastSave = System.currentTimeMillis();
	}
	
	/**
	 * Writes the whole current deque on the caller's thread, overwriting the log file.
	 */
	public void shutdown() {
		writeLogFile(getSet(producer.queue, new LinkedHashSet<Entry>()));
	}
	
	/**
	 * Reads strings with readUTF until one throws, appending each to the back of the deque. If the
	 * file cannot be opened, the deque is left as it was.
	 */
	private void loadDequeFromDisk() {
		File f;
		if (useCacheDir) f = new File(context.getCacheDir(), LOGFILE);
		else f = new File(Environment.getExternalStorageDirectory(), LOGFILE);
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new FileInputStream(f));
			String s = ois.readUTF();
			
			while (s != null) {
				producer.load(s);
				// Clearing s before the next read makes the loop end when readUTF throws at end of
				// file.
				s = null;
				
				try {
					s = ois.readUTF();
				} catch (Exception e) {
					// eof
				}
			}
			
			ois.close();
			
		} catch (Exception e1) {
			Util.closeStreams(ois);
		}
	}
	
	/**
	 * Joins messages newest first, since Log inserts at the head; no separator is added between
	 * entries.
	 */
	public String getLog() {
		StringBuilder sb = new StringBuilder();
		for (Entry line: producer.queue) {
			sb.append(line.message);
		}
		
		return sb.toString();
	}
	
	/**
	 * Empties the deque and deletes the current file; numbered copies are left in place.
	 */
	public void clearLog() {
		producer.clear();
		File f = new File((useCacheDir) ? context.getCacheDir() : Environment.getExternalStorageDirectory(), LOGFILE);
		f.delete();
	}
	
	private class LogProducer {
		
		private final BlockingDeque<Entry> queue;
		
		LogProducer(BlockingDeque<Entry> queue) {
			this.queue = queue;
		}
		
		/**
		 * New messages go to the front, so the deque runs newest first.
		 */
		public void log(String message) {
			try {
				queue.putFirst(new Entry(message));
			} catch (InterruptedException ex) {
			}
		}
		
		/**
		 * Loaded messages go to the back, keeping the newest-first order they were saved in.
		 */
		public void load(String message) {
			try {
				queue.put(new Entry(message));
			} catch (InterruptedException ex) {
			}
		}
		
		public void clear() {
			queue.clear();
		}
	}
	
	private class LogConsumer implements Runnable {
		private final BlockingDeque<Entry> queue;
		
		LogConsumer(BlockingDeque<Entry> queue) {
			this.queue = queue;
		}
		
		/**
		 * Clearing the flag before taking the snapshot means a request raised during a write
		 * triggers one more pass.
		 */
		public void run() {
			try {
				while (true) {
					if (write) {
						write = false;
						// copy of queue
						Set<Entry> logsCopy = (Set<Entry>) getSet(queue, new LinkedHashSet<Entry>());

						// too big?
						if (queue.size() >= MAX_QUEUE_SIZE) {
							// Writes the snapshot, moves the file to a numbered copy and removes
							// those entries, so the next snapshot holds only entries added
							// meanwhile.
							recycleNewLogFile(logsCopy);
							logsCopy = getSet(queue, new LinkedHashSet<Entry>());
						}

						// write to disk
						if (logsCopy.size() > 0) {
							writeLogFile(logsCopy);
						}
					}
				
					// sleep
					try {
						Thread.sleep(25);
					} catch (InterruptedException e) {
					}
				}
				
			} catch (Exception e) {
			}
		}
	} // end class consumer
	
	private class Entry {
		private final String message;
		
		Entry(String message) {
			this.message = message;
		}
	}
	
	/**
	 * Rewrites the file from scratch on each call; an IOException leaves the entries in memory
	 * only.
	 */
	private void writeLogFile(Set<Entry> logsCopy) {
		File f;
		if (useCacheDir) f = new File(context.getCacheDir(), LOGFILE);
		else f = new File(Environment.getExternalStorageDirectory(), LOGFILE);
		// Creates the folder that the log path needs before opening the stream.
		f.getParentFile().mkdirs();
		
		ObjectOutputStream os;
		try {
			os = new ObjectOutputStream(new FileOutputStream(f));
			
			for (Entry l: logsCopy) {
				os.writeUTF(l.message);
			}
			
			os.flush();;
			os.close();
			
		} catch (IOException e) {
		}
	}
	
	/**
	 * Copies the current file to the first missing name from StatusLog1.txt to StatusLog20.txt.
	 * For example, if 1 and 2 exist, the copy goes to StatusLog3.txt.
	 */
	private void recycleNewLogFile(Set<Entry> logsCopy) {
		// write out the old file
		writeLogFile(logsCopy);
		
		// now recycle
		if (useCacheDir) {
			File f = new File(context.getCacheDir(), LOGFILE);
			File f2 = null;
			// With ZIP_COUNT at 10 the bound is 21, so i runs from 1 to 20.
			for (int i = 1; i < ZIP_COUNT * 2 + 1; i++) {
				f2 = new File(context.getCacheDir(), LOGFILE_PRE + i + EXTENSION);
				
				if (!f2.exists()) {
					break;
				}
			}
			CopyFile(f2, f);
			f.delete();
			
		} else {
			File f = new File(Environment.getExternalStorageDirectory(), LOGFILE);
			File f2 = null;
			for (int i = 1; i < ZIP_COUNT * 2 + 1; i++) {
				f2 = new File(Environment.getExternalStorageDirectory(), LOGFILE_PRE + i + EXTENSION);
				
				if (!f2.exists()) {
					break;
				}
			}
			CopyFile(f2, f);
			f.delete();
		}
		
		// remove the archived entries from the queue
		producer.queue.removeAll(logsCopy);
	}
	
	public void writeLog() {
		write = true;
	}
	
	/**
	 * Drops four kinds of dialog status message, prefixes a timestamp, queues the entry and asks
	 * for a save when needsToSave allows.
	 */
	public void Log(String message) {

		// these messages are not logged
		if (message.contains("ExportDBFinishedCloseDialog") || message.contains("DBExportFailed")
				|| message.contains("CSVImportFinishedCloseDialog") || message.contains("CSVImportFailed")) {
			return;
		}

		message = getTimeStamp() + message;
		
		producer.log(message);
		
		// write to disk
		if (needsToSave()) {
			writeLog();
		}
	}
	
	/**
	 * True when the deque is at the cap, or once SAVE_PERIOD has passed since lastSave.
	 */
	private boolean needsToSave() {
		if (producer.queue.size() >= MAX_QUEUE_SIZE)
			return true;
		return System.currentTimeMillis() > lastSave + SAVE_PERIOD;
	}
	
	private void setupLogger() {
		useCacheDir = !Util.isStorageAvailable();
		
		// This one deque is shared by producer and consumer, and it is unbounded.
		BlockingDeque<Entry> queue = new LinkedBlockingDeque<Entry>();
		
		LogConsumer consumer = new LogConsumer(queue);
		
		Thread consumerThread = new Thread(consumer, "BT Log Thread");
		consumerThread.start();
		
		producer = new LogProducer(queue);
	}
	
	/**
	 * Copies input into output. If input cannot be opened, it returns without creating output.
	 */
	private static void CopyFile(File output, File input) {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis = new FileInputStream(input);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		bis = new BufferedInputStream(fis);

		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fos = new FileOutputStream(output);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try {
				bis.close();
			} catch (IOException e1) {
			}
			return;
		}
		bos = new BufferedOutputStream(fos);

		byte[] out = new byte[1024];

		try {
			int read;
			while ((read = bis.read(out)) >= 0) 
				bos.write(out, 0, read);
		
			bis.close();
			bos.flush();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Builds "[ MM-D-YYYY  H:MM  ] " with the month and minutes zero-padded and the day unpadded.
	 * For example, minute 5 becomes "05".
	 */
	private static String getTimeStamp() {
		Calendar cal = Calendar.getInstance();
		StringBuilder sb = new StringBuilder();
		sb.append("[ ");
		
		int t = cal.get(Calendar.MONTH) + 1;
		if (t < 10)
			sb.append("0");
		sb.append(t + "-");
		
		sb.append(cal.get(Calendar.DAY_OF_MONTH) + "-");
		sb.append(cal.get(Calendar.YEAR) + "  ");
		t = cal.get(Calendar.HOUR_OF_DAY);
		// The hour comes from HOUR_OF_DAY, so midnight, 0, shows as 12 and other hours show 1 to
		// 23 unchanged.
		if (t == 0) t = 12;
		sb.append(t + ":");
		t = cal.get(Calendar.MINUTE);
		if (t < 10)
			sb.append("0");
		sb.append(t + " ");
		
		sb.append(" ] ");
		
		return sb.toString();
	}
	
	/**
	 * Adds entries in deque order, newest first. Entry does not override equals, so repeated
	 * message texts are all kept.
	 */
	private static Set<Entry> getSet(BlockingDeque<Entry> queue, Set<Entry> logs) {
		if (queue.size() > 0) {
			for (Entry entry: queue)
				logs.add(entry);
		}
		return logs;
	}
}
