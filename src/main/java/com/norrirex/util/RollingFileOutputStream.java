/*
 * Writes to an active file carrying a "-00" index and, once the thresholding byte count passes the
 * threshold, rotates the file. The constructor derives the base name and suffix, compiles a regex
 * matching indexed siblings, and opens the active file for appending. thresholdReached shifts
 * numbered backups up by one and drops the one at maxBackupIndex. It then renames the active file
 * to "-01", opens a fresh "-00" file and notifies an optional listener.
 */
package com.norrirex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.output.ThresholdingOutputStream;
import org.apache.commons.lang.SystemUtils;

public class RollingFileOutputStream extends ThresholdingOutputStream {

	private final File folder;
	private final String fileName;
	private final String fileSuffix;
	private final Pattern backupPattern;
	private final int maxBackupIndex;
	
	private Listener listener;
	private File currentFile;

	private OutputStream fos;
	private long existingFileLength;
	
	public RollingFileOutputStream(File file, int threshold, int maxBackupIndex) throws IOException {
		super(threshold);
		this.folder = file.getParentFile();
		
		String fullName = file.getName();
		String baseName = null;
		// Example: "app.log" gives base "app" and suffix ".log"; a name without a dot gets suffix
		// "".
		int lastDot = fullName.lastIndexOf('.');
		if (lastDot == -1) {
			baseName = fullName;
			fileSuffix = "";
		} else {
			baseName = fullName.substring(0, lastDot);
			fileSuffix = fullName.substring(lastDot);
		}
		// the active file always carries the "-00" index; backups are "-01" upwards
		if (baseName.endsWith("-00")) {
			this.fileName = baseName.substring(0, baseName.length() - 3);
		} else {
			this.fileName = baseName;
			file = new File(folder, baseName + "-00" + fileSuffix);
		}
		// \Q..\E quotes name and suffix literally, and group 1 captures the index, so "app-03.log"
		// yields 3; on Windows matching ignores case.
		String patternText = String.format("\\Q%s\\E-(\\d{2})\\Q%s\\E", this.fileName, fileSuffix);
		if (SystemUtils.IS_OS_WINDOWS) {
			this.backupPattern = Pattern.compile(patternText, Pattern.CASE_INSENSITIVE);
		} else {
			this.backupPattern = Pattern.compile(patternText);
		}
		
		if (maxBackupIndex > 99 || maxBackupIndex < 1) {
			throw new IllegalArgumentException(String.format("maxBackupIndex %d is out of range from 1 to 99.", maxBackupIndex));
		}
		this.maxBackupIndex = maxBackupIndex;
		
		if (!file.exists()) {
			file.createNewFile();
		}
		currentFile = file;
		fos = new FileOutputStream(file, true);
		existingFileLength = currentFile.length();
	}

	@Override
	protected synchronized OutputStream getStream() throws IOException {
		return fos;
	}

	@Override
	protected synchronized void thresholdReached() throws IOException {
		int lastIdx = 0;
		for (String entryName : folder.list()) {
			Matcher m = backupPattern.matcher(entryName);
			if (m.matches()) {
				int idx = Integer.parseInt(m.group(1));
				lastIdx = lastIdx > idx ? lastIdx : idx;
			}
		}
		// Going from the highest index down means each rename targets a slot already vacated: with
		// maxBackupIndex 3, "-03" is deleted, "-02" becomes "-03" and "-01" becomes "-02".
		for (int i = lastIdx; i >= 1; i--) {
			File backupFile = new File(folder, String.format("%s-%02d%s", fileName, i, fileSuffix));
			if (backupFile.exists()) {
				if (i == maxBackupIndex) {
					backupFile.delete();
				} else {
					backupFile.renameTo(new File(folder, String.format("%s-%02d%s", fileName, i + 1, fileSuffix)));
				}
			}
		}
		fos.close();
		currentFile.renameTo(new File(folder, fileName + "-01" + fileSuffix));
		// currentFile still names the "-00" path, so this opens a new empty file there without
		// appending.
		fos = new FileOutputStream(currentFile);
		
		resetByteCount();
		if (listener != null) {
			listener.newFileCreated(this);
		}
	}

	@Override
	public long getByteCount() {
		// Bytes already in the file when it was opened count too: 800 existing plus 300 written
		// reaches 1100.
		return existingFileLength + super.getByteCount();
	}
	
	@Override
	protected void resetByteCount() {
		// Cleared on rollover, so only bytes written to the new file count afterwards.
		existingFileLength = 0;
		super.resetByteCount();
	}

	public synchronized Listener getListener() {
		return listener;
	}

	public synchronized void setListener(Listener listener) throws IOException {
		this.listener = listener;
	}

	public interface Listener {
		void newFileCreated(RollingFileOutputStream rfos) throws IOException;
	}
}
