/*
 * Imports gzip-compressed, tab-separated table dumps into the database, then hands each archive to
 * the configured backup style. Each session lists the .gz files in the target folder in name
 * order. An empty archive goes straight to backup. Any other archive is moved to the temp folder,
 * unzipped beside itself and streamed into one batched insert statement on a new connection. In
 * the unzipped file, the first three records give the table name, the field type codes and the
 * field names, and every record after them is one row. When a file fails, its archive is moved
 * back to the target folder so the next session tries it again.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.Database;
import com.tellelor.util.FileUtil;
import com.tellelor.util.Global;
import com.tellelor.util.SmartZip;
import com.tellelor.util.StreamUtil;
import com.tellelor.util.StringEscapeUtil;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.mgr.DataSourceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DataRestoreThread extends ManageableThread {
	/**
	 * Byte that ends each record when readLine scans the stream.
	 */
	protected byte	eorSymbol	= 10;
	
	/**
	 * Character that separates fields inside a record; readLine splits each record on it.
	 */
	protected char	eofSymbol	= '\t';
	
	/**
	 * Layout of 'D' field values: 17 digits running from the four-digit year down to milliseconds.
	 */
	protected SimpleDateFormat rawDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	
	/**
	 * Rows queued before each executeBatch; because the check is preparedCount >= batchSize, a
	 * value of 0 or 1 sends every row on its own.
	 */
	protected int		batchSize;
	
	protected int		commitSize;
	
	protected String	targetFolder;
	
	/**
	 * Folder an archive is moved into while it is processed; the unzipped copy is written there
	 * too, with an .extracted suffix.
	 */
	protected String	tempFolder;
	
	protected String	backupFolder;
	
	/**
	 * One of the BackupStyle combo values, passed to FileUtil.backup; it is empty when the
	 * parameter is unset.
	 */
	protected String	backupStyle;
	
	@Override
	public DictionaryNode getParameterDefinition() {
		// This class's own parameters come first, followed by every parameter the base class
		// defines.
		DictionaryNode nd = new DictionaryNode();
		nd.addChild(createParameterDefinition("BatchSize", "Text", "Number row to be processed at a time", createTextParameterDefinition(0, "999990")));
		nd.addChild(createParameterDefinition("CommitSize", "Text", "When number of inserted row reach this value, the program will perform a commit command", createTextParameterDefinition(0, "999990")));
		nd.addChild(createParameterDefinition("TargetFolder", "Text", "Path to the directory to contain files need to be processed.", createTextParameterDefinition(256, null)));
		nd.addChild(createParameterDefinition("TempFolder", "Text", "Path to the directory to store temp file created during processing process.", createTextParameterDefinition(256, null)));
		nd.addChild(createParameterDefinition("BackupFolder", "Text", "Path to the directory to store backup file.", createTextParameterDefinition(256, null)));
		List<String> values = new ArrayList<>();
		values.add("Directly");
		values.add("Daily");
		values.add("Monthly");
		values.add("Yearly");
		values.add("Delete file");
		nd.addChild(createParameterDefinition("BackupStyle", "Combo", "Storage style of backup directory, can be directly to the directory or indirectly to daily/monthly/yearly sub directory or delete file instead of backing up it.", createComboParameterDefinition(values)));
		nd.children.addAll(super.getParameterDefinition().getChildList());
		return nd;
	}
	
	@Override
	public void fillParameter() throws Exception {
		super.fillParameter();
		this.batchSize = loadUnsignedInteger("BatchSize");
		this.commitSize = loadUnsignedInteger("CommitSize");
		this.targetFolder = loadDirectory("TargetFolder", true, true);
		this.tempFolder = loadDirectory("TempFolder", true, false);
		this.backupFolder = loadDirectory("BackupFolder", true, false);
		this.backupStyle = StringUtil.nvl(getParameter("BackupStyle"), "");
	}
	
	@Override
	protected void processSession() throws Exception {
		File folder = new File(this.targetFolder);
		// Only plain files ending in .gz are taken; listFiles yields null when the folder can't be
		// read, and that ends the session the same way an empty folder does.
		File[] files = folder.listFiles(new GzipFileFilter());
		if (files == null || files.length == 0) {
			return;
		} else {
			Arrays.sort(files, new GzipFileComparator());
			for (File file : files) {
				// A zero-byte archive is not unzipped and is backed up straight from the target
				// folder; non-empty archives are backed up from the temp folder after import.
				if (file.length() == 0) {
					logMonitor(file.getName() + ": File is empty, no thing to do");
					FileUtil.backup(this.targetFolder, this.backupFolder, file.getName(), formatBackupFileName(file.getName()), this.backupStyle);
				} else {
					process(file);
				}
			}
		}
	}
	
	protected void process(File file) throws Exception {
		long t0 = System.currentTimeMillis();
		File tempFile = new File(this.tempFolder + file.getName());
		// Moving the archive out of the target folder first keeps later listings from picking it
		// up again; if the move fails, the exception leaves processSession and stops the rest of
		// this session's files.
		if (!file.renameTo(tempFile)) { throw new Exception("Move file " + file.getPath() + " to " + tempFile.getPath() + " failed"); }
		File sourceFile = new File(this.tempFolder, file.getName() + ".extracted");
		try {
			SmartZip.gunzip(tempFile.getAbsolutePath(), sourceFile.getAbsolutePath());
			if (!sourceFile.exists()) { throw new Exception("File " + sourceFile.getPath() + " does not exists"); }
			// An archive whose content unzips to nothing is backed up without opening a
			// connection.
			if (sourceFile.length() == 0) {
				logMonitor(file.getName() + ": File is empty, no thing to do");
				if (sourceFile.exists()) {
					sourceFile.delete();
				}
				FileUtil.backup(this.tempFolder, this.backupFolder, file.getName(), formatBackupFileName(file.getName()), this.backupStyle);
			} else {
				logMonitor("Start processing file " + file.getName());
				int importedCount = process(file, sourceFile);
				logMonitor("Processing file " + file.getName() + " completed, " + importedCount + " records has been imported");
				if (sourceFile.exists()) {
					sourceFile.delete();
				}
				FileUtil.backup(this.tempFolder, this.backupFolder, file.getName(), formatBackupFileName(file.getName()), this.backupStyle);
			}
		} catch (Exception e) {
			// Any failure in unzipping, importing or backing up is absorbed here: the extract is
			// removed and the archive is renamed back into the target folder for the next session,
			// while rows already committed stay in the database.
			e.printStackTrace();
			logMonitor("Error occured\n\t" + e.getMessage(), shouldAlertByMail());
			if (sourceFile.exists()) {
				sourceFile.delete();
			}
			tempFile.renameTo(file);
		}
		long t = System.currentTimeMillis();
		logMonitor("Execution time: " + (t - t0) + " ms");
	}
	
	/**
	 * Hook for the name the archive gets in the backup folder; here the name is kept unchanged,
	 * and subclasses may override it.
	 */
	public String formatBackupFileName(String fileName) throws Exception {
		return fileName;
	}
	
	/**
	 * Hex byte sequences that may open the file; at most one of them is skipped before the header
	 * is read.
	 */
	private List<String> fileMarks = StringUtil.toStringVector("EFBBBF,FEFF,FFFE");
	
	/**
	 * Returns the number of rows the driver reports as inserted, counting each SUCCESS_NO_INFO
	 * result as one row.
	 */
	private int process(File file, File sourceFile) throws Exception {
		PreparedStatement stmt = null;
		FileInputStream is = null;
		BufferedInputStream bis = null;
		Connection cn = null;
		int insertedCount = 0;
		try {
			is = new FileInputStream(sourceFile);
			bis = new BufferedInputStream(is);
			// Ignore leading marker
			for (String mark : this.fileMarks) {
				byte[] markData = StringUtil.hexStringToByteArray(mark);
				byte[] compareData = new byte[markData.length];
				// The 64-byte mark limit is longer than any marker, so reset always returns to the
				// start of the file when a marker does not match.
				bis.mark(64);
				int bytesRead = bis.read(compareData);
				// A match leaves the stream just past the marker; a short read or a mismatch
				// rewinds and tries the next marker.
				if ((bytesRead == compareData.length) && Arrays.equals(markData, compareData)) {
					break;
				} else {
					bis.reset();
				}
			}
			List<String> row = readLine(bis);
			// Record one must hold exactly one value, the table name, so it cannot contain a field
			// separator.
			if (row.size() != 1) { throw new Exception(file.getName() + ":" + " File is invalid, first line of file (" + row + ") does not declare table name"); }
			String tableName = row.get(0);
			row = readLine(bis);
			List<String> fieldValues = new LinkedList<>();
			// Only the first character of each type entry is kept: 'D' is bound as a timestamp,
			// 'N' is bound as text unchanged, and anything else is unescaped as a Java string
			// literal.
			char[] fieldTypes = new char[row.size()];
			int fieldIndex = 0;
			for (String fieldType : row) {
				if (fieldType.isEmpty()) { throw new Exception(file.getName() + ":" + " File is invalid, second line of file (" + row + ") does not declare field types"); }
				fieldTypes[fieldIndex] = fieldType.charAt(0);
				// One placeholder per declared field, so the column list and the value list of the
				// insert line up.
				fieldValues.add("?");
				fieldIndex++;
			}
			List<String> fieldNames = readLine(bis);
			if (fieldNames.size() != fieldTypes.length) { throw new Exception(file.getName() + ":" + " File is invalid, third line of file (" + fieldNames + ") declared an incorrect number of field names"); }
			
			int preparedCount = 0;
			cn = createConnection();
			String sql;
			// A short-lived statement is used only to quote the table and column names in the
			// driver's own way, and it is closed before the insert is prepared.
			Statement quoter = cn.createStatement();
			try {
				List<String> quotedFieldNames = new ArrayList<>();
				for (String fieldName : fieldNames) {
					quotedFieldNames.add(quoteIdentifier(quoter, fieldName));
				}
				sql = "insert into " + quoteIdentifier(quoter, tableName) + "(" + StringUtil.join(quotedFieldNames) + ") values(" + StringUtil.join(fieldValues) + ")";
			} finally {
				quoter.close();
			}
			stmt = cn.prepareStatement(sql);
			while ((row = readLine(bis)) != null) {
				// Values are bound by position following the field type list; values past the
				// declared count are ignored, and a row with fewer values throws, which fails the
				// whole file.
				for (int columnIndex = 0; columnIndex < fieldTypes.length; columnIndex++) {
					char fieldType = fieldTypes[columnIndex];
					String fieldValue = row.get(columnIndex);
					if (fieldType == 'D') {
						// An empty field is a date the backup found null.
						stmt.setTimestamp(columnIndex + 1, fieldValue.isEmpty() ? null : new Timestamp(this.rawDateFormat.parse(fieldValue).getTime()));
					} else if (fieldType == 'N') {
						stmt.setString(columnIndex + 1, fieldValue);
					} else {
						// unescapeJava turns escape sequences, such as a backslash followed by t,
						// back into the real character.
						stmt.setString(columnIndex + 1, StringEscapeUtil.unescapeJava(fieldValue));
					}
				}
				stmt.addBatch();
				preparedCount++;
				// With batchSize 100, rows 1 to 99 are only queued and the 100th row sends all of
				// them.
				if (preparedCount >= this.batchSize) {
					int[] updatedCounts = stmt.executeBatch();
					// Each entry stands for one queued row: SUCCESS_NO_INFO counts as one,
					// EXECUTE_FAILED aborts with the running total as the record number, and any
					// other value is the driver's row count.
					for (int updatedCount : updatedCounts) {
						if (updatedCount == Statement.SUCCESS_NO_INFO) {
							insertedCount++;
						} else {
							if (updatedCount == Statement.EXECUTE_FAILED) { throw new Exception("Import record #" + insertedCount + " failed"); }
							insertedCount += updatedCount;
						}
					}
					preparedCount = 0;
					// Commits happen only when the running total is an exact multiple of
					// commitSize. With one row per statement, batch 100 and commit 500 commit
					// every 5 batches. Batch 300 and commit 500 commit at 1500, 3000 and so on.
					// Commit 0 commits only at the end of the file.
					if (this.commitSize > 0 && insertedCount % this.commitSize == 0) {
						cn.commit();
						// Auto-commit is switched off again after each commit, so the following
						// batches keep building one transaction.
						cn.setAutoCommit(false);
						logMonitor(file.getName() + ": Imported " + insertedCount + " records");
					}
				}
			}
			// Rows left after the last full batch are sent here before the final commit; for
			// example, 250 rows with batch 100 leave 50.
			if (preparedCount > 0) {
				int[] updatedCounts = stmt.executeBatch();
				for (int updatedCount : updatedCounts) {
					if (updatedCount == Statement.SUCCESS_NO_INFO) {
						insertedCount++;
					} else {
						if (updatedCount == Statement.EXECUTE_FAILED) { throw new Exception("Import record #" + insertedCount + " failed"); }
						insertedCount += updatedCount;
					}
				}
			}
			// The final commit covers every row since the last periodic commit, including this
			// remainder batch.
			cn.commit();
			cn.setAutoCommit(false);
		} catch (BatchUpdateException ex) {
			// The loop adds successes up to the first EXECUTE_FAILED on top of the earlier
			// batches, so the message gives the position of the failing row within the whole file;
			// for example, 500 earlier rows plus 3 successes in this batch give record #503.
			int[] updatedCounts = ex.getUpdateCounts();
			for (int updatedCount : updatedCounts) {
				if (updatedCount == Statement.SUCCESS_NO_INFO) {
					insertedCount++;
				} else {
					if (updatedCount == Statement.EXECUTE_FAILED) {
						break;
					}
					insertedCount += updatedCount;
				}
			}
			throw new Exception("Import record #" + insertedCount + " failed: " + ex.getMessage(), ex);
		} finally {
			// The statement and the connection are closed on every path; rows still uncommitted
			// when an exception leaves this method are never committed by this code.
			Database.closeObject(stmt);
			Database.closeObject(cn);
			StreamUtil.safeClose(bis);
			StreamUtil.safeClose(is);
		}
		return insertedCount;
	}
	
	/**
	 * Each imported file gets its own connection from the shared data source; subclasses may
	 * override this to use another source.
	 */
	protected Connection createConnection() throws Exception {
		return DataSourceManager.getInstance().getDataSource().getConnection();
	}
	
	/**
	 * Splits the name on dots and quotes each part separately, so schema.table yields two quoted
	 * parts joined by a dot; with false, simple names stay as they are, and the -1 limit keeps
	 * empty parts, so a trailing dot makes enquoteIdentifier throw.
	 */
	private static String quoteIdentifier(Statement quoter, String name) throws SQLException {
		String[] parts = name.split("\\.", -1);
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				result.append('.');
			}
			result.append(quoter.enquoteIdentifier(parts[i].trim(), false));
		}
		return result.toString();
	}
	
	/**
	 * Returns null at the end of the data, either when available() reports nothing left or when
	 * the helper returns no bytes; otherwise it decodes the bytes up to the record-end byte with
	 * Global.ENCODING and splits them on the field separator.
	 */
	public List<String> readLine(InputStream is) throws Exception {
		if (is.available() <= 0) {
			return null;
		} else {
			byte[] record = StreamUtil.getDataTerminatedBySymbolOrReachEOF(is, this.eorSymbol);
			if (record == null) {
				return null;
			} else {
				return StringUtil.toStringVector(new String(record, Global.ENCODING), this.eofSymbol);
			}
		}
	}
	
	private static class GzipFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			return file.isFile() && file.getName().endsWith(".gz");
		}
	}
	
	private static class GzipFileComparator implements Comparator<File> {
		@Override
		public int compare(File o1, File o2) {
			// Names are compared with the .gz suffix cut off, which changes the order for names
			// that share a prefix: data.gz and data.1.gz compare as data and data.1, so data.gz
			// comes first, whereas the full names would put data.1.gz first because '1' sorts
			// before 'g'.
			String name1 = o1.getName();
			name1 = name1.substring(0, name1.length() - 3);
			String name2 = o2.getName();
			name2 = name2.substring(0, name2.length() - 3);
			return name1.compareTo(name2);
		}
	}
}
