/*
 * Turns a database event into a queued mail by evaluating a template, chosen by the processor's
 * code, against the event context. If the template or a required field is missing, the event is
 * dropped with a monitor log line.
 */
package com.tellelor.thread;

import com.tellelor.wak.mgr.NotificationHelper;
import com.tellelor.wak.mgr.TemplateContainer;

import java.sql.Connection;
import java.util.Map;

/**
 * <p>This event processor queues a mail to user when it sees the event occured in database.</p>
 */
public class MailNotifier extends DBEventProcessor {
	
	/**
	 * @see DBEventProcessor#processEvent(Map, ManageableThread, long, long, Connection, Object[])
	 */
	public void processEvent(	Map			context, 
								ManageableThread caller, 
								long 		beginCutoffTime, 
								long 		endCutoffTime,
				 				Connection 	cn, 
				 				Object[] 	row) throws Exception {
		// For a code of X the key is "Notifier.X.Mail", so each processor code needs its own
		// template.
		String key = "Notifier." + getCode() + ".Mail";
		TemplateContainer template = NotificationHelper.getInstance().getTemplate(key);
		if (template == null) {
			caller.logMonitor("Tempplate " + key + " is not defined");
			return;
		}
		// Sender, CC and ContentType are passed on as evaluated, even when null or empty; only
		// Recipient, Subject and Content stop the event.
		String sender = template.eval(context, "Sender");
		String recipient = template.eval(context, "Recipient");
		if (recipient == null || recipient.isEmpty()) {
			caller.logMonitor("Recipient is empty => event ignored");
			return;
		}
		String cc = template.eval(context, "CC");
		String subject = template.eval(context, "Subject");
		if (subject == null || subject.isEmpty()) {
			caller.logMonitor("Subject is empty => event ignored");
			return;
		}
		String contentType = template.eval(context, "ContentType");
		String content = template.eval(context, "Content");
		if (content == null || content.isEmpty()) {
			caller.logMonitor("Content is empty => event ignored");
			return;
		}
		// Uses the caller-supplied connection cn; any exception from queueing propagates out of
		// processEvent.
		NotificationHelper.enqueueMail(cn, sender, recipient, cc, subject, contentType, content);
	}
}
