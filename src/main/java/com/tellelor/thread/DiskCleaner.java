/*
 * Removes or gzips old files in configured folders. Each LocationList entry gives a folder, a
 * file-name regex, a cleaning method, a recursion flag and a keeping duration in days.
 * validateParameter checks every entry and rejects a repeated combination of folder, pattern and
 * method. Each session reads the entries again and walks every existing folder. cleanFolder
 * descends into subfolders when allowed and passes each matching file older than the duration to
 * cleanFile, which compresses or deletes it and reports whether it acted.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.AppException;
import com.tellelor.util.FileUtil;
import com.tellelor.util.SmartZip;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DiskCleaner extends ManageableThread {
	
	/**
	 * Only this exact value selects compression; any other CleaningMethod value deletes files.
	 */
	private static final String CLEAN_COMPRESS = "Compress";
	
	protected List<DictionaryNode> locationList;
	
	@Override
	public DictionaryNode getParameterDefinition() {
		DictionaryNode ndDetail = new DictionaryNode();
		ndDetail.addChild(createParameterDefinition("FolderPath", "Text", "Path to folder need to be cleaned.", createTextParameterDefinition(1024, null)));
		ndDetail.addChild(createParameterDefinition("Pattern", "Text", "File name regex pattern used to filter list of file need to be cleaned.", createTextParameterDefinition(256, null)));
		List<String> values = new ArrayList<>();
		values.add(CLEAN_COMPRESS);
		values.add("Delete");
		ndDetail.addChild(createParameterDefinition("CleaningMethod", "Combo", "Method of cleaning, should be compress file or delete file.", createComboParameterDefinition(values)));
		ndDetail.addChild(createParameterDefinition("Recursive", "Check", "Process sub folder or not?", null));
		ndDetail.addChild(createParameterDefinition("KeepingDuration", "Text", "Number of day the file should be kept in disk.", createTextParameterDefinition(0, "99990")));
		DictionaryNode nd = new DictionaryNode();
		nd.addChild(createParameterDefinition("LocationList", "GroupList", "List of location need to be cleaned.", ndDetail));
		nd.children.addAll(super.getParameterDefinition().getChildList());
		return nd;
	}
	
	@Override
	public void fillParameter() throws Exception {
		// A missing LocationList yields an empty list, so a session only logs its start and end.
		DictionaryNode nd = this.getParameterList().getChild("LocationList");
		if (nd != null) {
			this.locationList = nd.getChildList();
		} else {
			this.locationList = new ArrayList<DictionaryNode>();
		}
		super.fillParameter();
	}
	
	@Override
	public void validateParameter() throws Exception {
		super.validateParameter();
		// Entries are compared on folder, pattern and method joined with '|', so the same folder
		// may appear twice with different patterns or methods.
		List<String> uniques = new ArrayList<>();
		for (DictionaryNode nd : this.locationList) {
			String parameterName = "LocationList." + nd.getNodeName();
			String folderPath = loadMandatory(parameterName + ".FolderPath", nd.getString("FolderPath"));
			String pattern = loadMandatory(parameterName + ".Pattern", nd.getString("Pattern"));
			try {
				Pattern.compile(pattern);
			} catch (Exception ex) {
				throw new AppException("Value of " + parameterName + ". Pattern should be a valid regex pattern", parameterName + ".Pattern");
			}
			String cleaningMethod = loadMandatory(parameterName + ".CleaningMethod", nd.getString("CleaningMethod"));
			// Recursive and KeepingDuration are read here only to check that they parse;
			// processSession reads them again and uses the values.
			loadBoolean(parameterName + ".Recursive", nd.getString("Recursive"));
			loadInteger(parameterName + ".KeepingDuration", nd.getString("KeepingDuration"));
			String unique = folderPath + "|" + pattern + "|" + cleaningMethod;
			if (uniques.indexOf(unique) >= 0) { throw new AppException("FTL-00010", parameterName + ".FolderPath"); }
			uniques.add(unique);
		}
	}
	
	@Override
	public void processSession() throws Exception {
		logMonitor("Start cleaning");
		for (DictionaryNode nd : this.locationList) {
			String parameterName = "LocationList." + nd.getNodeName();
			String folderPath = loadMandatory(parameterName + ".FolderPath", nd.getString("FolderPath"));
			Pattern pattern;
			String patternString = loadMandatory(parameterName + ".Pattern", nd.getString("Pattern"));
			try {
				pattern = Pattern.compile(patternString);
			} catch (Exception ex) {
				throw new AppException("Value of " + parameterName + ". Pattern should be a valid regex pattern", parameterName + ".Pattern");
			}
			String cleaningMethod = loadMandatory(parameterName + ".CleaningMethod", nd.getString("CleaningMethod"));
			boolean recursive = loadBoolean(parameterName + ".Recursive", nd.getString("Recursive"));
			// Days are converted to milliseconds in long arithmetic: 7 days gives 7 × 86,400,000 =
			// 604,800,000 ms.
			long keepingDuration = loadInteger(parameterName + ".KeepingDuration", nd.getString("KeepingDuration")) * 24l * 3600l * 1000l;
			File folder = new File(folderPath);
			// A folder that does not exist is skipped without a log line.
			if (!folder.exists()) {
				continue;
			} else {
				logMonitor("Start cleaning folder '" + folder.getPath() + "'");
				int cleanedCount = cleanFolder("", folder, pattern, recursive, cleaningMethod, keepingDuration);
				logMonitor("Cleaning folder '" + folder.getPath() + "' completed" + "\n\t" + cleanedCount + " files was cleaned");
			}
		}
		logMonitor("Cleaning completed");
	}
	
	/**
	 * parentPath is the folder's path relative to the root, ending in '/', or empty at the root;
	 * it grows by one name per level so that patterns are matched against relative paths.
	 */
	public int cleanFolder(String parentPath, File folder, Pattern pattern, boolean recursive, String cleaningMethod, long keepingDuration) throws Exception {
		File[] files = folder.listFiles(new PatternFileFilter(recursive, pattern, parentPath));
		int cleanedCount = 0;
		if (files == null) {
			return cleanedCount;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Subfolders reach this point only in recursive mode, because the filter drops
				// them otherwise; their counts are added to this folder's count.
				cleanedCount += cleanFolder(parentPath + file.getName() + "/", file, pattern, recursive, cleaningMethod, keepingDuration);
			} else {
				// a file that compressing leaves alone is not counted
				if (canProcess(file, keepingDuration) && cleanFile(file, cleaningMethod)) {
					cleanedCount++;
				}
			}
		}
		return cleanedCount;
	}
	
	/**
	 * Returns false for a file left alone.
	 */
	public boolean cleanFile(File f, String cleaningMethod) throws Exception {
		if (cleaningMethod.equals(CLEAN_COMPRESS)) {
			// Files already ending in .gz are skipped, so a compress pass never zips its own
			// output again.
			if (!f.getPath().endsWith(".gz")) {
				logMonitor("Start compressing file '" + f.getPath() + "'");
				// The archive is written beside the original before the original is deleted.
				SmartZip.gzip(f.getPath(), f.getPath() + ".gz");
				FileUtil.deleteFile(f.getPath());
				logMonitor("Compressing file '" + f.getPath() + "' completed");
			} else {
				return false;
			}
		} else {
			logMonitor("Start deleting file '" + f.getPath() + "'");
			FileUtil.deleteFile(f.getPath());
			logMonitor("Deleting file '" + f.getPath() + "' completed");
		}
		return true;
	}
	
	/**
	 * True only when the last change is strictly longer ago than keepingDuration; with 0, any file
	 * modified before now qualifies.
	 */
	private static boolean canProcess(File f, long keepingDuration) {
		return System.currentTimeMillis() - f.lastModified() > keepingDuration;
	}
	
	private static class PatternFileFilter implements FileFilter {
		private final boolean recursive;
		
		private final Pattern pattern;
		
		private final String parentPath;
		
		protected PatternFileFilter(boolean recursive, Pattern pattern, String parentPath) {
			this.recursive = recursive;
			this.pattern = pattern;
			this.parentPath = parentPath;
		}
		
		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				// Directories pass only in recursive mode and are never matched against the
				// pattern.
				return this.recursive;
			} else {
				// The regex must match the whole relative path: for logs/app.log, the pattern
				// .*\.log matches but app\.log does not.
				return this.pattern.matcher(this.parentPath + file.getName()).matches();
			}
		}
	}
}
