/*
 * Downloads matching files from an FTP directory, optionally a dated subfolder and its subfolders,
 * into a temp folder and then the local folder, and afterwards deletes or renames each remote copy
 * into a backup folder. listFile runs first: it fixes scanDir and directBackupDir, fills
 * listedFiles and the two path and name maps, and sorts the list by name. process(fileIndex) then
 * validates one listed entry and calls getFile, which reads those maps and fields back.
 * changeProcessDate moves processDate forward to the next dated folder that exists on the server
 * and stores it in the config.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.AppException;
import com.tellelor.util.DateUtil;
import com.tellelor.util.FileUtil;
import com.tellelor.util.StreamUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.util.WildcardUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;

public class FTPReceiver extends FTPThread {
	/**
	 * Relative subpath under scanDir where each listed file was found, such as "a/b/" or "" for
	 * the top level. The sibling map holds the name of that file's folder.
	 */
	public Map<FTPFile, String> pathByFtpFile;
	public Map<FTPFile, String> nameByFtpFile;
	public List<FTPFile> listedFiles;
	/**
	 * Backup root plus any date folder. It is computed once per listing from the current date, so
	 * every download in that run shares it.
	 */
	public String directBackupDir;

    @Override
    public DictionaryNode getParameterDefinition() {
        DictionaryNode nd = super.getParameterDefinition();
        nd.removeChild(nd.getChild("LocationList.Detail.FtpFileFormat"));
        return nd;
    }

    @Override
    public void validateParameter() throws Exception {
        super.validateParameter();
        // These checks apply only to the dated styles. For "Monthly", a format of "yyyyMM" passes,
        // but "yyyy" is rejected because it lacks "MM".
        if (remoteStyle != null && remoteStyle.length() > 0 && !remoteStyle.equals("Directly")) {
            if (processDate == null || processDate.length() == 0) {
                throw new AppException("ProcessDate cannot be null when FTPStyle='" + remoteStyle + "'", "ProcessDate");
            }
            if (dateFormat == null || dateFormat.length() == 0) {
                throw new AppException("DateFormat cannot be null when FTPStyle='" + remoteStyle + "'", "DateFormat");
            }
            if (!DateUtil.isDate(processDate, dateFormat)) {
                throw new AppException("ProcessDate does not match DateFormat", "ProcessDate");
            }
            if (remoteStyle.equals("Daily") && !dateFormat.contains("dd")) {
                throw new AppException("DateFormat must contain 'dd' when FTPStyle='" + remoteStyle + "'", "DateFormat");
            }
            if (remoteStyle.equals("Monthly") && !dateFormat.contains("MM")) {
                throw new AppException("DateFormat must contain 'MM' when FTPStyle='" + remoteStyle + "'", "DateFormat");
            }
            if (remoteStyle.equals("Yearly") && !dateFormat.contains("yyyy")) {
                throw new AppException("DateFormat must contain 'yyyy' when FTPStyle='" + remoteStyle + "'",
                        "DateFormat");
            }
        }
    }

	@Override
	public void loadOneLocationSetting(DictionaryNode nd) throws Exception {
		super.loadOneLocationSetting(nd);
		// getFile writes downloads into tempDir, so the folder has to exist before any download
		// starts.
		FileUtil.forceFolderExist(tempDir);
	}

	@Override
	public void process(int fileIndex) throws Exception {
		// Indexes into the list built and name-sorted by listFile, so listing must come before
		// processing.
		FTPFile ftpFile = listedFiles.get(fileIndex);
		context.put("fileName", ftpFile.getName());
		
		String result = validateFile(ftpFile);
		// By default validateFile returns "", which counts as success. Any non-empty text is
		// treated as the error message and logged.
		boolean success = (result == null || result.length() == 0);
		
		if (!success) {
			logMonitor(locationName + ": " + result, shouldAlertByMail());
		} else {
			getFile(ftpFile);
		}
	}
	
	@Override
	public void changeProcessDate() throws Exception {
		// Each pass moves one day, month or year and tries that folder. A folder that exists but
		// lies in the future is only logged, and processDate stays as it was. A missing folder
		// leads to another step while the candidate is still in the past. Once a missing candidate
		// passes the present time, the loop gives up with no change.
		if (remoteStyle == null || remoteStyle.length() == 0 || remoteStyle.equals("Directly")) return;
		Date nextProcessDate = DateUtil.toDate(processDate, dateFormat);
		while (true) {
			switch (remoteStyle) {
				case "Daily": nextProcessDate = DateUtil.addDay(nextProcessDate, 1); break;
				case "Monthly": nextProcessDate = DateUtil.addMonth(nextProcessDate, 1); break;
				case "Yearly": nextProcessDate = DateUtil.addYear(nextProcessDate, 1); break;
			}
			
			String formattedNextProcessDate = StringUtil.format(nextProcessDate, dateFormat);
			
			if (ftpClient.changeWorkingDirectory(remoteDir + formattedNextProcessDate)) {
				if (nextProcessDate.after(new Date())) {
					logMonitor(locationName + ": Changed process date to " +formattedNextProcessDate+ " failed, new process date is in the future.");
				} else {
					onChangeProcessDate(formattedNextProcessDate);
				}
				return;
			}
			if (nextProcessDate.getTime() < System.currentTimeMillis()) {
				// Keep searching while the next process date is still in the past.
				continue;
			}
			return;
		}
	}
	
	/**
	 * Stores the new date and the NewDirectory flag in the location node and saves the config, so
	 * the move lasts beyond this run.
	 */
	public void onChangeProcessDate(String formattedNextProcessDate) throws Exception {
		this.isNewDirectory = true;
		this.processDate = formattedNextProcessDate;
		this.locationNode.setString("NewDirectory", Boolean.TRUE.toString());
		this.locationNode.setString("ProcessDate", this.processDate);
		this.storeConfig();
		logMonitor(locationName + ": Changed process date to " +formattedNextProcessDate+ ".");
	}	
	
	public FTPFile createListItem(FTPFile ftpFile) {
		// Returns null for directories and for names that do not match the wildcard. listFile
		// skips those null results.
		if (ftpFile.isFile() && WildcardUtil.match(wildcard, ftpFile.getName())) {
			return ftpFile;
		}
		return null;
	}
	
	@Override
	public void listFile() throws Exception {
		this.isListing = true;
		try {
			beforeListFile();
			
			if (remoteStyle != null && remoteStyle.length() > 0 && !remoteStyle.equals("Directly")) {
				// Dated styles scan remoteDir + processDate + "/". The other styles scan remoteDir
				// itself.
				this.scanDir = remoteDir + processDate + "/";
			} else {
				this.scanDir = remoteDir;
			}

			// The backup folder is prepared before any file is read. The steps are to change into
			// it, else create it, else change into it again. The last attempt covers a create that
			// reports failure although the folder is present.
			if (backupDir.length() > 0 && !backupStyle.equals("Delete file")) {
			    directBackupDir = backupDir;
				switch (backupStyle) {
					// For example, "Monthly" appends today's yyyyMM and "/". Any other style uses
					// backupDir unchanged.
					case "Daily"  : directBackupDir += StringUtil.format(new Date(), "yyyyMMdd") + "/"; break;	
					case "Monthly": directBackupDir += StringUtil.format(new Date(), "yyyyMM") + "/"; break;	
					case "Yearly" : directBackupDir += StringUtil.format(new Date(), "yyyy") + "/"; break;
				}
				if (!ftpClient.changeWorkingDirectory(directBackupDir)) {
	    			if (!ftpClient.makeDirectory(directBackupDir)) {
			        	if (!ftpClient.changeWorkingDirectory(directBackupDir)) {
			            	throw new Exception("Could not create foler " +directBackupDir+ " on ftp server");
			            }
			        }
				}
			}
				
			// Fresh collections for each listing, so entries from an earlier run cannot be
			// processed again.
			pathByFtpFile = new HashMap<FTPFile, String>();
			nameByFtpFile = new HashMap<FTPFile, String>();
			listedFiles = new ArrayList<FTPFile>();
			additionChildPath = "";
			additionChildName = "";
			listFile(additionChildPath);
			
			afterListFile();
		} finally {
			this.isListing = false;
		}
	}
	
	/**
	 * Recursive walk, where additionPath is "" or a relative path ending in "/". additionChildPath
	 * and additionChildName hold the folder currently being walked. They are what gets recorded
	 * for each file found there.
	 */
	public void listFile(String additionPath) throws Exception { 
        if (ftpClient.changeWorkingDirectory(this.scanDir + additionPath)) {
	        FTPFile[] ftpFiles = ftpClient.listFiles();
	
	        if (ftpFiles != null) for (FTPFile f : ftpFiles) if (f != null) {
	        	if (f.isDirectory()) {
	        		if (recursive) {
	        			// Saving the parent name and restoring both values after recursion keeps
	        			// the files that follow a subfolder tagged with this folder's path, not
	        			// the subfolder's.
	        			String parentName = additionChildName;
	        			additionChildName = f.getName();
	        			additionChildPath = additionPath + f.getName() + "/";
	        			
	        			// Each scanned subfolder is mirrored under directBackupDir, so the rename
	        			// in getFile has an existing target folder.
	        			if (backupDir.length() > 0 && !backupStyle.equals("Delete file")) {
                            if (!ftpClient.changeWorkingDirectory(directBackupDir + additionChildPath)
	    						&&	!ftpClient.makeDirectory(directBackupDir + additionChildPath)
                                && !ftpClient.changeWorkingDirectory(directBackupDir + additionChildPath)) {
			                	throw new Exception("Could not create foler " +directBackupDir + additionChildPath+ " on ftp server");
	            			}
	        			}

	        			// The recursion changes the server's working directory. This loop still
	        			// goes on safely because it iterates over the array it already fetched.
	        			listFile(additionChildPath);
	        			// Restore the current directory's values for the remaining entries.
	        			additionChildName = parentName;
	        			additionChildPath = additionPath;
	        		}
	        	} else {
	        		f = createListItem(f);
	        		if (f != null) {
	        			listedFiles.add(f);
	        			// A file in scanDir/a/b/ is stored with path "a/b/" and name "b".
	        			pathByFtpFile.put(f, additionChildPath);
	        			nameByFtpFile.put(f, additionChildName);
	        		}
	        	}
	        }
        } else {
        	// Any folder that cannot be entered, the top one included, aborts the whole listing.
        	throw new Exception("Could not change working directory to remote directory (" +this.scanDir + additionPath+ ")");
        }
    }

	@Override
	public int getListedFileCount() throws Exception {
		return listedFiles.size();
	}

	public void afterListFile() throws Exception {
		// String.compareTo gives a case-sensitive ordering by name, and this order sets the order
		// of processing.
		Collections.sort(listedFiles, new FTPFileComparator());			
	}

	public void beforeListFile() throws Exception {
	}

	/**
	 * Overridable check. A non-empty return skips the file in process and is logged as the reason.
	 */
	public String validateFile(FTPFile ftpFile) throws Exception {
		return "";
	}

	public void beforeGetFile(FTPFile ftpFile) throws Exception {
		logMonitor(locationName + ": Start getting file " + ftpFile.getName() + " from ftp server");
	}
	
	public void afterGetFile(FTPFile ftpFile) throws Exception {
		logMonitor(locationName + ": Getting file " + ftpFile.getName() + " completed");
	}
	
	public void errGetFile(FTPFile ftpFile, String errorDescription) {
		logMonitor(locationName + ": " + errorDescription, shouldAlertByMail());
	}

	private static class FTPFileComparator implements Comparator<FTPFile> {
		@Override
		public int compare(FTPFile o1, FTPFile o2) {
			return o1.getName().compareTo(o2.getName());
		}
	}

	public void getFile(FTPFile ftpFile) throws Exception {
		try {
			beforeGetFile(ftpFile);
			
			// Restores the subpath and folder name recorded for this file during listing. The
			// value falls back to "" if the file is not in the maps.
			this.additionChildPath = StringUtil.nvl(pathByFtpFile.get(ftpFile), "");
			this.additionChildName = StringUtil.nvl(nameByFtpFile.get(ftpFile), "");
			this.remoteFilePath = this.scanDir + additionChildPath + ftpFile.getName();
			
			// Rejects server-supplied names whose canonical parent is not tempDir, such as "../x"
			// or names holding a separator.
			if (!isDirectChild(new File(this.tempDir), new File(this.tempDir + ftpFile.getName()))) {
				throw new Exception("Invalid file name " + ftpFile.getName() + " received from ftp server");
			}
			// The recorded subpath must resolve to localDir or a folder below it.
			if (!isInside(new File(this.localDir), new File(this.localDir + additionChildPath))) {
				throw new Exception("Invalid directory " + additionChildPath + " received from ftp server");
			}
			
			// Download file from ftp server.
	        FileOutputStream os = null;
			try {
				os = new FileOutputStream(this.tempDir + ftpFile.getName());
				if (!ftpClient.retrieveFile(this.remoteFilePath, os)) {
	    		    throw new Exception("Download file failed, reply code: " + ftpClient.getReplyString());
			   	}
			} finally {
				// The stream is closed before the existence and size checks, so those checks see
				// the finished file.
				StreamUtil.safeClose(os);
			}
			
			File file = new File(this.tempDir + ftpFile.getName());
			if (!file.exists()) {
				throw new Exception("Download file failed, file does not exist");
			}
			// The local byte count must equal the size reported in the listing, or the file is
			// treated as a failed download.
			if (file.length() != ftpFile.getSize()) {
				throw new Exception("Getted file size is not equals to ftp file size");
			}
			
			// The remote copy is removed or moved only after a verified download. A failure here
			// leaves the temp copy in place and throws.
			if (backupStyle.equals("Delete file")) {
				if (!ftpClient.deleteFile(this.scanDir + additionChildPath + ftpFile.getName())) {
					throw new Exception("Cannot delete file " +this.scanDir + additionChildPath + ftpFile.getName());
				}
			} else if (backupDir.length() > 0) {
			    this.backupFilePath = directBackupDir + additionChildPath + formatBackupFileName(ftpFile.getName());
			    // Any old backup with the same name is removed first so the rename does not
			    // collide. The delete result is ignored because there may be nothing to delete.
			    ftpClient.deleteFile(this.backupFilePath);
				if (!ftpClient.rename(this.scanDir + additionChildPath + ftpFile.getName(), this.backupFilePath)) {
					throw new Exception("Cannot rename file " +this.scanDir + additionChildPath + ftpFile.getName()+ " to " +this.backupFilePath);
				}
			}

			// The path returned here becomes localFilePath, which is deleted again if afterGetFile
			// throws.
			this.localFilePath = FileUtil.backup(this.tempDir, this.localDir, ftpFile.getName(), formatLocalFileName(ftpFile.getName()), this.localStyle, additionChildPath);
					
			try {
				afterGetFile(ftpFile);
			} catch (Exception ee) {
				FileUtil.deleteFile(this.localFilePath);
				throw ee;
			}
   		} catch (Exception e) {
   			// Every failure in the steps above is logged through errGetFile and then rethrown to
   			// the caller.
   			errGetFile(ftpFile, e.getMessage());
   			throw e;
   		}
	}
	
    private static boolean isDirectChild(File base, File file) throws IOException {
        // Comparing canonical forms resolves "..", "." and links before the parent is checked.
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(base.getCanonicalFile());
    }

    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Adding the separator stops a sibling such as /data/in2 from counting as inside /data/in.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    public String formatBackupFileName(String fileName) throws Exception {
        // The name comes from evaluating the backupFileFormat expression, and its result is cast
        // to String.
        return (String)executeMVEL(backupFileFormat);
	}
    
    public String formatLocalFileName(String fileName) throws Exception {
        return (String)executeMVEL(localFileFormat);
	}
}
