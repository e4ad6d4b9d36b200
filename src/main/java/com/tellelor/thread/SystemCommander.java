/*
 * Runs the configured command once per session, feeding optional script text to its input and
 * logging its captured output, exit code and elapsed time. fillParameter must run first, since it
 * sets the command, the script and the timeout in milliseconds that processSession uses.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.SystemUtil;

import java.io.ByteArrayOutputStream;

public class SystemCommander extends ManageableThread {
	
    // --------- --------- ---------
    // --------- Common Data
    // --------- --------- --------- 

	// Parameter holder
	protected String command;
	protected String script;
	protected long timeout;

    // --------- --------- ---------
    // --------- Methods for setting
    // --------- --------- ---------

	@Override
	public DictionaryNode getParameterDefinition() {
		DictionaryNode nd = new DictionaryNode();
		nd.addChild(createParameterDefinition("Command"
				, "TextArea"
				, "Command to execute (to run shell script, use sh for linux, cmd for window)."
				, createTextParameterDefinition(32*1024, null)));
		nd.addChild(createParameterDefinition("Script"
				, "TextArea"
				, "Script to be put into command when executing."
		        , createTextParameterDefinition(32*1024, null)));
        nd.addChild(createParameterDefinition("Timeout"
                , "Text"
                , "Timeout for execution (in seconds)."
                , createTextParameterDefinition(0, "9999990")));
		nd.children.addAll(super.getParameterDefinition().getChildList());
		return nd;
	}

	@Override
	public void fillParameter() throws Exception {
		command = loadMandatory("Command");
		// Optional; when empty no script data is passed to the command.
		script = getParameter("Script");
		// Seconds become milliseconds with long arithmetic, e.g. 60 gives 60000.
		timeout = loadUnsignedInteger("Timeout") * 1000L;
		super.fillParameter();
	}
	
	// --------- --------- ---------
    // --------- Methods for doing work
    // --------- --------- ---------	

	@Override
	public void processSession() throws Exception {
		String localCommand = getCommand();
		byte[] scriptData = getScriptData();
		logMonitor("Start executing command " + localCommand);
		
		long start = System.currentTimeMillis();
		// Stays -1 in the final log message only if exec does not return normally, but then the
		// exception skips that message.
		int result = -1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Standard output is captured in memory and error output goes to System.err.
			result = SystemUtil.exec(localCommand, scriptData, timeout, out, System.err);
		} finally {
			out.close();

			// Generate message log
			byte[] data = out.toByteArray();
			if (data != null && data.length > 0) {
				logMonitor(new String(data).trim());
			}
		}
		long end = System.currentTimeMillis();
		logMonitor("Execution took "+(end-start)+" miliseconds to completed; exit code="+result);
	}

	public String getCommand() {
		return command;
	}

	public byte[] getScriptData() {
		if (script != null && !script.isEmpty()) {
			// A newline is appended so the last script line is terminated; null or empty script
			// gives null.
			return (script+'\n').getBytes();
		}
		return null;
	}

}
