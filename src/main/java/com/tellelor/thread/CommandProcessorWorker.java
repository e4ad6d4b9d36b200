/*
 * Runs queued start and stop commands for one managed thread, found by its threadId. Callers push
 * command codes with addCommand, and work drains them in arrival order, each under the list's
 * lock. For each command it calls start or stop on the thread it gets from the manager. Workers
 * share a map keyed by thread id, and each worker removes itself from it under the map's lock.
 */
package com.tellelor.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommandProcessorWorker extends AbstractThread
{
	private final String threadId;
	private final ThreadManager threadManager;
	private final Map<String, CommandProcessorWorker> commandProcessorMap;
	private final List<Integer> threadCommandList = new ArrayList<Integer>();
	
	protected CommandProcessorWorker(String threadId, ThreadManager threadManager, Map<String, CommandProcessorWorker> commandProcessorMap)
	{
		super();
		this.threadId = threadId;
		this.threadManager = threadManager;
		this.commandProcessorMap = commandProcessorMap;
	}
	
	public void addCommand(final int command)
	{
		synchronized(threadCommandList)
		{
			if (threadCommandList.size() > 0)
			{
				// Only a repeat of the last queued command is dropped, so START, START queues one
				// START, while START, STOP, START keeps all three.
				if (command == threadCommandList.get(threadCommandList.size() - 1))
				{
					return;
				}
			}
			
			threadCommandList.add(command);
			threadCommandList.notifyAll();
		}
	}
	
	@Override
	public void threadDestroyed() throws Exception
	{
		super.threadDestroyed();
		
		synchronized(commandProcessorMap)
		{
			commandProcessorMap.remove(threadId);
		}
	}
	
	/**
	 * Both end paths unregister this worker from the shared map while holding its lock. A command
	 * queued after the stop flag was raised is handed to a new worker.
	 */
	@Override
	public void threadFinished() throws Exception
	{
		super.threadFinished();
		
		synchronized(commandProcessorMap)
		{
			commandProcessorMap.remove(threadId);
			if (threadManager.getThread(threadId) != null)
			{
				for (Integer command : threadCommandList)
				{
					threadManager.addCommand(threadId, command);
				}
			}
		}
	}
	
	public void work()
	{
		// If the manager no longer has this thread, the worker stops and leaves its queue
		// untouched.
		ManageableThread thread = threadManager.getThread(threadId);	
		
		if (thread == null)
		{
			turnOnStopFlag();
			return;
		}
		
		try
		{
			while (!threadManager.shouldStopNow())
			{
				Integer command = null;
				
				synchronized(threadCommandList)
				{
					if (threadCommandList.size() > 0)
					{
						command = threadCommandList.remove(0);
					}
				}
				
				if (command == null)
				{
					break;
				}
				
				// THREAD_START starts and THREAD_STOP stops with a 120 * 1000 = 120000 argument; any other
				// value is dequeued and ignored.
				if (command == ThreadConstant.THREAD_START)
				{
					thread.start();
					threadManager.logAction("Sent start signal to " + thread.getThreadName());
				}
				else if (command == ThreadConstant.THREAD_STOP)
				{
					thread.stop(120 * 1000L, false);
					threadManager.logAction("Sent stop signal to " + thread.getThreadName());
				}
			}
		}
		catch (Exception ex)
		{
			// An exception ends the worker and leaves any undelivered commands in the list.
			ex.printStackTrace();
			turnOnStopFlag();
			return;
		}
		
		synchronized(threadCommandList)
		{
			// This check runs again under the lock, so a command added after the loop found the
			// list empty keeps the stop flag off.
			if (threadCommandList.size() <= 0)
			{
				turnOnStopFlag();
			}
		}
	}
}
