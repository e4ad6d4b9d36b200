/*
 * Turns a database event into a queued SMS. It evaluates a per-notifier template, keyed by
 * getCode(), against the event context and enqueues the result on the caller's connection.
 */
package com.tellelor.thread;

import com.tellelor.wak.mgr.NotificationHelper;
import com.tellelor.wak.mgr.TemplateContainer;

import java.sql.Connection;
import java.util.Map;

public class SMSNotifier extends DBEventProcessor{

	@Override
	public void processEvent(Map context,ManageableThread caller,long beginCutoffTime,long endCutoffTime,Connection cn,Object[] row) throws Exception {
		//--build template key
		String key="Notifier."+getCode()+".SMS";
		//--retrieve template
		TemplateContainer template=NotificationHelper.getInstance().getTemplate(key);
		// A missing template is logged and the event is skipped instead of failing the caller.
		if(template==null){
			caller.logMonitor("Tempplate "+key+" is not defined");
			return;
		}
		//--fill SMS attributes & content
		String sender=template.eval(context,"Sender");
		String recipient=template.eval(context,"Recipient");
		// Recipient and content are required, and either being null or empty drops the event with
		// a log line; sender and CC are passed on even when empty.
		if(recipient==null || recipient.isEmpty()){caller.logMonitor("Recipient is empty => event ignored");return;}
		String cc=template.eval(context,"CC");
		String content=template.eval(context,"Content");
		if(content==null || content.isEmpty()){caller.logMonitor("Content is empty => event ignored");return;}
		NotificationHelper.enqueueSMS(cn,sender,recipient,cc,content);
	} /*End of processEvent*/

}
