/*
 * Sends queued outgoing mail from mail_out_queue during each session of the managed thread.
 * processSession selects unsent rows whose expected time is inside the expiry window and whose
 * last try is older than the timeout. It passes each row to sendMail, which stamps last_try_time,
 * sends through a shared Session and Transport, and then stamps sent_time. Each mail is committed
 * on its own after it is sent. fillParameter must load the two durations before a session runs,
 * because the query binds them.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.wak.mgr.DataSourceManager;
import com.tellelor.wak.mgr.Mailer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.mail.Session;
import javax.mail.Transport;

public class MailSender extends ManageableThread {

	/**
	 * Days after expected_time that an unsent mail stays eligible; older unsent rows are never
	 * selected, so they are never sent.
	 */
	protected int expireDuration;
	/**
	 * Seconds that must pass after last_try_time before a row can be tried again.
	 */
	protected int timeoutDuration;

	@Override
	public DictionaryNode getParameterDefinition() {
		DictionaryNode nd=new DictionaryNode();
		nd.addChild(createParameterDefinition("ExpireDuration","Text","Number of day a mail which has been lived in db but has not been sent will be treated as expired mail. Expired mail will NOT be sent to customer.",createTextParameterDefinition(0,"9999990")));
		nd.addChild(createParameterDefinition("TimeoutDuration","Text","Number of seconds a mail which has been enqueued but no response returned will be treated as timed out mail. Timed out mail will be resent to customer.",createTextParameterDefinition(0,"9999990")));
		// This class's own parameters come first, and the inherited definitions are appended after
		// them.
		nd.children.addAll(super.getParameterDefinition().getChildList());
		return nd;
	}

	@Override
	public void fillParameter() throws Exception {
		expireDuration=loadUnsignedInteger("ExpireDuration");
		timeoutDuration=loadUnsignedInteger("TimeoutDuration");
		super.fillParameter();
	}

	@SuppressWarnings("DuplicatedCode")
	public void processSession() throws Exception {
		// With day-based date arithmetic, the first bind is in days, 10/86400 is ten seconds, and
		// ?/86400 turns seconds into days. With TimeoutDuration 300, a row tried at 12:00:00 is
		// eligible again from 12:05:00. A mail is picked only once it is at least ten seconds past
		// its expected time.
		try (
			Connection cn=createConnection();
			PreparedStatement stmt=cn.prepareStatement("select message_id,subject,sender,recipient,cc,content_type,content from mail_out_queue"
													   +" where sent_time is null and expected_time>=current_timestamp-? and expected_time<=current_timestamp-10/86400 and"
													   +" (last_try_time is null or last_try_time<=current_timestamp-?/86400)");
		){
			stmt.setInt(1,expireDuration);
			stmt.setInt(2,timeoutDuration);
			try(ResultSet rs=stmt.executeQuery();){
				Session session=null;
				Transport transport=null;
				int sentCount=0;
				try{
					// The stop flag is checked before each row, so a stop request ends the loop
					// between mails rather than partway through one.
					while(rs.next() && !shouldStopNow()){
						// The session and transport are opened on the first row only, so an empty
						// queue opens no mail connection.
						if(session==null){
							session=Mailer.createMailSession();
							transport=Mailer.createMailTransport(session);
						}
						String messageId=rs.getString(1);
						String subject=rs.getString(2);
						String sender=rs.getString(3);
						String recipient=rs.getString(4);
						String cc=rs.getString(5);
						String contentType=rs.getString(6);
						String content=rs.getString(7);
						sendMail(cn,session,transport,messageId,sender,recipient,cc,subject,contentType,content);
						// Committing after each mail keeps every sent_time already written
						// durable, even if a later mail throws and the exception ends the loop.
						cn.commit();
						sentCount++;
					} /*End of while recordset.next loop*/
				}
				finally{
					// This runs on success and on failure, so the transport is closed and the
					// number of mails already sent is still logged.
					if(transport!=null && transport.isConnected()){
						transport.close();
					}
					if(sentCount>0){
						logMonitor(sentCount+" mail(s) has been sent");
					}
				}
			} /*End of try/catch record set*/
		} /*End of try/catch connection*/
	} /*End of processSession*/

	public void sendMail(Connection cn,Session session,Transport transport,String messageId,String sender,String recipient,
						  String cc,String subject,String contentType,String content) throws Exception{
		//--lock mail
		String sql="UPDATE mail_out_queue SET last_try_time=current_timestamp WHERE message_id=?";
		try(PreparedStatement stmt=cn.prepareStatement(sql);){
			stmt.setString(1,messageId);
			stmt.executeUpdate();
		}
		//--send it now
		logMonitor("Sending mail "+messageId+" to "+recipient);
		// A null or empty stored content type falls back to UTF-8 HTML.
		if(contentType==null || contentType.isEmpty()){
			contentType="text/html; charset=UTF-8";
		}
		Mailer.sendMessage(session,transport,sender,recipient,cc,subject,content,contentType);
		logMonitor("Completed");
		//--update timestamp
		sql="UPDATE mail_out_queue SET sent_time=current_timestamp WHERE message_id=?";
		try(PreparedStatement stmt=cn.prepareStatement(sql);){
			stmt.setString(1,messageId);
			stmt.executeUpdate();
		}
	} /*End of sendMail*/

	public Connection createConnection() throws Exception{
		return DataSourceManager.getInstance().getDataSource().getConnection();
	}

}
