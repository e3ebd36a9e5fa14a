/*
 * Appends timestamped log lines to files in a logs folder under the app's data directory, and
 * reads them back as one byte array. init must run first: it stores the context, package name and
 * folder, and the file index saved in default shared preferences; until then writeLog returns
 * without writing. Each write picks the current file, moves to the next index when the message
 * would push that file past 65535 bytes, and saves the index back to preferences. getLogFile
 * gathers the folder's .log files, rotates the list so reading starts after the current file, and
 * joins their text.
 */
package com.garletra.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public final class LoggerFile
{
	private static String	packageName;
	private static String	logDirSuffix	= "/logs/";
	private static String	indexKey		= "currentLogFileIndex";
	private static File		logDir;
	/**
	 * Reset on every write: true only when this write moved to a new index, so that file is opened
	 * to overwrite instead of append.
	 */
	private static boolean	fileRolled		= false;
	private static int		fileIndex;
	private static Context	context;
	
	/**
	 * Always returns 0, even when it skips because there is no context or catches an IOException.
	 * It is synchronized so that one call's index check, preference save and file write don't
	 * interleave with another call's.
	 */
	private static synchronized int writeLog(String tag, String message)
	{
		if(context == null)
			return 0;
		
		FileOutputStream fw = null;
		try
		{
			File currentFile = new File(logDir,currentFileName());
			int fileSize = (message == null)?0:message.length();
			if (currentFile.exists() && currentFile.length()+fileSize > 65535) {
				fileIndex++;
				fileRolled = true;
				// Starting from index 1, the index cycles 1, 2, 1, 2, so two files take turns and
				// each is overwritten when it is rolled into.
				if (fileIndex == 3) {
					fileIndex = 1;
				}
			} else
				fileRolled = false;
			
			int curIndex = fileIndex;
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor ed = pref.edit();
			// Saved on every write, rolled or not, so init resumes on the same file at the next
			// start.
			ed.putInt(indexKey, curIndex);
			ed.commit();

			// Rebuilt because fileIndex may have changed above.
			currentFile = new File(logDir,currentFileName());
			if(fileRolled)
			{
				fw = new FileOutputStream(currentFile,false);
			}
			else
			{
				fw = new FileOutputStream(currentFile,true);
			}

			Calendar c = Calendar.getInstance();
			// The date text follows the device locale.
			String date = "Date:" + c.getTime().toLocaleString();
			String threadId = "ThreadID:" + String.valueOf(Thread.currentThread().getId());
			String logTag = "Tag:"+tag;
			String msg = "Message:" + message;
			String logStr = date +" "+ threadId + " "+logTag +" "+ msg + "\n";
			fw.write(logStr.getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(fw != null)
			{
				try
				{
					fw.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return 0;
	}

	private static String currentFileName() {
		// Pads one-digit indexes, e.g. index 1 gives the package name plus .01.log.
		String strIndex = fileIndex<10?"0"+fileIndex:String.valueOf(fileIndex);		
		return packageName+"."+strIndex+".log";
	}

	/**
	 * The d, e, i, v and w overloads all write the same way and record no level; the Throwable
	 * overloads log only toString, not the stack trace.
	 */
	public static int d(String tag, String message)
	{
		return writeLog(tag, message);
	}

	public static int d(String tag, Throwable tr)
	{
		return writeLog(tag, tr.toString());
	}
	
	public static int e(String tag, String message)
	{
		return writeLog(tag, message);
	}

	public static int e(String tag, Throwable tr)
	{
		return writeLog(tag, tr.toString());
	}

	public static byte[] getLogFile()
	{
		StringBuilder strb = new StringBuilder();
		try
		{
			// Zero-padded names sort in index order, e.g. .01.log then .02.log; with fileIndex 1,
			// the rotate by -1 gives .02 then .01.
			List<File> allFiles = listLogFiles(logDir);
			// The file after the current one is the older, so the log starts there and reads oldest first.
			Collections.rotate(allFiles, -fileIndex);
			// The total is used only to presize the builder.
			int size = 0;
			for (File file : allFiles) {
				size=(int) file.length()+size;				
			}
			
			strb = new StringBuilder(size+1);			
			for (File file : allFiles) {
				String str = readFile(file);
				strb.append(str);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

		// A FileNotFoundException keeps the text appended before it; the bytes use the platform
		// default charset.
		return strb.toString().getBytes();
	}


	public static int i(String tag, String message)
	{
		return writeLog(tag, message);
	}

	public static int i(String tag, Throwable tr)
	{
		return writeLog(tag, tr.toString());
	}

	/**
	 * A null context clears the stored one, so later writes are skipped.
	 */
	static void init(Context ctx)
	{
		context = ctx;
		if(context!=null)
		{
			packageName = context.getPackageName();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			fileIndex = pref.getInt(indexKey, 1);
			
			logDir = new File(context.getApplicationInfo().dataDir + logDirSuffix);
			// Has no effect if the folder already exists.
			logDir.mkdir();
		}
	}
	
	/**
	 * Walks subfolders depth first, sorts each folder's entries by path, and keeps only names
	 * ending in .log.
	 */
	private static List<File> listLogFiles(File startFolder){
		ArrayList<File> arrayFiles = new ArrayList<File>();
		File fArray[] = startFolder.listFiles();
		Arrays.sort(fArray);
		for (File file : fArray) {
			if(file.isDirectory())
				arrayFiles.addAll(listLogFiles(file));
			else
				if(file.getName().endsWith(".log"))
					arrayFiles.add(file);
		}
		return arrayFiles;
	}

	private static String readFile(File file) throws FileNotFoundException {
		//Read text from file
		FileInputStream fIn = null;
		String ret = null;
		
		try
		{
			fIn = new FileInputStream(file);
	    	ret = readStream(fIn);
		}
		finally
		{
			if(fIn != null)
			{
				try
				{
					fIn.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
    	return ret;
	}

	private static String readStream(InputStream is) {
	    // Appends a newline after each line read, so line endings come back as newlines and a last
	    // line without one gains one.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line).append("\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            reader.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}

	public static int v(String tag, String message)
	{
		return writeLog(tag, message);
	}

	public static int v(String tag, Throwable tr)
	{
		return writeLog(tag, tr.toString());
	}

	public static int w(String tag, String message)
	{
		return writeLog(tag, message);
	}

	public static int w(String tag, Throwable tr)
	{
		return writeLog(tag, tr.toString());
	}

}
