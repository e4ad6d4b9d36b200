/*
 * Imports a data file by writing a loader control file from a template, running a templated script
 * through a shell process, and reading the loader's log to decide whether to retry and to fill the
 * four record counters. fillParameter compiles the templates, statistic regexes and retry
 * conditions that process later relies on, so it must run first. In process, file names and paths
 * go into the parameter map before any template is evaluated, and the log text of the last attempt
 * drives both the retry check and the counts. Control, log, bad and discard files that exist are
 * handed to FileUtil.backup for the reject folder when anything fails and for the backup folder in
 * every case.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.FileUtil;
import com.tellelor.util.Log;
import com.tellelor.util.LongHolder;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.mgr.DataSourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mvel2.templates.CompiledTemplate;

public class SqlLoaderImporter extends DataFileDBProcessor {

    // --------- --------- ---------
    // --------- Common Data
    // --------- --------- --------- 
    
	private static final Logger logger = Log.getLogger();
	/**
	 * When the evaluated control file template starts with this prefix, the rest is taken as a
	 * path and that file's content becomes the control file, e.g. "file:in.ctl" reads "in.ctl".
	 */
	private static final String CONTENT_FILE_PREFIX = "file:";

	// --------- --------- ---------
	// --------- Setting Parameter Data
	// --------- --------- ---------

	protected String scriptCommand;
	/**
	 * Evaluated per file against the parameter map, and the resulting text is written to the
	 * standard input of the scriptCommand process.
	 */
	protected CompiledTemplate importScriptContent;
	protected CompiledTemplate controlFileContent;
	
	// --------- --------- ---------
	// --------- Internal data
	// --------- --------- ---------
	
	private RegexExtraction skippedRecordsExtraction;
	/**
	 * Each extraction is applied to the final loader log: skipped feeds ignoreCount, read feeds
	 * commitCount, rejected feeds errorCount and discarded feeds invalidCount.
	 */
	private RegexExtraction readRecordsExtraction;
	private RegexExtraction rejectedRecordsExtraction;
	private RegexExtraction discardedRecordsExtraction;
	/**
	 * Stays null when no RetryCondition entries are configured, which process treats as never
	 * retrying; entries are checked in list order and the first hit wins.
	 */
	private List<RegexCondition> retryConditionList;
	
    // --------- --------- ---------
    // --------- Methods for Setting
    // --------- --------- --------- 
    
	@Override
	public DictionaryNode getParameterDefinition() {
		DictionaryNode nd = new DictionaryNode();
		// Comma-separated variable names inserted into the help text of both template parameters.
		String mvelVariables = StringUtil.join(getMvelVariableList(), ", ");
		
		// Common parameter
		nd.addChild(createParameterDefinition("ScriptCommand"
				, "Text"
				, "The command used to execute script. Can be '/bin/bash' in unix or 'cmd' in windows."
				, createTextParameterDefinition(256, null)));
		nd.addChild(createParameterDefinition("ImportScriptContent"
				, "TextArea"
				, "The script to be executed to import file. The script can be in form of '<export ORACLE_HOME path>,<sql loader command>'.\n"
					+ "MVEL expression, can use " + mvelVariables + " as variables"
				, createTextParameterDefinition(1024, null)));
		nd.addChild(createParameterDefinition("ControlFileContent"
				, "TextArea"
				, "The content of control file. If this value in form "+ CONTENT_FILE_PREFIX +"<filename> (eg: " + CONTENT_FILE_PREFIX + "$FilePath$.ctl), " 
					+ " the content in <filename> will be used as control file content\n"
					+ "MVEL expression, can use " + mvelVariables + " as variables"
				, createTextParameterDefinition(8*1024, null)));
		// Statistics extraction
		DictionaryNode childNode = new DictionaryNode();
        // These children sit under the StatisticsExtraction group, so fillParameter reads them
        // with dotted names such as "StatisticsExtraction.SkippedRegex".
        childNode.addChild(createParameterDefinition("SkippedRegex"
                , "Text"
                , "The value of expression to get the skipped logical record"
                , createTextParameterDefinition(256, null)));
        childNode.addChild(createParameterDefinition("SkippedGroupIndex"
                , "Text"
                , "The group index of skipped logical record in regex expression"
                , createTextParameterDefinition(256, null)));
        childNode.addChild(createParameterDefinition("ReadRegex"
                , "Text"
                , "The value of expression to get the read logical record"
                , createTextParameterDefinition(256, null)));
        childNode.addChild(createParameterDefinition("ReadGroupIndex"
                , "Text"
                , "The group index of read logical record in regex expression"
                , createTextParameterDefinition(256, null)));
        childNode.addChild(createParameterDefinition("RejectedRegex"
                , "Text"
                , "The value of expression to get the rejected logical record"
                , createTextParameterDefinition(256, null)));
        childNode.addChild(createParameterDefinition("RejectedGroupIndex"
                , "Text"
                , "The group index of rejected logical record in regex expression"
                , createTextParameterDefinition(256, null)));
        childNode.addChild(createParameterDefinition("DiscardedRegex"
                , "Text"
                , "The value of expression to get the discarded logical record"
                , createTextParameterDefinition(256, null)));
        childNode.addChild(createParameterDefinition("DiscardedGroupIndex"
                , "Text"
                , "The group index of discarded logical record in regex expression"
                , createTextParameterDefinition(256, null)));
		nd.addChild(createParameterDefinition("StatisticsExtraction"
                , "Group"
                , "The list of regex expression to get total skipped, readed, rejected and discarded logic record "
                , childNode));
        // Retry conditions
        childNode = new DictionaryNode();
        // Choices for the Type combo; fillParameter tests only for the exact text "Unmatch", so
        // any other value behaves as Match.
        List values = new ArrayList();
        values.add("Match");
        values.add("Unmatch");
        childNode.addChild(createParameterDefinition("Type"
                , "Combo"
                , "Condition type (match or unmatch)"
                , createComboParameterDefinition(values)));
        childNode.addChild(createParameterDefinition("Regex"
                , "Text"
                , "The value of expression to validate result"
                , createTextParameterDefinition(256, null)));
        childNode.addChild(createParameterDefinition("Interval"
                , "Text"
                , "Number of second to wait before next retry"
                , createTextParameterDefinition(0, "99990")));
        // Each list entry carries its own Type, Regex and Interval; fillParameter reads the
        // entries through getParameterList().getChild("RetryCondition").
        nd.addChild(createParameterDefinition("RetryCondition"
                , "GroupList"
                , "The list of regex expression to check weather program should retry importing or not"
                , childNode));
		// Base class definitions are appended after this class's own entries.
		nd.children.addAll(super.getParameterDefinition().getChildList());
		return nd;
	}

	@Override
	public void fillParameter() throws Exception {
		super.fillParameter();
		scriptCommand = loadMandatory("ScriptCommand");
		importScriptContent = compileTemplate(loadMandatory("ImportScriptContent"));
                controlFileContent = compileTemplate(loadMandatory("ControlFileContent"));
        skippedRecordsExtraction = new RegexExtraction();
        // Pattern.compile throws on an invalid regex, so a bad setting stops fillParameter; the
        // group index is not checked against the pattern's group count until extractData runs.
        skippedRecordsExtraction.pattern = Pattern.compile(loadMandatory("StatisticsExtraction.SkippedRegex"));
        skippedRecordsExtraction.groupIndex = loadUnsignedInteger("StatisticsExtraction.SkippedGroupIndex");
        readRecordsExtraction = new RegexExtraction();
        readRecordsExtraction.pattern = Pattern.compile(loadMandatory("StatisticsExtraction.ReadRegex"));
        readRecordsExtraction.groupIndex = loadUnsignedInteger("StatisticsExtraction.ReadGroupIndex");
        rejectedRecordsExtraction = new RegexExtraction();
        rejectedRecordsExtraction.pattern = Pattern.compile(loadMandatory("StatisticsExtraction.RejectedRegex"));
        rejectedRecordsExtraction.groupIndex = loadUnsignedInteger("StatisticsExtraction.RejectedGroupIndex");
        discardedRecordsExtraction = new RegexExtraction();
        discardedRecordsExtraction.pattern = Pattern.compile(loadMandatory("StatisticsExtraction.DiscardedRegex"));
        discardedRecordsExtraction.groupIndex = loadUnsignedInteger("StatisticsExtraction.DiscardedGroupIndex");
        // The retry section is optional: a missing node or an empty list leaves retryConditionList
        // as it was.
        DictionaryNode retryConditionNode = getParameterList().getChild("RetryCondition");
        if (retryConditionNode != null) {
            List<DictionaryNode> retryConditionNodeList = retryConditionNode.getChildList();
            if (retryConditionNodeList != null && retryConditionNodeList.size() > 0) {
                retryConditionList = new ArrayList();
                for (DictionaryNode nd : retryConditionNodeList) {
                    RegexCondition condition = new RegexCondition();
                    
                    if (nd.getString("Type").equals("Unmatch")) {
                        condition.type = RegexCondition.TYPE_UNMATCH;
                    }
                    else {
                        condition.type = RegexCondition.TYPE_MATCH;
                    }
                   
                    // The entry's own Regex and Interval values are passed in directly, since they
                    // live in each list item rather than at a fixed parameter path.
                    condition.pattern = Pattern.compile(loadMandatory("RetryCondition.Regex", nd.getString("Regex")));
                    // Seconds; process multiplies this by 1000L before waiting.
                    condition.interval = loadUnsignedInteger("RetryCondition.Interval", nd.getString("Interval"));
                    
                    retryConditionList.add(condition);
                }
            }
        }
		super.fillParameter();
	}

	// --------- ---------
	// --------- Methods for process file
	// --------- ---------

	@Override
	protected void process(Map parameter
			, String originFileName
			, String sourceFileName
			, File sourceFile
			, LongHolder commitCount
			, LongHolder errorCount
			, LongHolder invalidCount
			, LongHolder ignoreCount) throws Exception {
		// Generate file names
		String loaderControlFileName = originFileName + ".ctl";
        // All four loader file names are the origin name plus a suffix, e.g. "data.txt" gives
        // "data.txt.ctl", "data.txt.log", "data.txt.bad" and "data.txt.dsc".
        String loaderLogFileName = originFileName + ".log";
        String loaderBadFileName = originFileName + ".bad";
        String loaderDiscardFileName = originFileName + ".dsc";
        // These entries must be in the map before the control and script templates are evaluated,
        // so the templates can refer to them.
        parameter.put("ControlFileName", loaderControlFileName);
        parameter.put("LogFileName", loaderLogFileName);
        parameter.put("DiscardFileName", loaderDiscardFileName);
        parameter.put("BadFileName", loaderBadFileName);
        parameter.put("OriginFileName", originFileName);
        parameter.put("SourceFileName", sourceFileName);
        // tempFolder is joined by plain concatenation, so it needs its trailing separator for
        // these paths to land inside it.
        String controlFilePath = new File(this.tempFolder + loaderControlFileName).getAbsolutePath();
        String badFilePath = new File(this.tempFolder + loaderBadFileName).getAbsolutePath();
        String logFilePath = new File(this.tempFolder + loaderLogFileName).getAbsolutePath();
        String discardFilePath = new File(this.tempFolder + loaderDiscardFileName).getAbsolutePath();
        String originFilePath = new File(this.tempFolder + originFileName).getAbsolutePath();
        String sourceFilePath = new File(this.tempFolder + sourceFileName).getAbsolutePath();
        parameter.put("ControlFilePath", controlFilePath);
        parameter.put("LogFilePath", logFilePath);
        parameter.put("DiscardFilePath", discardFilePath);
        parameter.put("BadFilePath", badFilePath);
        parameter.put("OriginFilePath", originFilePath);
        parameter.put("SourceFilePath", sourceFilePath);
		
		// Generate control file
		
		String localControlFileContent = evaluateTemplate(this.controlFileContent, parameter);
		// With the prefix, the named file's content is not run as an MVEL template; it only goes
		// through StringUtil.replaceAll with the parameter map.
		if (localControlFileContent.startsWith(CONTENT_FILE_PREFIX)) {
			localControlFileContent = localControlFileContent.substring(CONTENT_FILE_PREFIX.length());
			localControlFileContent = FileUtil.readFile(localControlFileContent);
			localControlFileContent = StringUtil.replaceAll(localControlFileContent, parameter);
		}
		// Written before the script runs so the script can point the loader at ControlFilePath.
		FileUtil.writeFile(controlFilePath, localControlFileContent);
		
		// Execute script
		
		String script = evaluateTemplate(this.importScriptContent, parameter);
		
		try {
            int exitValue;
            String logContent;
            // Each pass runs the whole import again; the loop ends when stopping is requested, no
            // condition is configured, or no condition fits the new log.
            while (true) {
                exitValue = 1;
                // The instance monitor is held for the run so wait(500) below is legal; old bad,
                // log and discard files are removed first so the log read afterwards reflects only
                // this attempt.
                synchronized(this) {
                    // Clean old result file
                    FileUtil.deleteFile(this.tempFolder + loaderBadFileName);
                    FileUtil.deleteFile(this.tempFolder + loaderLogFileName);
                    FileUtil.deleteFile(this.tempFolder + loaderDiscardFileName);
                    Process process = Runtime.getRuntime().exec(this.scriptCommand);
                    // Closing standard input after writing the script lets the shell see end of
                    // input and exit once the script finishes.
                    process.getOutputStream().write(script.getBytes());
                    process.getOutputStream().flush();
                    process.getOutputStream().close();
    
                    BufferedReader processReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    BufferedReader processErrorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
    
                    // Both output streams are drained on separate threads and forwarded line by
                    // line to logMonitor, so the child cannot block on a full pipe while waitFor
                    // is pending.
                    StreamReader processStreamReader = new StreamReader(processReader, this);
                    StreamReader processErrorStreamReader = new StreamReader(processErrorReader, this);
                    processStreamReader.start();
                    processErrorStreamReader.start();
        
                    // After the exit code is known, wait(500) gives the reader threads a moment to
                    // forward the last lines; a notify on this object can end it sooner.
                    exitValue = process.waitFor();
                    wait(500);
                    try {
                        // If stopping the reader fails, destroy is tried instead so the thread is
                        // not left running.
                        processStreamReader.stop();
                    }
                    catch (Exception ex) {
                        processStreamReader.destroy();
                    }
                    try {
                        processErrorStreamReader.stop();
                    }
                    catch (Exception ex) {
                        processErrorStreamReader.destroy();
                    }
        
                    process.destroy();
                }
                // The loader's log file is read from LogFilePath; if it is missing the exception
                // goes to the catch block below.
                logContent = FileUtil.readFile(logFilePath);
                logger.log(Level.INFO, "Log file content:\n{0}", logContent);
                // Check weather need to retry or not
                if (shouldStopNow() || retryConditionList == null || retryConditionList.size() <= 0) {
                    break;
                }
                RegexCondition matchedCondition = null;
                for (RegexCondition condition : retryConditionList) {
                    boolean match = condition.pattern.matcher(logContent).find();
                    // && binds tighter than ||, so this reads as (Match and found) or (Unmatch and
                    // not found); e.g. an Unmatch condition with regex "completed" retries
                    // whenever the log lacks that word.
                    if ((condition.type == RegexCondition.TYPE_MATCH) && match || (condition.type == RegexCondition.TYPE_UNMATCH) && !match) {
                        matchedCondition = condition;
                        break;
                    }
                }
                if (matchedCondition == null) {
                    break; // no need to retry
                }
                logMonitor("Retry condition " + matchedCondition.pattern.pattern() + " matched, start waiting for " + matchedCondition.interval + " seconds");
                // interval * 1000L is long arithmetic, e.g. 30 gives 30000 ms; an interval of 0
                // calls wait(0), which waits until this object is notified.
                synchronized(this) {
                    this.wait(matchedCondition.interval * 1000L);
                }
                // Stopping is checked again after the wait so a stop requested during the pause
                // skips the next attempt.
                if (shouldStopNow()) {
                    break;
                }
                logMonitor("Waiting next retry completed, retry importing now");
            }
            // Counts come from the last attempt's log and are set before the exit code check, so
            // they are filled even when the import fails; a pattern that finds nothing gives 0.
            ignoreCount.value = extractData(logContent, skippedRecordsExtraction);
            commitCount.value = extractData(logContent, readRecordsExtraction);
            errorCount.value = extractData(logContent, rejectedRecordsExtraction);
            invalidCount.value = extractData(logContent, discardedRecordsExtraction);
            if (exitValue == 0) {
                this.logMonitor("Executing import script completed successfully");
            } else {
                // A non-zero exit becomes an exception carrying the log text so the catch block
                // below sends the files to the reject folder.
                throw new Exception("Executing import script failed, exit code=" + exitValue + "\n" + logContent);
            }
		}
		catch (Exception ex) {
			// Each file is checked for existence first because the loader may not have produced
			// it, e.g. no bad file when no record was rejected.
			this.logMonitor("Error occurred while executing import script:\n" + script + "\n" + ex.getMessage());
			
			// Copy files to reject folder
			if (new File(controlFilePath).exists()) {
				FileUtil.backup(this.tempFolder, this.rejectFolder, loaderControlFileName, formatRejectFileName(loaderControlFileName), rejectStyle);
			}
			
			if (new File(logFilePath).exists()) {
				FileUtil.backup(this.tempFolder, this.rejectFolder, loaderLogFileName, formatRejectFileName(loaderLogFileName), rejectStyle);
			}

            if (new File(badFilePath).exists()) {
                FileUtil.backup(this.tempFolder, this.rejectFolder, loaderBadFileName, formatRejectFileName(loaderBadFileName), rejectStyle);
            }

            if (new File(discardFilePath).exists()) {
                FileUtil.backup(this.tempFolder, this.rejectFolder, loaderDiscardFileName, formatRejectFileName(loaderDiscardFileName), rejectStyle);
            }
            
			// Rethrown after the reject copies; the finally block still sends the same files to
			// the backup folder.
			throw ex;
		}
		finally {
            // Backup file
            if (new File(controlFilePath).exists()) {
                // Runs on success and failure alike, so every existing loader file also reaches
                // the backup folder.
                FileUtil.backup(this.tempFolder, this.backupFolder, loaderControlFileName, formatBackupFileName(loaderControlFileName), backupStyle);
            }
            
            if (new File(logFilePath).exists()) {
                FileUtil.backup(this.tempFolder, this.backupFolder, loaderLogFileName, formatBackupFileName(loaderLogFileName), backupStyle);
            }

            if (new File(badFilePath).exists()) {
                FileUtil.backup(this.tempFolder, this.backupFolder, loaderBadFileName, formatBackupFileName(loaderBadFileName), backupStyle);
            }

            if (new File(discardFilePath).exists()) {
                FileUtil.backup(this.tempFolder, this.backupFolder, loaderDiscardFileName, formatBackupFileName(loaderDiscardFileName), backupStyle);
            }
		}
	}
	
	@Override
	protected Connection createConnection() throws Exception {
		// Connections come from the shared data source held by DataSourceManager.
		return DataSourceManager.getInstance().getDataSource().getConnection();
	}

    /**
     * Uses only the first match in the log; e.g. regex "(\d+) Rows skipped" with index 1 on "12
     * Rows skipped" returns 12, index 0 would take the whole match and make Long.valueOf throw
     * NumberFormatException.
     */
    private long extractData(String content, RegexExtraction regexExtraction) throws Exception {
        long value = 0;
        Matcher matcher = regexExtraction.pattern.matcher(content);
        if (matcher.find()) {
            // groupIndex above the pattern's group count is rejected here rather than by
            // Matcher.group.
            if (regexExtraction.groupIndex > matcher.groupCount()) {
                throw new Exception("GroupIndex is not correct.");
            }
            value = Long.valueOf(matcher.group(regexExtraction.groupIndex));
        }
        return value;
    }

    // -------------------------------------------------------------
    // Regex holders
    // -------------------------------------------------------------
    
    static class RegexExtraction {
        public Pattern pattern;
        /**
         * 0 selects the whole match; higher values select capturing groups.
         */
        public int groupIndex;
    }
    
    /**
     * A retry rule: type chooses whether a found or a missing pattern triggers a retry, and
     * interval is the wait in seconds.
     */
    static class RegexCondition {
        public static int TYPE_MATCH = 1;
        public static int TYPE_UNMATCH = 0;
        public int type;
        public Pattern pattern;
        public int interval;
    }
    
    // -------------------------------------------------------------
    // Utility class
    // -------------------------------------------------------------

	static class StreamReader extends AbstractThread {
		
	    // --------- --------- ---------
        // --------- Common Data
        // --------- --------- --------- 

		private final BufferedReader reader;
		/**
		 * Receives every line read, through logMonitor.
		 */
		private final ManageableThread manageableThread;

		protected StreamReader(BufferedReader reader, ManageableThread manageableThread) {
			this.reader = reader;
			this.manageableThread = manageableThread;
		}

        // --------- --------- ---------
        // --------- Methods for doing work
        // --------- --------- --------- 
		
		@Override
		public void work() {
			// Reads until end of stream, which arrives when the process closes that stream; errors
			// are printed and logged rather than thrown, so a failing reader does not end process.
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					manageableThread.logMonitor(line);
				}
				Thread.sleep(100);
			} catch (Exception ex) {
				ex.printStackTrace();
				manageableThread.logMonitor("Error: "+ex.getMessage());
			}
		}
		
    }

}
