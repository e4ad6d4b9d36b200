/*
 * Gives access to notification templates and to the outgoing mail and SMS queues. Templates come
 * from the Template node of conf/NotificationHelper.dic, are wrapped in TemplateContainer objects
 * on first request, and are cached until doReload replaces the cache. The static methods work on a
 * caller's JDBC connection: two insert messages into the out-queue tables, and four look up a
 * user's or a group's email address or mobile number. One shared instance is created lazily by
 * getInstance or supplied through setInstance.
 */
package com.tellelor.wak.mgr;

import com.tellelor.dictionary.Dictionary;
import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.sql.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NotificationHelper extends AbstractWakHelper {
	
	private DictionaryNode templateNode;
	/**
	 * Cache of wrapped templates by key; doReload replaces it with an empty map so old wrappers
	 * are dropped.
	 */
	private Map<String,TemplateContainer> templateByKey;
	
	public TemplateContainer getTemplate(String key) throws Exception {
		synchronized (this) {
			// update runs under the same lock as the lookup, so templateNode and templateByKey are
			// read and filled without another thread interleaving.
			update();
			TemplateContainer template = templateByKey.get(key);
			if(template!=null){
				return template;
			}else if(templateNode==null){
				return null;
			}else{
				DictionaryNode nd = templateNode.getChild(key);
				if(nd==null){
					return null;
				}else{
					template = new TemplateContainer(nd);
					templateByKey.put(key,template);
					return template;
				}
			}
		}
	}
	
	@Override
	public Dictionary getConfig() throws Exception {
		// Created once on first use; later calls return the same Dictionary.
		if(configuration==null) {
			configuration = new Dictionary("conf/NotificationHelper.dic");
		}
		return configuration;
	}
	
	@Override
	protected void doReload() throws Exception {
		templateNode = configuration.getChild("Template");
		templateByKey = new HashMap<String,TemplateContainer>();
	}
	
	public static void enqueueMail(Connection cn, String sender, String recipient, String cc, String subject, String contentType, String content) throws Exception {
		// message_id comes from a sequence and message_time from the database clock; the statement
		// is closed in finally, while the connection stays open and no commit is issued here.
		String sql = "insert into mail_out_queue(message_id,message_time,sender,recipient,cc,subject,content_type,content) values(seq_mail_out_queue.nextval,sysdate,?,?,?,?,?,?)";
		PreparedStatement stmt = null;
		try {
			stmt = cn.prepareStatement(sql);
			stmt.setString(1, sender);
			stmt.setString(2, recipient);
			stmt.setString(3, cc);
			stmt.setString(4, subject);
			stmt.setString(5, contentType);
			stmt.setString(6, content);
			stmt.executeUpdate();
		}finally {
			Database.closeObject(stmt);
		}
	}
	
	public static void enqueueSMS(Connection cn, String sender, String recipient, String cc, String content) throws Exception {
		// Same pattern as enqueueMail, for the SMS queue, which has no subject or content type.
		String sql = "insert into sms_out_queue(message_id,message_time,sender,recipient,cc,content) values(seq_sms_out_queue.nextval,sysdate,?,?,?,?)";
		PreparedStatement stmt = null;
		try {
			stmt = cn.prepareStatement(sql);
			stmt.setString(1, sender);
			stmt.setString(2, recipient);
			stmt.setString(3, cc);
			stmt.setString(4, content);
			stmt.executeUpdate();
		}finally {
			Database.closeObject(stmt);
		}
	}
	
	public static String getUserEmail(Connection cn, String userName) throws Exception {
		String sql = "select EMAIL from adm_user where USER_NAME=?";
		try(PreparedStatement stmt = cn.prepareStatement(sql)){
			// The name is lowercased before matching, so only rows whose USER_NAME is lower case
			// can match; a null userName throws.
			stmt.setString(1, userName.toLowerCase());
			try(ResultSet rs = stmt.executeQuery()){
				if(rs.next()){
					return rs.getString(1);
				}else{
					return null;
				}
			}
		}
	}
	
	public static List<String> getGroupEmails(Connection cn, String groupName) throws Exception {
		List<String> result = new LinkedList<String>();
		// The group name is compared case-insensitively; null, empty and repeated addresses are
		// skipped, and the rest keep the order the rows arrive in.
		String sql = "select EMAIL from adm_user where user_id in (select user_id from adm_group_user agu,adm_group ag where agu.group_id=ag.group_id and lower(ag.group_name)=lower(?))";
		try(PreparedStatement stmt = cn.prepareStatement(sql)){
			stmt.setString(1, groupName);
			try(ResultSet rs = stmt.executeQuery()){
				while(rs.next()){
					String email = rs.getString(1);
					if(email!=null && !email.isEmpty() && !result.contains(email)){
						result.add(email);
					}
				}
			}
		}
		return result;
	}
	
	public static String getUserMsisdn(Connection cn, String userName) throws Exception {
		String sql = "select MOBILE from adm_user where USER_NAME=?";
		try(PreparedStatement stmt = cn.prepareStatement(sql)){
			stmt.setString(1, userName.toLowerCase());
			try(ResultSet rs = stmt.executeQuery()){
				if(rs.next()){
					return rs.getString(1);
				}else{
					return null;
				}
			}
		}
	}
	
	public static List<String> getGroupMsisdns(Connection cn, String groupName) throws Exception {
		List<String> result = new LinkedList<String>();
		// Same filtering as getGroupEmails, applied to the MOBILE column.
		String sql = "select MOBILE from adm_user where user_id in (select user_id from adm_group_user agu,adm_group ag where agu.group_id=ag.group_id and lower(ag.group_name)=lower(?))";
		try(PreparedStatement stmt = cn.prepareStatement(sql)){
			stmt.setString(1, groupName);
			try(ResultSet rs = stmt.executeQuery()){
				while(rs.next()){
					String msisdn = rs.getString(1);
					if(msisdn!=null && !msisdn.isEmpty() && !result.contains(msisdn)){
						result.add(msisdn);
					}
				}
			}
		}
		return result;
	}
	
	private static NotificationHelper instance;
	/**
	 * Synchronized so concurrent first calls create only one instance; setInstance can still
	 * replace it afterwards.
	 */
	public synchronized static NotificationHelper getInstance(){
		if(instance==null){
			instance = new NotificationHelper();
		}
		return instance;
	}
	
	public static void setInstance(NotificationHelper instance){
		NotificationHelper.instance = instance;
	}
}
