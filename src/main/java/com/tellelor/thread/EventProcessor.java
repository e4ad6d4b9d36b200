package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.FileUtil;

/**
 * Each processor keeps its last end cutoff time in "event/<code>.cutofftime" and resumes from it
 * on the next run.
 */
public abstract class EventProcessor {

	private DictionaryNode config;
	
	public EventProcessor() {
		
	}
	
	public DictionaryNode getConfig() {
		return this.config;
	}
	
	public String getCode() {
		// config must be called first; the code is the config node's name.
		return this.config.getNodeName();
	}
	
	public void config(DictionaryNode config) throws Exception {
		this.config = config;
	}
	
	public abstract void execute(ManageableThread caller, long beginCutoffTime, long endCutoffTime) throws Exception;
	
	public abstract DictionaryNode getParameterDefinition();
	
	/**
	 * Get value of default begin cutoff time (that is the begin cut off time when the event processing run for the first time).
	 * @return			value of default begin cutoff time.
	 */
	protected long getDefaultBeginCutoffTime() {
		// 24 * 60 * 60 * 180 = 15,552,000 ms, about 4 hours 19 minutes back.
		return System.currentTimeMillis() - (24l * 60l * 60l * 180l);
	}
	
	/**
	 * Get value of begin cutoff time.
	 * @return			value of begin cutoff time.
	 */
	protected long getBeginCutoffTime() {
		try {
			// A missing or unparsable cutoff file falls back to the default.
			return Long.valueOf(FileUtil.readFile("event/" + getCode() + ".cutofftime"));
		} catch (Exception ex) {
			return getDefaultBeginCutoffTime();
		}
	}
	
	/**
	 * Get value of end cutoff time (this will be used as the next begin cutoff time of this event processor).
	 * @return			value of end cutoff time.
	 */
	protected long getEndCutoffTime() {
		// Stops 5 ms short of now.
		return System.currentTimeMillis() - 5;
	}
	
	protected void updateCutoffTime(long cutoffTime) throws Exception {
		FileUtil.forceFolderExist("event");
		FileUtil.writeFile("event/" + getCode() + ".cutofftime", String.valueOf(cutoffTime));
	}
	
	/**
	 * Process an event.
	 */
	public void execute(ManageableThread caller) {
		try {
			caller.logMonitor("Start processing " + getCode());
			long beginCutoffTime = getBeginCutoffTime();
			long endCutoffTime = getEndCutoffTime();
			execute(caller, beginCutoffTime, endCutoffTime);
			// The cutoff is saved only after a successful run, so a failed run retries the same
			// window.
			updateCutoffTime(endCutoffTime);
			caller.logMonitor("Completed");
		} catch (Exception ex) {
			// Errors are logged and swallowed, never rethrown to the caller.
			ex.printStackTrace();
			caller.logMonitor("Error occurred: " + ex.getMessage());
		}
	}
	
}
