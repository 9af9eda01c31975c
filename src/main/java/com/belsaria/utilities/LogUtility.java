/*
 * Writes timestamped log lines to standard output and appends them to import.log in a hidden
 * folder of the user's home directory. Each instance keeps its own previous timestamp and running
 * total. Every line therefore shows the seconds since that instance's last call and since its
 * first call, followed by the prefix and the message.
 */
package com.belsaria.utilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;

public class LogUtility {

	public boolean bDebug = true;
	public String sCustomMessagePrefix = "";
	
	/**
	 * Null until the first log call; after that it is updated on every call, even when bDebug
	 * suppresses output.
	 */
	private Long lOldTimestamp = null;
	private Double dTotTimestamp = null;
	/**
	 * The .talrarenJavaImporter directory is created when the first line is written.
	 */
	private String sLogFileName = System.getProperty("user.home") + System.getProperty("file.separator") + ".talrarenJavaImporter" + System.getProperty("file.separator") + "import.log";

	public LogUtility() {
		this.sCustomMessagePrefix = "";
	}

	public LogUtility(String prefix) {
		if (prefix != null) {
			this.sCustomMessagePrefix = prefix;
		}
	}

	/**
	 * The first call prints 0 for both figures; a call 2500 ms later prints Delta 2.500 and Tot
	 * 2.500, and another 500 ms after that prints Delta 0.500 and Tot 3.000.
	 */
	public void log(String message) {

		Calendar calendar = Calendar.getInstance();
		Date now = calendar.getTime();
		Long lCurrentTimestamp = new Long(now.getTime());
		String s = null;
		File logFile = null;
		FileWriter writer = null;

		if (this.lOldTimestamp == null) {
			this.lOldTimestamp = lCurrentTimestamp;
			this.dTotTimestamp = new Double(0);
		}
		Double dCurrentTimestamp = new Double(lCurrentTimestamp.doubleValue());
		Double dOldTimestamp = new Double(lOldTimestamp.doubleValue());
		Double dDelta = new Double(dCurrentTimestamp.doubleValue() - dOldTimestamp.doubleValue());
		dTotTimestamp = new Double(dTotTimestamp.doubleValue() + dDelta.doubleValue());

		s = String.format("( Delta: %10.3f secs - Tot: %10.3f)", new Double(dDelta.doubleValue() / 1000.0), new Double(dTotTimestamp.doubleValue() / 1000.0));

		if (sCustomMessagePrefix != null) {
			s = s + " " + sCustomMessagePrefix;
		}

		s = s + " - " + message;

		if (this.bDebug) {
			System.out.println(s);
			// write on log file
			logFile = new File(sLogFileName);
			logFile.getParentFile().mkdirs();
			try {
				// The file is opened in append mode and closed on each call, so lines from several
				// instances accumulate in the same file.
				writer = new FileWriter(logFile, true);
				writer.write( s + "\n");
				writer.flush();
			} catch (IOException e) {
				System.out.println("ERROR WRITING ON " + sLogFileName + " LOG FILE!");
				e.printStackTrace();
			} finally {
				if(writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						System.out.println("ERROR CLOSING " + sLogFileName + " LOG FILE!");
						e.printStackTrace();
					}
				}
			}
		}
		
		this.lOldTimestamp = lCurrentTimestamp;
	}

	/**
	 * Sends the full stack trace as one multi-line message under a single timestamp.
	 */
	public void log(Exception e) {
		
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		
		this.log(sw.toString());
	}
	
	public void cleanLogFile() {
		
		try {
			// create the file object
			File file = new File(sLogFileName);
			// Now Delete the file
			if (file.delete()) {
				// delete returns false both when the file is missing and when it cannot be
				// removed, and both cases print the failure text.
				System.out.println(file.getName() + " is deleted!");
			} else {
				System.out.println("Delete operation of file " + sLogFileName + " is failed.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
