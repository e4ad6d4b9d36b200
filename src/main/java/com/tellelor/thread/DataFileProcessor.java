/*
 * Picks up files matching a wildcard from a configured folder and pushes each one through a move,
 * decompress, process and archive cycle. processSession picks the scan folder, either the target
 * folder itself or a date-named subfolder under it. It queues the matching names with their sizes
 * and starts worker threads. Each worker drains that shared queue through retrieveFile and
 * process(String). Each file and its companion files (same name plus a dot suffix) go to the temp
 * folder, then to the backup folder or the reject folder, or back to the scan folder for a retry.
 * Subclasses supply the record-level process method and may override the hooks, which receive a
 * parameter map that is filled in step by step.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.AppException;
import com.tellelor.util.DateUtil;
import com.tellelor.util.FileUtil;
import com.tellelor.util.Global;
import com.tellelor.util.LongHolder;
import com.tellelor.util.SmartZip;
import com.tellelor.util.StringUtil;
import com.tellelor.util.WildcardFilter;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class DataFileProcessor extends ManageableThread {

	/**
	 * Base folder for scanning; date subfolder names are appended to it by plain string
	 * concatenation, with "/" added after the date.
	 */
	protected String						targetFolder				;
	protected String						targetStyle					;
	protected String						dateFormat					;
	/**
	 * Name of the dated subfolder being scanned when TargetStyle is not Directly;
	 * changeProcessDate advances it and writes it back to the stored configuration.
	 */
	protected String						processDate					;

	protected String						wildcard					;
	protected String						compressMethod				;

	protected String						tempFolder					;
	protected String						backupFolder				;
	protected String						backupStyle					;
	protected String						rejectFolder				;
	protected String						rejectStyle					;

	protected boolean						retryOnError				;
	protected boolean						alertEmptyFileByMail		;

	/**
	 * Workers add themselves in threadStarted and remove themselves when finished or destroyed;
	 * every access locks this list, and processSession waits until it is empty.
	 */
	private final List<WorkerThread>		workerThreadList			= new ArrayList<WorkerThread>();
	protected int							numberOfWorkerThread		= 1;

	/**
	 * Set at the start of each session and then read by all workers while they process files.
	 */
	protected String						scanFolder;

	@Override
	public DictionaryNode getParameterDefinition() {
		DictionaryNode	nd				= new DictionaryNode();

		nd.addChild(createParameterDefinition("TargetFolder"		, "Text"	, "Path to the directory to contain files need to be processed."	, createTextParameterDefinition(256, null)));
		List values	= new ArrayList();
		values.add("Directly");
		values.add("Daily");
		values.add("Monthly");
		values.add("Yearly");
		nd.addChild(createParameterDefinition("TargetStyle"			, "Combo"	, "Storage style of target directory, can be directly to the directory or indirectly to daily/monthly/yearly sub directory.", createComboParameterDefinition(values)));
		nd.addChild(createParameterDefinition("DateFormat"			, "Text"	, "Format of sub folder name in the target directory."				, createTextParameterDefinition(256, null)));
		nd.addChild(createParameterDefinition("ProcessDate"			, "Text"	, "The date of the folder we should process, format pattern of this value should follow the DateFormat value.", createTextParameterDefinition(256, null)));

		nd.addChild(createParameterDefinition("Wildcard"			, "Text"	, "File listing wildcard, used to filter list of file to be processed."	, createTextParameterDefinition(256, null)));
		values	= new ArrayList();
		values.add("Not compressed");
		values.add("GZip");
		values.add("Zip");
		nd.addChild(createParameterDefinition("CompressMethod"		, "Combo"	, "Compress method, can be zip, gzip or not compressed."			, createComboParameterDefinition(values)));

		nd.addChild(createParameterDefinition("TempFolder"			, "Text"	, "Path to the directory to store temp file created during processing process.", createTextParameterDefinition(256, null)));
		nd.addChild(createParameterDefinition("BackupFolder"		, "Text"	, "Path to the directory to store backup file."						, createTextParameterDefinition(256, null)));
		values	= new ArrayList();
		values.add("Directly");
		values.add("Daily");
		values.add("Monthly");
		values.add("Yearly");
		values.add("Delete file");
		nd.addChild(createParameterDefinition("BackupStyle"			, "Combo"	, "Storage style of backup directory, can be directly to the directory or indirectly to daily/monthly/yearly sub directory or delete file instead of backing up it.", createComboParameterDefinition(values)));
		nd.addChild(createParameterDefinition("RejectFolder"		, "Text"	, "Path to the directory to store rejected file."					, createTextParameterDefinition(256, null)));
		values	= new ArrayList();
		values.add("Directly");
		values.add("Daily");
		values.add("Monthly");
		values.add("Yearly");
		values.add("Delete file");
		nd.addChild(createParameterDefinition("RejectStyle"			, "Combo"	, "Storage style of reject directory, can be directly to the directory or indirectly to daily/monthly/yearly sub directory or delete file instead of backing up it.", createComboParameterDefinition(values)));

		nd.addChild(createParameterDefinition("RetryOnError"		, "Check"	, "When error occurred, the thread should move origin file to target folder instead of reject folder?", null));
		nd.addChild(createParameterDefinition("AlertEmptyFileByMail", "Check"	, "When match empty file, should send mail alert to administrators?"	, null));

		nd.addChild(createParameterDefinition("NumberOfWorkerThread", "Text"	, "Number of parallel thread to process data."						, createTextParameterDefinition(0, "990")));

		// These two read-only entries are written by processFile after each successfully processed
		// file.
		nd.addChild(createParameterDefinition("LastProcessDate"		, "Text"	, "The date when we received the last file."						, createUneditableTextParameterDefinition()));
		nd.addChild(createParameterDefinition("LastProcessFile"		, "Text"	, "Name of the last file we received."								, createUneditableTextParameterDefinition()));

		nd.children.addAll(super.getParameterDefinition().getChildList());
		return nd;
	}

	@Override
	public void fillParameter() throws Exception{
		super.fillParameter();

		targetFolder		= loadDirectory("TargetFolder", true, true);
		targetStyle			= StringUtil.nvl(getParameter("TargetStyle"), ""); 
		dateFormat			= StringUtil.nvl(getParameter("DateFormat"), "");
		processDate			= StringUtil.nvl(getParameter("ProcessDate"), ""); 

		wildcard			= loadMandatory("Wildcard");
		compressMethod		= StringUtil.nvl(getParameter("CompressMethod"), "Not compressed");

		tempFolder			= loadDirectory("TempFolder", true, false);
		backupFolder		= loadDirectory("BackupFolder", true, false);
		backupStyle			= StringUtil.nvl(getParameter("BackupStyle"), "");
		rejectFolder		= loadDirectory("RejectFolder", true, false);
		rejectStyle			= StringUtil.nvl(getParameter("RejectStyle"), "");

		retryOnError		= loadBoolean("RetryOnError");
		alertEmptyFileByMail= loadBoolean("AlertEmptyFileByMail");
		numberOfWorkerThread= loadUnsignedInteger("NumberOfWorkerThread");
	}

	/**
	 * Each name here matches a key that process(String) or processFile puts into the parameter
	 * map, so the list must change whenever a key is added or renamed.
	 */
	public List<String> getMvelVariableList() {
		List<String>		result = new ArrayList<String>();
		result.add("TargetFolder");
		result.add("RejectFolder");
		result.add("BackupFolder");
		result.add("ScanFolder");
		result.add("TempFolder");
		result.add("ThreadId");
		result.add("FilePath");
		result.add("FileName");
		result.add("FileSize");
		result.add("FileDate");
		result.add("TempFilePath");
		result.add("SourceFilePath");
		result.add("BeginTime");
		result.add("BackupFilePath");
		result.add("RejectFilePath");
		result.add("SuccessTime");
		result.add("FailureTime");
		result.add("EndTime");
		result.add("RecordCount");
		result.add("CommittedCount");
		result.add("ErrorCount");
		result.add("IgnoredCount");
		result.add("InvalidCount");
		return result;
	}

	@Override
	public void validateParameter() throws Exception{
		super.validateParameter();

		if(targetStyle != null && targetStyle.length() > 0 && !targetStyle.equals("Directly")){
			if(processDate == null || processDate.length() == 0)
				throw new AppException("ProcessDate cannot be null when TargetStyle='" + targetStyle + "'", "ProcessDate");
			if(dateFormat == null || dateFormat.length() == 0)
				throw new AppException("DateFormat cannot be null when TargetStyle='" + targetStyle + "'", "DateFormat");
			if(!DateUtil.isDate(processDate, dateFormat))
				throw new AppException("ProcessDate does not match DateFormat", "ProcessDate");
			if(targetStyle.equals("Daily") && !dateFormat.contains("dd"))
				throw new AppException("DateFormat must contain 'dd' when TargetStyle='" + targetStyle + "'", "DateFormat");
			if(targetStyle.equals("Monthly") && !dateFormat.contains("MM"))
				throw new AppException("DateFormat must contain 'MM' when TargetStyle='" + targetStyle + "'", "DateFormat");
			if(targetStyle.equals("Yearly") && !dateFormat.contains("yyyy"))
				throw new AppException("DateFormat must contain 'yyyy' when TargetStyle='" + targetStyle + "'", "DateFormat");
		}
	}

	/**
	 * Steps the date forward by one unit at a time, formats it and checks whether that folder
	 * exists under targetFolder; the first existing folder becomes processDate and is stored. If
	 * no folder turns up before the candidate date passes the current time, processDate stays as
	 * it was and the same folder is scanned again. For example, with Daily style, if the next
	 * day's folder is missing but the one after exists, the session jumps straight to the later
	 * one.
	 */
	protected void changeProcessDate() throws Exception{
		if(targetStyle != null && targetStyle.length() > 0 && !targetStyle.equals("Directly")){
			Date			dt;
			String			strNextProcessDate;
			dt				= DateUtil.toDate(processDate, dateFormat);
			do{
				switch(targetStyle){
					case "Daily":		{
						dt	= DateUtil.addDay(dt, 1);
						break;
					}
					case "Monthly":	{
						dt	= DateUtil.addMonth(dt, 1);
						break;
					}
					case "Yearly":	{
						dt	= DateUtil.addYear(dt, 1);
						break;
					}
				}
				strNextProcessDate	= StringUtil.format(dt, dateFormat);
				File	fl			= new File(targetFolder + strNextProcessDate + "/");
				if(fl.exists() && fl.isDirectory()){
					processDate		= strNextProcessDate;
					setParameter("ProcessDate", processDate);
					storeConfig();
					return;
				}
			}while(dt.getTime() < System.currentTimeMillis());
		}
	}

	/**
	 * Parallel queues: the entry at each position in fileSizeList is the length of the file at the
	 * same position in fileList, measured at listing time. Both are filled before the workers
	 * start and are then consumed only under the fileList lock.
	 */
	private final LinkedList<String>		fileList		= new LinkedList<String>();
	private final LinkedList<Long>			fileSizeList	= new LinkedList<Long>();

	protected void processSession() throws Exception{
		if(targetStyle != null && targetStyle.length() > 0 && !targetStyle.equals("Directly")){
			scanFolder		= targetFolder + processDate + "/";
		}else{
			scanFolder		= targetFolder;
		}

		File		fl		= new File(scanFolder);
		// File.list returns null when the folder does not exist or cannot be read, which is
		// treated the same as no matches.
		String[]	files	= fl.list(new WildcardFilter(wildcard));
		// An empty dated folder moves the session on to the next existing dated folder, unless a
		// stop is pending.
		if(files == null || files.length == 0){
			if(shouldStopNow() == false)
				changeProcessDate();
			return;
		}

		// list file and file length at the same time
		long		firstLength;
		String		correctedFile;
		// Sorting makes workers take files in name order.
		Arrays.sort(files);
		fileList.clear();
		fileSizeList.clear();
		for(String file: files){
			if(new File(scanFolder + file).isFile()){
				// Spaces become underscores and the file is renamed on disk, so every later path
				// built from the queued name points at the real file; a failed rename aborts the
				// whole session.
				correctedFile	= StringUtil.replaceAll(file, " ", "_");
				if(!correctedFile.equals(file))
					if(!new File(scanFolder + file).renameTo(new File(scanFolder + correctedFile)))
						throw new Exception("Rename file " + scanFolder + file + " to " + scanFolder + correctedFile + " failed");
				// Compared again in retrieveFile after the 5 s pause; a changed length marks a
				// file that is still being written.
				firstLength			= new File(scanFolder + correctedFile).length();
				fileList.add(correctedFile);
				fileSizeList.add(firstLength);
			}
		}

		// Reached when every wildcard match was a directory.
		if(fileList.size() == 0){
			if(shouldStopNow() == false)
				changeProcessDate();
			return;
		}

		// wait 5s to make sure the files are copied completely
		Thread.sleep(5000);

		// process files
		workerThreadList.clear();
		try{
			// The list was just cleared, so the loop starts at 0 and starts numberOfWorkerThread
			// workers; if that value is 0, no worker runs.
			for(int iIndex=workerThreadList.size(); iIndex<numberOfWorkerThread; iIndex++){
				WorkerThread	workerThread	= prepareWorkerThread();
				workerThread.start();
			}

			// Workers register only inside threadStarted, so this pause lets them appear in the
			// list before the wait loop below reads it; a worker that has not registered yet would
			// not be waited for.
			Thread.sleep(1000);
		}finally{
			// Copies the list under its lock, because workers remove themselves concurrently, then
			// joins each worker for up to 5 s and repeats until all have deregistered.
			while(workerThreadList.size() > 0){
				List<WorkerThread>	temp	= new ArrayList<WorkerThread>();
				synchronized(workerThreadList){
					temp.addAll(workerThreadList);
				}
				for(WorkerThread workerThread: temp){
					workerThread.join(5000);
				}
			}
			workerThreadList.clear();
		}
	}

	/**
	 * Under the queue lock, takes name and size pairs until it finds a file whose length has not
	 * changed and is not zero. A file with a changed length is dropped for this session and will
	 * be listed again in a later scan. A zero-length file is rejected here. Returns null when the
	 * queue is empty or the thread should stop.
	 */
	private String retrieveFile() throws Exception{
		String		fileName;
		long		fileLength;
		long		lastLength;
		synchronized(fileList){
			while(fileList.size() != 0 && shouldContinue() && shouldStopNow() == false){
				fileName		= fileList.removeFirst();
				fileLength		= fileSizeList.removeFirst();

				lastLength		= new File(scanFolder + fileName).length();
				if(fileLength != lastLength){
					logMonitor("Length of file " + scanFolder + fileName + " is changing, ignore file now");
				}else if(fileLength == 0){
					processEmptyFile(fileName);
				}else{
					return fileName;
				}
			}
			return null;
		}
	}

	/**
	 * Sub files are taken from the scan folder, where the empty file was found.
	 */
	protected void processEmptyFile(String fileName) throws Exception{
		// reject real file
		logMonitor("File " + scanFolder + fileName + " is empty, reject file now", alertEmptyFileByMail);
		// The main file is moved under the name given by formatRejectFileName. Companions such as
		// "a.csv.ctl" for "a.csv" keep their own names.
		FileUtil.backup(scanFolder, rejectFolder, fileName, formatRejectFileName(fileName), rejectStyle);
		// reject sub file
		String		filePrefix		= fileName + ".";
		File[]		files			= new File(scanFolder).listFiles(new FilePrefixFilter(filePrefix));
		for(File file: files)
			FileUtil.backup(scanFolder, rejectFolder, file.getName(), file.getName(), rejectStyle);
	}

	/**
	 * Worker loop. An exception ends only this worker's loop; the files still queued are left to
	 * other workers or to the next session.
	 */
	public void process(){
		try{
			String fileName;
			while((fileName = retrieveFile())!=null)
				process(fileName);
		}catch(Exception e){
			e.printStackTrace();
			logMonitor("Error occured\n\t" + e.getMessage(), shouldAlertByMail());
		}
	}

	protected void process(String originFileName) throws Exception{
		File		originFile		= new File(scanFolder + originFileName);
		String		filePrefix		= originFile.getName() + ".";

		File[]		files;
		Map<File, File>				renamedFiles			= new HashMap<File, File>();

		// Insertion-ordered map that grows as the file moves forward; each hook sees only the keys
		// set before it runs.
		Map			parameter		= new LinkedHashMap();
		parameter.put("TargetFolder"				, targetFolder);
		parameter.put("RejectFolder"				, rejectFolder);
		parameter.put("BackupFolder"				, backupFolder);
		parameter.put("ScanFolder"					, scanFolder);
		parameter.put("TempFolder"					, tempFolder);
		parameter.put("ThreadId"					, threadId);
		parameter.put("FilePath"					, originFile.getAbsolutePath());
		parameter.put("FileName"					, originFileName);
		parameter.put("FileSize"					, String.valueOf(originFile.length()));
		parameter.put("FileDate"					, StringUtil.format(new Date(originFile.lastModified()), Global.DATE_TIME_FORMAT));
		File		tempFile		= new File(tempFolder + originFileName);
		parameter.put("TempFilePath"				, tempFile.getAbsolutePath());

		// move real file and its sub files to temp folder
		if(!originFile.renameTo(tempFile))
			throw new Exception("Move file " + scanFolder + originFileName + " to " + tempFolder + originFileName + " failed");
		// Companions are moved after the main file and their rename results are not checked.
		// renamedFiles maps each original path to its temp path so the retry branch can move them
		// back.
		files	= new File(scanFolder).listFiles(new FilePrefixFilter(filePrefix));
		File	renamedFile;
		for(File file: files){
			renamedFile	= new File(tempFolder, file.getName());
			file.renameTo(renamedFile);
			renamedFiles.put(file, renamedFile);
		}

		// determine source file
		String		sourceFileName		= originFileName;
		// "Not compressed" (also the default) leaves the source name equal to the origin name.
		switch(compressMethod){
			// For example, "a.gz" is extracted to "a.gz.extracted" in the temp folder, and the
			// compressed original stays there for backup. The extracted name also starts with the
			// companion prefix, which is why it is deleted before every companion listing below.
			case "GZip"	: sourceFileName	+= ".extracted"; SmartZip.gunzip(tempFolder + originFileName, tempFolder + sourceFileName); break;
			case "Zip"	: sourceFileName	+= ".extracted"; SmartZip.unzipOneFile(tempFolder + originFileName, tempFolder + sourceFileName); break;
		}

		// For an uncompressed file this is the moved temp file itself; for Zip or GZip it is the
		// extracted output.
		File		sourceFile			= new File(tempFolder + sourceFileName);
		if(!sourceFile.exists())
			throw new Exception("File file " + tempFolder + sourceFileName + " does not exists");
		parameter.put("SourceFilePath"				, sourceFile.getAbsolutePath());

		long		beginTime			= System.currentTimeMillis();
		parameter.put("BeginTime"					, String.valueOf(beginTime));

		// reject it when the source file length is 0 byte
		if(sourceFile.length() == 0){
			logMonitor("File " + sourceFile.getPath() + " is empty, reject file now", alertEmptyFileByMail);

			// Deleting the extracted copy first keeps it from being rejected as a companion; on
			// this path no hook runs and EndTime is never set.
			if((compressMethod.equals("GZip") || compressMethod.equals("Zip")) && sourceFile.exists())
				sourceFile.delete();

			FileUtil.backup(tempFolder, rejectFolder, originFileName, formatRejectFileName(originFileName), rejectStyle);
			files	= new File(tempFolder).listFiles(new FilePrefixFilter(filePrefix));
			for(File file: files)
				FileUtil.backup(tempFolder, rejectFolder, file.getName(), file.getName(), rejectStyle);
			return;
		}

		try{
			// process
			beforeProcessFile(parameter, originFileName, sourceFileName, sourceFile);
			// processFile throws when no record was committed, which sends the file to the failure
			// branch below.
			processFile(parameter, originFileName, sourceFileName, sourceFile);

			if((compressMethod.equals("GZip") || compressMethod.equals("Zip")) && sourceFile.exists())
				sourceFile.delete();

			// backup
			String				path		= FileUtil.backup(tempFolder, backupFolder, originFileName, formatBackupFileName(originFileName), backupStyle);
			// Companions that remain in the temp folder follow the main file into the backup
			// folder.
			files	= new File(tempFolder).listFiles(new FilePrefixFilter(filePrefix));
			for(File file: files)
				FileUtil.backup(tempFolder, backupFolder, file.getName(), file.getName(), backupStyle);
			// An empty path from the backup call is stored as an empty string, so the key is
			// always present once backup is reached.
			if(path != null && !path.isEmpty())
				parameter.put("BackupFilePath"			, path);
			else
				parameter.put("BackupFilePath"			, "");

			long				endTime		= System.currentTimeMillis();
			parameter.put("SuccessTime"				, String.valueOf(endTime));
			// Runs only after the backup has succeeded; a failure inside this hook still goes to
			// the failure branch.
			processFileCompleted(parameter, originFileName, sourceFileName, sourceFile);
		}catch(Exception e){
			e.printStackTrace();
			logMonitor(originFileName + ": Error occured\n\t" + e.getMessage(), shouldAlertByMail());

			if((compressMethod.equals("GZip") || compressMethod.equals("Zip")) && sourceFile.exists())
				sourceFile.delete();

			// move origin file back for retry, or to reject folder when retryOnError is false
			if(retryOnError){
				// Renames the temp file and its recorded companions back to their scan-folder
				// paths so a later session picks them up again; RejectFilePath is not set on this
				// branch.
				tempFile.renameTo(originFile);
				for(Map.Entry<File, File> entry: renamedFiles.entrySet()){
					entry.getValue().renameTo(entry.getKey());
				}
			}else{
				String				path		= FileUtil.backup(tempFolder, rejectFolder, originFileName, formatRejectFileName(originFileName), rejectStyle);
				if(path != null && !path.isEmpty())
					parameter.put("RejectFilePath"		, path);
				else
					parameter.put("RejectFilePath"		, "");
			}
			// Anything with the prefix still in the temp folder, such as a companion whose move
			// back failed or one that was not recorded, goes to the reject folder.
			files	= new File(tempFolder).listFiles(new FilePrefixFilter(filePrefix));
			for(File file: files)
				FileUtil.backup(tempFolder, rejectFolder, file.getName(), file.getName(), rejectStyle);

			long				endTime		= System.currentTimeMillis();
			parameter.put("FailureTime"				, String.valueOf(endTime));
			// An exception from the failure branch or its hook still runs afterProcessFile, then
			// reaches process(), which ends this worker.
			processFileFailed(parameter, originFileName, sourceFileName, sourceFile);
		}finally{
			// Runs on both the success and failure paths but before EndTime is set, so hooks never
			// see that key.
			afterProcessFile(parameter, originFileName, sourceFileName, sourceFile);
		}

		// Reached only when no exception escaped the try block.
		long				endTime			= System.currentTimeMillis();
		parameter.put("EndTime"					, String.valueOf(endTime));
		logMonitor("Execution time: " + (endTime - beginTime) + " ms");
	}

	protected void beforeProcessFile(Map parameter, String originFileName, String sourceFileName, File sourceFile) throws Exception{
	}

	protected void processFileCompleted(Map parameter, String originFileName, String sourceFileName, File sourceFile) throws Exception{
	}

	protected void processFileFailed(Map parameter, String originFileName, String sourceFileName, File sourceFile) throws Exception{
	}

	protected void afterProcessFile(Map parameter, String originFileName, String sourceFileName, File sourceFile) throws Exception{
	}

	/**
	 * Counters are passed as LongHolder so the subclass can increment them. For example, 10
	 * committed, 2 errors, 1 invalid and 0 ignored gives RecordCount 13. The finally block records
	 * the counts even when the file fails.
	 */
	protected void processFile(Map parameter, String originFileName, String sourceFileName, File sourceFile) throws Exception{
		logMonitor("Start processing file " + originFileName);

		LongHolder			commitCount		= new LongHolder(0L);
		LongHolder			errorCount		= new LongHolder(0L);
		LongHolder			invalidCount	= new LongHolder(0L);
		LongHolder			ignoreCount		= new LongHolder(0L);
		try{
			process(parameter, originFileName, sourceFileName, sourceFile, commitCount, errorCount, invalidCount, ignoreCount);

			// A file that was read but has no committed record counts as a failure, even if it had
			// ignored records.
			if(commitCount.value == 0)
				throw new Exception(originFileName + ": The file does not contain any valid record");
		}finally{
			parameter.put("RecordCount"				, String.valueOf(errorCount.value + commitCount.value + invalidCount.value + ignoreCount.value));
			parameter.put("CommittedCount"			, String.valueOf(commitCount.value));
			parameter.put("ErrorCount"				, String.valueOf(errorCount.value));
			parameter.put("IgnoredCount"			, String.valueOf(ignoreCount.value));
			parameter.put("InvalidCount"			, String.valueOf(invalidCount.value));
		}

		// Written only after a successful run; each worker stores the shared configuration after
		// each of its files.
		setParameter("LastProcessFile", originFileName);
		setParameter("LastProcessDate", StringUtil.format(new Date(), "yyyyMMddHHmmss"));
		storeConfig();

		logMonitor("Processing file " + originFileName + " completed"
				+ "\n\tTotal records:\t\t" + (errorCount.value + commitCount.value + invalidCount.value + ignoreCount.value)
				+ "\n\tProcessed records:\t" + commitCount
				+ "\n\tIgnored records:\t" + ignoreCount
				+ "\n\tError records:\t\t" + errorCount
				+ "\n\tInvalid records:\t" + invalidCount);
	}

	/**
	 * Reads sourceFile and increments the four counters; throwing sends the file to failure
	 * handling.
	 */
	protected abstract void process(Map parameter, String originFileName, String sourceFileName, File sourceFile, LongHolder commitCount, LongHolder errorCount, LongHolder invalidCount, LongHolder ignoreCount) throws Exception;

	/**
	 * Identity by default. Only the main file's backup name goes through this method, while
	 * companions keep their names.
	 */
	public String formatBackupFileName(String fileName) throws Exception{
		return fileName;
	}

	/**
	 * Identity by default; used for the main file on every reject path, while companions keep
	 * their names.
	 */
	public String formatRejectFileName(String fileName) throws Exception{
		return fileName;
	}

	/**
	 * Called by each worker from threadStarted; locks the list because processSession reads it
	 * during its wait loop.
	 */
	private void addWorkerThread(WorkerThread worker) {
		synchronized(workerThreadList){
			workerThreadList.add(worker);
		}
	}
	/**
	 * Called from both threadFinished and threadDestroyed; removing a worker that was already
	 * removed leaves the list unchanged.
	 */
	private void removeWorkerThread(WorkerThread worker) {
		synchronized(workerThreadList){
			workerThreadList.remove(worker);
		}
	}

	private WorkerThread prepareWorkerThread() throws Exception{
		return new WorkerThread();
	}

	/**
	 * Inner class, so every worker shares the enclosing queue and scanFolder. work drains the
	 * queue once, then turns on its own stop flag.
	 */
	class WorkerThread extends AbstractThread {
		@Override
		public void threadStarted() throws Exception {
			super.threadStarted();
			DataFileProcessor.this.addWorkerThread(this);
			DataFileProcessor.this.logMonitor("A worker thread started");
		}

		@Override
		public void threadDestroyed() throws Exception {
			DataFileProcessor.this.logMonitor("A worker thread destroyed");
			DataFileProcessor.this.removeWorkerThread(this);
			super.threadDestroyed();
		}

		@Override
		public void threadFinished() throws Exception {
			DataFileProcessor.this.logMonitor("A worker thread destroyed");
			DataFileProcessor.this.removeWorkerThread(this);
			super.threadFinished();
		}

		public void work() throws Exception{
			DataFileProcessor.this.process();
			turnOnStopFlag();
		}
	}

	/**
	 * Accepts regular files whose names start with the prefix. Callers pass name + ".", so "a.csv"
	 * matches "a.csv.md5" but neither itself nor "a.csvx".
	 */
	private static class FilePrefixFilter implements FileFilter {
		private final String filePrefix;

		protected FilePrefixFilter(String filePrefix){
			this.filePrefix		= filePrefix;
		}

		@Override
		public boolean accept(File pathname) {
			return pathname.isFile() && pathname.getName().startsWith(filePrefix);
		}
	}
}
