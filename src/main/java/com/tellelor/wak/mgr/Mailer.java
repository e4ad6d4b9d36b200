/*
 * Builds and sends SMTP mail with JavaMail, using settings read from the Mail node of the shared
 * WakConfig dictionary and cached in static fields. createMailSession must run first: it loads or
 * refreshes those fields, and createMailTransport and createMessage then read host, port,
 * credentials and the configured sender from them. A caller makes a session, opens a transport
 * with it, and passes both to sendMessage, which builds the message and sends it to all its To and
 * Cc addresses. Recipient strings may separate addresses with commas or semicolons.
 */
package com.tellelor.wak.mgr;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.dictionary.ParameterHelper;
import com.tellelor.util.Global;
import com.tellelor.util.StringUtil;
import com.tellelor.wak.WakConfig;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Mailer {

	/**
	 * Config file time at the last successful load of the mail fields; it stays zero until a load
	 * succeeds.
	 */
	private static long lastConfigTime=0;
	
	private static String host;
	private static int port;
	private static String userName;
	private static String password;
	private static boolean tlsRequired;
	private static boolean sslRequired;
	private static String sender;
	/**
	 * When true, createMessage replaces any sender a caller passes with the configured one, if
	 * that one is non-empty.
	 */
	private static boolean usingConfiguredSender;
	
	public static Session createMailSession() throws Exception {
		// The mail settings are reread only when the config file's timestamp changes. Otherwise
		// the static fields from the last load are reused; a failed load is tried again.
		if(lastConfigTime!=WakConfig.getInstance().getConfig().getCurrentFileTime()) {
			long configTime = WakConfig.getInstance().getConfig().getCurrentFileTime();
			DictionaryNode mailNode = WakConfig.getInstance().getConfig().getChildIgnoreCase("Mail");
			// Each value goes into a local first and is copied to the static fields only after
			// every check has passed, so an exception part way leaves the previous settings whole.
			String localHost = ParameterHelper.loadMandatory("Host",mailNode.getStringIgnoreCase("Host"));
			int localPort = ParameterHelper.loadUnsignedInteger("Port",mailNode.getStringIgnoreCase("Port"));
			String localUserName = ParameterHelper.loadMandatory("UserName",mailNode.getStringIgnoreCase("UserName"));
			String localPassword = ParameterHelper.loadMandatory("Password",mailNode.getStringIgnoreCase("Password"));
			boolean localTlsRequired = ParameterHelper.loadBoolean("TLSRequired",mailNode.getStringIgnoreCase("TLSRequired"));
			boolean localSslRequired = ParameterHelper.loadBoolean("SSLRequired",mailNode.getStringIgnoreCase("SSLRequired"));
			String localSender = mailNode.getStringIgnoreCase("Sender");
			boolean localUsingConfiguredSender = ParameterHelper.loadBoolean("UsingConfiguredSender",mailNode.getStringIgnoreCase("UsingConfiguredSender"));
			if(localUsingConfiguredSender){
				// Sender is checked as mandatory only when UsingConfiguredSender is true; the
				// return value is unused because localSender already holds it.
				ParameterHelper.loadMandatory("Sender",localSender);
			}
			host = localHost;
			port = localPort;
			userName = localUserName;
			password = localPassword;
			tlsRequired = localTlsRequired;
			sslRequired = localSslRequired;
			sender = localSender;
			usingConfiguredSender = localUsingConfiguredSender;
			lastConfigTime = configTime;
		}
		
		// These are the JVM-wide system properties, so the puts and removes below change them for
		// the whole process; the removes clear keys left by an earlier call made with other
		// settings.
		Properties props = System.getProperties();
		
		props.put("mail.transport.protocol", "smtp");
		// The timeouts are in milliseconds, so connecting, reading and writing each get 60
		// seconds.
		props.put("mail.smtp.connectiontimeout", "60000");
		props.put("mail.smtp.timeout", "60000");
		props.put("mail.smtp.writetimeout", "60000");
		props.put("mail.smtp.host", host.trim());
		
		//Port is set twice under different property names
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.socketFactory.port", String.valueOf(port));
		// With fallback false, JavaMail does not fall back to a plain socket when the configured
		// socket factory fails.
		props.put("mail.smtp.socketFactory.fallback", "false");
		
		if(tlsRequired){
			props.put("mail.smtp.starttls.enable","true");
		}else{
			props.remove("mail.smtp.starttls.enable");
		}
		if(sslRequired){
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		}else{
			props.remove("mail.smtp.socketFactory.class");
		}
		
		// The authenticator reads the static fields when the server asks for credentials, so it
		// returns the values current at that moment rather than those at session creation.
		javax.mail.Authenticator authenticator = new javax.mail.Authenticator() 
        {
        	public PasswordAuthentication getPasswordAuthentication() {
        		return new PasswordAuthentication(userName, password);
        	}
        };
		
		// Authentication is switched on only for a non-empty user name.
		if(userName!=null && !userName.isEmpty()){
			props.put("mail.smtp.auth","true");
		}
		
		return Session.getInstance(props, authenticator);
	}
	
	public static Transport createMailTransport(Session session) throws Exception {
		// Builds the SMTP URL from the cached host, port and credentials, so createMailSession
		// must have loaded them; the transport is returned already connected.
		Transport transport = session.getTransport(new URLName("smtp", host, port, null, userName, password));
        transport.connect();
        return transport;
	}
	
	public static MimeMessage createMessage(Session session, String sender, String recipient, String subject, String content, String contentType) throws Exception {
		// Delegates with a null cc, so no Cc recipients are added.
		return createMessage(session,sender,recipient,null,subject,content,contentType);
	}
	
	public static MimeMessage createMessage(Session session, String sender, String recipient, String cc, String subject, String content, String contentType) throws Exception {
		// The configured sender is used when UsingConfiguredSender is set or the caller gives
		// none, but only if one is configured; e.g. with the flag false, a passed "a@x" is kept,
		// while null or "" is replaced by the configured sender.
		if((usingConfiguredSender || sender==null || sender.isEmpty()) && Mailer.sender!=null && !Mailer.sender.isEmpty()){
			sender = Mailer.sender;
		}
		
		MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        // The subject is encoded with the Global.ENCODING charset.
        message.setSubject(subject, Global.ENCODING);
        message.setContent(content, contentType);
        message.setSentDate(new Date());
        message.setHeader("X-Mailer", "FTLMailer");
        // Each parsed address becomes its own To recipient; a malformed one makes InternetAddress
        // throw, and no message is returned.
        List<String> recipients = parseRecipients(recipient);
        Iterator<String> it = recipients.iterator();
        while(it.hasNext()) {
            String r = it.next();
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(r));
        }
        if(cc!=null){
        	List<String> ccRecipients = parseRecipients(cc);
	        Iterator<String> ccIterator = ccRecipients.iterator();
	        while(ccIterator.hasNext()) {
	            String r = ccIterator.next();
	            message.addRecipient(Message.RecipientType.CC, new InternetAddress(r));
	        }
        }
        // saveChanges brings the headers up to date with the content set above before the message
        // is sent.
        message.saveChanges();
        return message;
	}
	
	public static void sendMessage(Session session, Transport transport, String sender, String recipient, String subject, String content, String contentType) throws Exception {
		MimeMessage message = createMessage(session,sender,recipient,subject,content,contentType);
		// getAllRecipients covers both To and Cc addresses.
		transport.sendMessage(message, message.getAllRecipients());
	}
	
	public static void sendMessage(Session session, Transport transport, String sender, String recipient, String cc, String subject, String content, String contentType) throws Exception {
		MimeMessage message = createMessage(session,sender,recipient,cc,subject,content,contentType);
		transport.sendMessage(message, message.getAllRecipients());
	}
	
	public static List<String> parseRecipients(String recipientStatement) throws Exception {
		// Semicolons are turned into commas first, so "a@x;b@y,c@z" splits into three entries.
		return StringUtil.toStringVector(StringUtil.replaceAll(recipientStatement,";",","),",");
	}

	public static String getConfiguredSender() {
		// Null until createMailSession has completed a load.
		return sender;
	}
}
