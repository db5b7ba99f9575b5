package com.veltatia.android.smsintercept.android;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filters files by mask
 * 
 *
 */
public class FileMaskFilter implements FilenameFilter {
	
	private String mMask = "";
	
	public FileMaskFilter(String sMask) {
		mMask = sMask;
	}
	
	@Override
	public boolean accept(File dir, String name) {
	   Pattern p = Pattern.compile(mMask, Pattern.CASE_INSENSITIVE);
	   Matcher matcher = p.matcher(name);
	   return matcher.matches();
	}
}
