/*
 * Runs a configurable background job either on cron schedules or on demand, on its own worker
 * thread. A manager polls runBySchedule with a time window, and when the next cron time falls
 * inside it a worker runs scheduleSession. scheduleSession can first coordinate through counters
 * shared across instances, so that threads in the same sync group do not run sessions at the same
 * time. session then reloads parameters and runs beforeSession, processSession and afterSession.
 * Status changes and timestamped log lines are broadcast through the manager and appended to a log
 * file named by day.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.Dictionary;
import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.dictionary.ParameterHelper;
import com.tellelor.util.AppException;
import com.tellelor.util.CollectionUtil;
import com.tellelor.util.DateUtil;
import com.tellelor.util.Global;
import com.tellelor.util.IntegerHolder;
import com.tellelor.util.Log;
import com.tellelor.util.StreamUtil;
import com.tellelor.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.CronExpression;

public abstract class ManageableThread implements ParameterConfigurable
{
	private static final Logger logger = Log.getLogger();
	/**
	 * Maximum total number of lines getLogContent returns, summed across all the days it reads.
	 */
	private static final int MAX_LOG_SIZE = 320;
	/**
	 * Maximum number of daily log files getLogContent looks at, counting back from today.
	 */
	private static final int MAX_LOG_DATE = 60;

	protected DictionaryNode config;
	protected String threadId = "";
	protected String threadName = "";
	protected String startupType = "";

	/**
	 * Non-null while a worker runs; the worker's finally block clears it, which lets the next
	 * scheduled or immediate run start.
	 */
	private Thread activeThread;
	protected DictionaryNode parameterListNode;
	protected String scheduleString;
	protected List<CronExpression> schedules;
	/**
	 * Next fire time in epoch milliseconds; 0 means none has been computed or no schedule is
	 * loaded.
	 */
	protected long nextExecutionTime = 0;
	protected ThreadManager manager;

	protected List<String> syncGroups;
	protected String logFileName;
	protected boolean shouldAlertByMail = false;

	/**
	 * Values used here: THREAD_INIT before session, THREAD_ACTIVE processing, THREAD_INACTIVE idle,
	 * THREAD_SCHEDULING worker started, and getStatus reports THREAD_STOPPED when neither started
	 * nor busy.
	 */
	private int secondaryStatus;
	/**
	 * Set by stop and reset to false when a worker starts and when it ends, so a stop request
	 * lasts only for the current run.
	 */
	protected boolean stopFlag = false;

	/**
	 * Shared by all instances and keyed by sync group name. Lookups and inserts lock the map;
	 * value changes, waits and notifies lock each holder.
	 */
	public static final Map<String, IntegerHolder> runningCountByGroup = new HashMap<String, IntegerHolder>();
	/**
	 * Holders for the current session's groups, set inside scheduleSession and null otherwise, so
	 * that notifyAllRelatedThread can wake threads waiting on them.
	 */
	public List<IntegerHolder> runningCountHolders;

	@Override
	public DictionaryNode getParameterDefinition()
	{
		return new DictionaryNode();
	}

	public void fillSchedule() throws Exception
	{
		// The schedule comes from the config node, not from the parameter list.
		String scheduleStr = loadMandatory("Schedule", getConfig().getString("Schedule"));
		// An unchanged string keeps the existing cron list and pending fire time, so a reload does
		// not reset a planned run.
		if (scheduleStr.equals(scheduleString))
			return;

		List<CronExpression> newRunningSchedule = new LinkedList<CronExpression>();
		// Expressions are separated by "|". An invalid one throws before any field is assigned, so
		// the old schedule stays in effect.
		for (String s : StringUtil.toStringVector(scheduleStr, "|"))
			newRunningSchedule.add(new CronExpression(s));

		this.scheduleString = scheduleStr;
		this.schedules = newRunningSchedule;
		// Reset so that calculateNextExecutionTime recomputes instead of keeping a future time
		// from the old schedule.
		this.nextExecutionTime = 0;

		calculateNextExecutionTime();
	}

	public void fillParameter() throws Exception
	{
		fillLogFile();
		shouldAlertByMail = loadBoolean("AlertByMail");

		String syncGroupString = getParameter("SyncGroup");
		// An absent or empty SyncGroup turns off group coordination in scheduleSession.
		if (syncGroupString != null && !syncGroupString.isEmpty())
			this.syncGroups = StringUtil.toStringVector(syncGroupString);
		else
			this.syncGroups = null;
	}

	public void validateParameter() throws Exception
	{
		if (logFileName == null)
			throw new Exception("Log file name is not initialized");
	}

	protected void fillLogFile() throws AppException
	{
		logFileName = loadDirectory("LogDir", true, true);
		// The day is fixed when this runs; session reloads parameters on each run, so each run
		// writes to the file of the day it started.
		logFileName += StringUtil.format(new Date(), "yyyyMMdd") + ".log";
	}

	protected void initParameter() throws Exception
	{
		fillParameter();
		validateParameter();
	}

	/**
	 * Polled by the manager over the window (minTime, maxTime]. For example, with a window of
	 * (1000, 2000], a next time of 1500 starts a worker, while 2500 starts nothing and 2500 is
	 * returned. A slot that passes while a worker is still busy is skipped rather than queued.
	 */
	public long runBySchedule(long minTime, long maxTime)
	{
		if (nextExecutionTime == 0 || activeThread != null)
			calculateNextExecutionTime();
		else if (nextExecutionTime > minTime && nextExecutionTime <= maxTime)
		{
			// Advanced before the worker starts, so the next poll cannot fire the same slot again.
			calculateNextExecutionTime();
			activeThread = new Thread(() -> {
				try
				{
					stopFlag = false;
					setSecondaryStatus(ThreadConstant.THREAD_SCHEDULING);
					scheduleSession();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					logMonitor("Error occured: " + ex.getMessage(), shouldAlertByMail());
				}
				finally
				{
					setSecondaryStatus(ThreadConstant.THREAD_INACTIVE);
					stopFlag = false;
					activeThread = null;
				}
			}, "Scheduled " + getThreadName());
			activeThread.start();
		}

		// Long.MAX_VALUE tells the caller that no schedule is pending.
		return (nextExecutionTime == 0) ? Long.MAX_VALUE : nextExecutionTime;
	}

	/**
	 * Runs the same worker body as a scheduled run but leaves nextExecutionTime untouched. It
	 * throws if a worker is already active.
	 */
	public void runImmediate() throws Exception
	{
		if (activeThread != null)
			throw new Exception("Thread is running");

		activeThread = new Thread(() -> {
			logMonitor("Start performing immediate execution");

			try
			{
				stopFlag = false;
				setSecondaryStatus(ThreadConstant.THREAD_SCHEDULING);
				scheduleSession();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				logMonitor("Error occured: " + ex.getMessage(), shouldAlertByMail());
			}
			finally
			{
				setSecondaryStatus(ThreadConstant.THREAD_INACTIVE);
				stopFlag = false;
				logMonitor("Immediate execution completed");
				activeThread = null;
			}
		}, "Immediate " + getThreadName());

		activeThread.start();
	}

	public void start()
	{
		calculateNextExecutionTime();
		// Registration with the manager is what isRunning, and so getStatus, report.
		getManager().addStartedThread(this);
	}

	/**
	 * Interrupts the worker, sets the stop flag and wakes every wait this class uses, then joins
	 * for up to timeout milliseconds. If the worker is still alive, force kills it; otherwise this
	 * throws and the thread stays registered with the manager.
	 */
	public void stop(long timeout, boolean force) throws Exception
	{
		Thread thr = activeThread;
		if (thr != null)
		{
			thr.interrupt();
			turnOnStopFlag();
			notifyAllRelatedThread();

			try
			{
				thr.join(timeout);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}

		// Re-read because the worker's finally block nulls the field once it ends.
		thr = activeThread;
		if (thr != null)
		{
			if (force)
			{
				try
				{
					thr.stop();
				}
				finally
				{
					activeThread = null;
				}
			}
			else
				throw new Exception("Waiting thread to stop is timed out after " + timeout + " miliseconds");
		}

		getManager().removeStartedThread(this);
	}

	public boolean shouldStopNow()
	{
		return stopFlag;
	}

	public void turnOnStopFlag()
	{
		stopFlag = true;
	}

	/**
	 * Wakes waitNextExecutionTime, which waits on this object, and any scheduleSession blocked on
	 * a shared group holder.
	 */
	public void notifyAllRelatedThread()
	{
		synchronized (this)
		{
			this.notifyAll();
		}

		List<IntegerHolder> holders = runningCountHolders;
		if (holders != null)
		{
			for (IntegerHolder holder : holders)
			{
				synchronized (holder)
				{
					holder.notifyAll();
				}
			}
		}
	}

	public void threadStarted() throws Exception
	{
		// The log file is filled early so that the "started" line can be written before
		// initParameter runs, and possibly throws.
		if (logFileName == null)
			fillLogFile();

		logMonitor(threadName + " started");
		getManager().logAction(threadName + " started");

		this.secondaryStatus = ThreadConstant.THREAD_INACTIVE;
		updateStatus();

		initParameter();
	}

	public void threadFinished() throws Exception
	{
		logMonitor(threadName + " stopped");
		getManager().logAction(threadName + " stopped");
		updateStatus();
	}

	/**
	 * Hook method; returning false ends the retry loop in scheduleSession and makes
	 * waitNextExecutionTime return at once.
	 */
	public boolean shouldContinue()
	{
		return true;
	}

	/**
	 * Keeps a stored time that is still in the future; otherwise picks the earliest next fire time
	 * across all crons after now. For example, if the crons give now+5min and now+2min, the first
	 * replaces the stale value, and the second is smaller, so it wins with now+2min.
	 */
	public void calculateNextExecutionTime()
	{
		if (schedules == null || schedules.isEmpty())
			return;

		Date baseTime = new Date();
		if (nextExecutionTime > baseTime.getTime())
			return;

		for (CronExpression schedule : schedules)
		{
			long newTime = schedule.getNextValidTimeAfter(baseTime).getTime();
			// On the first pass the stored time is never in the future, so it is replaced; on
			// later passes it is replaced only by an earlier time.
			if (!(nextExecutionTime > baseTime.getTime() && nextExecutionTime <= newTime))
				nextExecutionTime = newTime;
		}
	}

	/**
	 * Sleeps on this object's monitor until the next fire time or until notifyAllRelatedThread
	 * wakes it; an interruption ends the wait silently.
	 */
	public void waitNextExecutionTime()
	{
		if (shouldStopNow() || !shouldContinue())
			return;

		calculateNextExecutionTime();
		try
		{
			long diff = nextExecutionTime - System.currentTimeMillis();
			if (diff > 0)
			{
				synchronized (this)
				{
					try
					{
						this.wait(diff);
					}
					catch (Exception ex)
					{

					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * True while a worker exists, whether or not the thread is registered with the manager.
	 */
	public boolean isProcessing()
	{
		return activeThread != null;
	}

	public boolean isRunning()
	{
		return manager.isStarted(this);
	}

	/**
	 * With no sync groups, the session runs directly. Otherwise it repeatedly claims every group
	 * counter and runs the session only if none was already held, waiting and retrying while
	 * another session holds one. If a stop is requested while it waits, the method returns without
	 * running the session.
	 */
	public void scheduleSession() throws Exception
	{
		if (syncGroups != null && !syncGroups.isEmpty())
		{
			// Assigned before any wait, so that stop can reach these holders through
			// notifyAllRelatedThread.
			runningCountHolders = new LinkedList<IntegerHolder>();
			// Locking the map makes two threads in the same group share one holder instead of each
			// creating its own.
			synchronized (runningCountByGroup)
			{
				for (String group : syncGroups)
				{
					IntegerHolder holder = runningCountByGroup.get(group);
					if (holder == null)
					{
						holder = new IntegerHolder(0);
						runningCountByGroup.put(group, holder);
					}

					runningCountHolders.add(holder);
				}
			}
		}
		else
			runningCountHolders = null;

		List<IntegerHolder> holders = runningCountHolders;
		if (holders == null || holders.isEmpty())
		{
			session();
			return;
		}

		try
		{
			while (shouldContinue() && !shouldStopNow())
			{
				IntegerHolder busyHolder = null;
				for (IntegerHolder holder : holders)
				{
					synchronized (holder)
					{
						// Every holder is incremented even after a busy one is found, so the
						// finally block can decrement all of them uniformly. For example, with
						// groups A and B where A is already held (A=1, B=0), this gives A=2, B=1
						// and busyHolder=A; the release brings them back to A=1, B=0.
						if (holder.value++ > 0)
							busyHolder = holder;
					}
				}

				// counters are always released, whether the session ran or not
				try
				{
					if (busyHolder == null)
					{
						session();
						return;
					}
				}
				finally
				{
					for (IntegerHolder holder : holders)
					{
						synchronized (holder)
						{
							holder.value--;
							// Wakes one waiter per holder, so a thread backing off for this group
							// retries.
							holder.notify();
						}
					}
				}

				// another thread of the same group is running, wait for it before retrying; one that
				// has finished meanwhile has already notified
				synchronized (busyHolder)
				{
					try
					{
						if (busyHolder != null && busyHolder.value > 0)
							busyHolder.wait();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		finally
		{
			// Cleared so that later stop calls no longer touch this session's holders.
			runningCountHolders = null;
		}
	}

	/**
	 * Parameters are reloaded on each run, so edits take effect at the next session. Failures in
	 * initParameter, beforeSession or processSession are logged, optionally mailed, and turned
	 * into false rather than rethrown; afterSession runs even when initParameter fails.
	 */
	public boolean session() throws Exception
	{
		try
		{
			initParameter();
			setSecondaryStatus(ThreadConstant.THREAD_INIT);
			beforeSession();

			setSecondaryStatus(ThreadConstant.THREAD_ACTIVE);
			processSession();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logMonitor("Error occured: " + ex.getMessage(), shouldAlertByMail());
			return false;
		}
		finally
		{
			try
			{
				afterSession();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				logMonitor("Error occured: " + ex.getMessage(), shouldAlertByMail());
			}
		}

		return true;
	}

	protected void storeConfig() throws Exception
	{
		// Only Dictionary configs are persisted; other nodes are left as they are. Locking on the
		// manager's config folder serialises stores across threads.
		if (this.config instanceof Dictionary)
		{
			synchronized (manager.getThreadConfigFolder())
			{
				((Dictionary) this.config).store();
			}
		}
	}

	public void storeThreadData() throws Exception
	{
		config.setString("ThreadName", getThreadName());
		config.setString("ClassName", getClass().getName());
		config.setString("StartupType", getStartupType());

		storeConfig();
	}

	/**
	 * Broadcast failures are printed and swallowed, so a status change never breaks the session
	 * flow.
	 */
	protected void updateStatus()
	{
		try
		{
			notifyStatusChanged();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Override these
	protected void beforeSession() throws Exception
	{
	}

	protected void afterSession() throws Exception
	{
		// DO NOTHING
	}

	// Override this
	protected abstract void processSession() throws Exception;

	public void logMonitor(String message)
	{
		logMonitor(message, false);
	}

	/**
	 * The mail alert gets the bare message; the log line gets a "dd/MM HH:mm:ss" prefix.
	 */
	public void logMonitor(String message, boolean shouldNotify)
	{
		if (shouldNotify)
			alertByMail(message);

		message = StringUtil.format(new Date(), "dd/MM HH:mm:ss") + " " + message;
		log(message);
	}

	protected void alertByMail(String message, int largestSize)
	{
		getManager().alertByMail(threadId, message, largestSize);
	}

	protected void alertByMail(String message)
	{
		alertByMail(message, 9);
	}

	protected void log(String message)
	{
		logToUser(message);
		logToFile(message);
	}

	protected void logToUser(String message)
	{
		// Viewers receive one line per message; nothing is broadcast when no manager is set.
		if (!message.endsWith("\n"))
			message += "\n";

		if (getManager() != null)
		{
			Map<String, String> msgData = new HashMap<String, String>();
			msgData.put("id", threadId);
			msgData.put("content", message);
			msgData.put("fnc", "logMonitor");
			getManager().broadcast(msgData);
		}
	}

	protected void notifyStatusChanged()
	{
		if (getManager() != null)
		{
			Map<String, String> msgData = new HashMap<String, String>();
			msgData.put("id", threadId);
			// Sends the derived getStatus value, not the raw secondary status.
			msgData.put("status", String.valueOf(getStatus()));
			msgData.put("fnc", "updateStatus");
			getManager().broadcast(msgData);
		}
	}

	protected void logToFile(String message)
	{
		if (logFileName != null && logFileName.length() > 0)
		{
			FileOutputStream fs = null;
			try
			{
				String line = message;
				if (!line.endsWith("\n"))
					line += "\n";

				// Opened in append mode and closed for each message. Write errors are printed, and
				// the message still reaches the Logger below.
				fs = new FileOutputStream(logFileName, true);
				fs.write(line.getBytes(Global.ENCODING));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				StreamUtil.safeClose(fs);
			}
		}

		logger.log(Level.INFO, "{0}: {1}", new Object[]
		{ getThreadName(), message });
	}

	// Logging
	public String getLogContent()
	{
		try
		{
			String logDir = loadDirectory("LogDir", true, true);

			Date today = new Date();
			int count = 0;
			int logSize = MAX_LOG_SIZE;
			List<List<String>> allLog = new LinkedList<List<String>>();

			while (count < MAX_LOG_DATE && logSize > 0)
			{
				// The labelled block lets a missing day skip straight to the day decrement.
				file: {
					File logFile = new File(logDir + StringUtil.format(today, "yyyyMMdd") + ".log");
					if (!logFile.exists())
						break file;

					try (
							InputStream is = new FileInputStream(logFile);
							InputStreamReader isr = new InputStreamReader(is, Global.ENCODING);
							BufferedReader br = new BufferedReader(isr);)
					{
						String line;
						List<String> lastLines = new LinkedList<String>();
						while ((line = br.readLine()) != null)
						{
							// Keeps a sliding window of the last logSize lines.
							if (lastLines.size() >= logSize)
								lastLines.remove(0);
							lastLines.add(line);
						}

						logSize -= lastLines.size();
						allLog.add(lastLines);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				count++;
				today = DateUtil.addDay(today, -1);
			}

			StringBuilder content = new StringBuilder();
			while (!allLog.isEmpty())
			{
				// Removing from the end reverses the newest-first list, so the text reads in date
				// order.
				for (String line : allLog.remove(allLog.size() - 1))
					content.append(line).append('\n');
			}
			return content.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Returned when, for example, LogDir cannot be loaded.
		return "";
	}

	// Load parameter
	public String loadMandatory(String paramName) throws AppException
	{
		// A missing parameter is passed as "" so that the helper's own checks decide what to do
		// with it.
		return loadMandatory(paramName, StringUtil.nvl(getParameter(paramName), ""));
	}

	public int loadInteger(String paramName) throws AppException
	{

		return loadInteger(paramName, StringUtil.nvl(getParameter(paramName), ""));
	}

	public long loadLong(String paramName) throws AppException
	{

		return loadLong(paramName, StringUtil.nvl(getParameter(paramName), ""));
	}

	public double loadDouble(String paramName) throws AppException
	{

		return loadDouble(paramName, StringUtil.nvl(getParameter(paramName), ""));
	}

	public int loadUnsignedInteger(String paramName) throws AppException
	{

		return loadUnsignedInteger(paramName, StringUtil.nvl(getParameter(paramName), ""));
	}

	public long loadUnsignedLong(String paramName) throws AppException
	{

		return loadUnsignedLong(paramName, StringUtil.nvl(getParameter(paramName), ""));
	}

	public double loadUnsignedDouble(String paramName) throws AppException
	{

		return loadUnsignedDouble(paramName, StringUtil.nvl(getParameter(paramName), ""));
	}

	public Date loadTime(String paramName) throws AppException
	{

		return loadTime(paramName, StringUtil.nvl(getParameter(paramName), ""));
	}

	public Date loadDate(String paramName) throws AppException
	{

		return loadDate(paramName, StringUtil.nvl(getParameter(paramName), ""));
	}

	public String loadCustomDate(String paramName, String mask) throws AppException
	{

		return loadCustomDate(paramName, mask, StringUtil.nvl(getParameter(paramName), ""));
	}

	public String loadDirectory(String paramName, boolean mkdir, boolean chmod) throws AppException
	{

		return loadDirectory(paramName, StringUtil.nvl(getParameter(paramName), ""), mkdir, chmod);
	}

	public Object loadClass(String paramName) throws AppException
	{

		return loadClass(paramName, StringUtil.nvl(getParameter(paramName), ""));
	}

	public String loadResource(String paramName) throws AppException
	{

		return loadResource(paramName, StringUtil.nvl(getParameter(paramName), ""));
	}

	public boolean loadBoolean(String paramName) throws AppException
	{
		return loadBoolean(paramName, StringUtil.nvl(getParameter(paramName), ""));
	}

	public boolean shouldAlertByMail()
	{
		return shouldAlertByMail;
	}

	// Getter - Setter

	public void setThreadId(String threadId)
	{
		this.threadId = threadId;
	}

	public String getThreadId()
	{
		return threadId;
	}

	public void setThreadName(String threadName)
	{
		this.threadName = threadName;
	}

	public String getThreadName()
	{
		return threadName;
	}

	public String getClassName()
	{
		return getClass().getName();
	}

	/**
	 * A registered thread reports its secondary status. An unregistered thread with a busy worker
	 * (for example, an immediate run) reports its secondary status unless it is INACTIVE. Anything
	 * else reports STOPPED.
	 */
	public int getStatus()
	{
		if (isRunning())
			return getSecondaryStatus();
		else if (isProcessing() && getSecondaryStatus() != ThreadConstant.THREAD_INACTIVE)
			return getSecondaryStatus();
		else
			return ThreadConstant.THREAD_STOPPED;
	}

	public void removeAllParameter()
	{
		parameterListNode.children.clear();
	}

	public DictionaryNode getParameterList()
	{
		return parameterListNode;
	}

	public String getParameter(String name)
	{
		// Requires setConfig first, since parameterListNode is null until then.
		return parameterListNode.getString(name);
	}

	public void setParameter(String name, String value)
	{
		parameterListNode.setString(name, value);
	}

	public String getStartupType()
	{
		return startupType;
	}

	public void setStartupType(String startupType)
	{
		this.startupType = startupType;
	}

	public ThreadManager getManager()
	{
		return manager;
	}

	public void setManager(ThreadManager manager)
	{
		this.manager = manager;
	}

	// Helper for parameter definition
	public static DictionaryNode createParameterDefinition(String name, String type, String value, DictionaryNode detail)
	{
		DictionaryNode definition = new DictionaryNode();
		definition.name = name; // Parameter name
		definition.value = value;

		definition.setString("Type", type);
		if (detail != null)
		{
			definition.getChild("Detail", true).setChildList(detail.getChildList());
			definition.getChild("Detail", true).value = detail.name;
		}
		return definition;
	}

	public static DictionaryNode createTextParameterDefinition(int maxLength, String mask)
	{
		DictionaryNode detail = new DictionaryNode();
		if (maxLength > 0)
			detail.setString("MaxLength", String.valueOf(maxLength));

		if (mask != null && !mask.isEmpty())
			detail.setString("Mask", mask);

		return detail;
	}

	public static DictionaryNode createUneditableTextParameterDefinition()
	{
		DictionaryNode detail = new DictionaryNode();
		detail.setString("Editable", "0");
		return detail;
	}

	public static DictionaryNode createComboParameterDefinition(List paramObjects)
	{
		// A flat list becomes single-column rows, with column 0 used for display, value and the
		// only shown column.
		return createComboParameterDefinition(CollectionUtil.convert1DVectorTo2DVector(paramObjects), 0, 0,
				new int[]
				{ 0 });
	}

	public static DictionaryNode createComboParameterDefinition(List paramObjects, int displayIdx, int valueIdx)
	{
		// By default the shown columns are the value column and then the display column.
		return createComboParameterDefinition(paramObjects, displayIdx, valueIdx, new int[]
		{ valueIdx, displayIdx });
	}

	public static DictionaryNode createComboParameterDefinition(List paramObjects, int displayIdx, int valueIdx, int[] displayFormat)
	{
		DictionaryNode detail = new DictionaryNode();
		detail.setString("DisplayIndex", String.valueOf(displayIdx));
		detail.setString("ValueIndex", String.valueOf(valueIdx));

		DictionaryNode displayFormatNode = detail.getChild("Column", true);
		// Column children are named "0", "1", …, each holding the index of a source column.
		for (int i = 0; i < displayFormat.length; i++)
			displayFormatNode.setString(String.valueOf(i), String.valueOf(displayFormat[i]));

		detail.getChild("Item", true).setChildVector("Value", paramObjects);
		return detail;
	}

	public static String loadMandatory(String paramName, String value) throws AppException
	{
		return ParameterHelper.loadMandatory(paramName, value);
	}

	public static long loadUnsignedLong(String paramName, String value) throws AppException
	{
		return ParameterHelper.loadUnsignedLong(paramName, value);
	}

	public static long loadLong(String paramName, String value) throws AppException
	{
		return ParameterHelper.loadLong(paramName, value);
	}

	public static int loadInteger(String paramName, String value) throws AppException
	{
		return ParameterHelper.loadInteger(paramName, value);
	}

	public static double loadUnsignedDouble(String paramName, String value) throws AppException
	{
		return ParameterHelper.loadUnsignedDouble(paramName, value);
	}

	public static double loadDouble(String paramName, String value) throws AppException
	{
		return ParameterHelper.loadDouble(paramName, value);
	}

	public static int loadUnsignedInteger(String paramName, String value) throws AppException
	{
		return ParameterHelper.loadUnsignedInteger(paramName, value);
	}

	public static Date loadTime(String paramName, String value) throws AppException
	{
		return ParameterHelper.loadTime(paramName, value);
	}

	public static Date loadDate(String paramName, String value) throws AppException
	{
		return ParameterHelper.loadDate(paramName, value);
	}

	public static String loadCustomDate(String paramName, String mask, String value) throws AppException
	{
		return ParameterHelper.loadCustomDate(paramName, mask, value);
	}

	public static String loadDirectory(String paramName, String value, boolean mkdir, boolean chmod) throws AppException
	{
		return ParameterHelper.loadDirectory(paramName, value, mkdir, chmod);
	}

	public static Object loadClass(String paramName, String value) throws AppException
	{
		return ParameterHelper.loadClass(paramName, value);
	}

	public static String loadResource(String paramName, String value) throws AppException
	{
		return ParameterHelper.loadResource(paramName, value);
	}

	public static boolean loadBoolean(String paramName, String value) throws AppException
	{
		return ParameterHelper.loadBoolean(paramName, value);
	}

	public DictionaryNode getConfig()
	{
		return config;
	}

	public void setConfig(DictionaryNode config)
	{
		this.config = config;
		// Creates the "Parameter" child if it is absent; every parameter accessor reads this node.
		this.parameterListNode = config.getChild("Parameter", true);
	}

	public int getSecondaryStatus()
	{
		return secondaryStatus;
	}

	private void setSecondaryStatus(int secondaryStatus)
	{
		// Broadcasts only on a real change, so repeated status sets are not re-sent.
		if (this.secondaryStatus != secondaryStatus)
		{
			this.secondaryStatus = secondaryStatus;
			updateStatus();
		}
	}
}
