/*
 * Holds a cron expression with its id and next fire time.
 */
package com.tellelor.thread;

import org.quartz.CronExpression;

public class Schedule {
	public int id;
	public CronExpression cron;
	public long nextExecutionTime;
}
