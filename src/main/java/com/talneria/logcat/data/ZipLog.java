/*
 * Packs a list of files into a single zip archive, each stored under its bare file name. Callers
 * set the source paths and the archive path, then call zip, which reports success as a boolean
 * rather than throwing. Files are streamed through a shared 4096-byte buffer, one entry per source
 * file, and both streams are closed in the finally block whatever happens.
 */
package com.talneria.logcat.data;

import com.veltatia.android.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipLog {

	private static Logger logger = Logger.getLogger(ZipLog.class);
	
	private static final int BUFFER = 4096;

	private String[] originalFiles;

	private String zipFile;

	public String[] getOriginalFiles() {
		return originalFiles;
	}

	public void setOriginalFiles(String[] originalFiles) {
		this.originalFiles = originalFiles;
	}

	public String getZipFile() {
		return zipFile;
	}

	public void setZipFile(String zipFile) {
		this.zipFile = zipFile;
	}

	public ZipLog() {

	}

	/**
	 * Returns false without touching disk when either input is missing, and also on any exception
	 * while writing, in which case a partial archive may remain at zipFile.
	 */
	public boolean zip() {
		boolean success = false;
		if (this.originalFiles == null || this.originalFiles.length == 0) {
			logger.debug("Compress file failed,the original file is not specified.");
			return success;
		}
		if (this.zipFile == null || this.zipFile.length() == 0) {
			logger.debug("Compress file failed,the zip file is not specified.");
			return success;
		}
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(this.zipFile)));
			byte data[] = new byte[BUFFER];
			// Null or empty paths are skipped silently, so a list of only such entries still
			// yields an empty archive and true.
			for (String original : this.originalFiles) {
				if (original != null && original.length() > 0) {
					logger.debug(String.format("Start to compress file %s.", original));

					// Entry name is the file name without its directory
					ZipEntry entry = new ZipEntry(original
							.substring(original
									.lastIndexOf(File.separator) + 1));
					// ZipOutputStream rejects a duplicate entry name, so two sources with the same
					// file name in different directories make the whole call fail.
					out.putNextEntry(entry);
					int count;
					origin = new BufferedInputStream(new FileInputStream(original), BUFFER);
					while ((count = origin.read(data, 0, data.length)) != -1) {
						out.write(data, 0, count);
					}
					// Closing here keeps only one input open at a time; the finally block covers
					// an exception thrown mid-copy.
					origin.close();
				}
			}
			
			logger.debug(String.format("Compress file to %s success.", this.zipFile));
			// Reached only after every entry has been written without an exception.
			success = true;
		} catch (Exception e) {
			logger.error("Compress file failed.", e);
		} finally {
			if (origin != null) {
				try {
					origin.close();
				} catch (IOException e) {
					
				}
			}
			// Closing the zip stream also finishes the archive, so it must happen even on the
			// error path to release the output file.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// the archive's end was not written: it is not a whole zip
					success = false;
				}
			}
		}
		
		return success;
	}
}
