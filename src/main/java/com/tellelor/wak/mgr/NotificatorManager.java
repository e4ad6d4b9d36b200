/*
 * Sends an action's notifications by handing each configured notification node to a notificator
 * object picked by the node's name. doReload reads the "Notificator" config section, creates each
 * listed class by reflection and keys it by lowercased node name. Lookups call update() first,
 * which may rerun that reload. getInstance lazily creates one shared manager, and setInstance can
 * replace it.
 */
package com.tellelor.wak.mgr;

import com.tellelor.dictionary.DictionaryNode;
import com.tellelor.util.Log;
import com.tellelor.util.ReflectionUtil;
import com.tellelor.wak.Action;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificatorManager extends AbstractWakManager {
	
	private static final Logger logger = Log.getLogger();
	
	public void process(Action action, DictionaryNode notificationListNode) throws Exception {
		// A null list node or a missing child list means nothing to send, so the method returns
		// without error.
		if(notificationListNode==null) return;
		
		List<DictionaryNode> notificationList = notificationListNode.getChildList();
		
		if(notificationList==null) return;
		
		// Each child's node name picks its notificator, matched case-insensitively. An unknown
		// type or any exception stops the remaining notifications.
		for(DictionaryNode notificationNode:notificationList) {
			String type = notificationNode.getNodeName();
			Notificator notificator = getNotificator(type);
			if(notificator==null) {
				throw new Exception("No Notificator configured for type '"+type+"'");
			}
			notificator.process(action,notificationNode);
		}
	}
	
	/**
	 * Keys are lowercased notificator names, and each reload replaces the whole map.
	 */
	Map<String,Notificator> notificators = new HashMap<String,Notificator>();
	
	@Override
	protected void doReload() throws Exception {
		// The map is filled in a local and swapped in whole, so readers never see a partly built
		// map.
		Map<String,Notificator> notificators = new HashMap<String,Notificator>();
		DictionaryNode notificatorListNode = getConfig().getChildIgnoreCase("Notificator");
		if(notificatorListNode!=null) {
			for(DictionaryNode notificatorNode:notificatorListNode.getChildList()) {
				try {
					// The node value names the class. Class.newInstance needs an accessible
					// no-argument constructor.
					Notificator notificator = ReflectionUtil.loadClass(notificatorNode.getValue(),Notificator.class).newInstance();
					notificators.put(notificatorNode.getNodeName().toLowerCase(),notificator);
				}catch(Exception ex){
					ex.printStackTrace();
					logger.log(Level.WARNING,"Creating Notificator ''{0}'' failed, Notificator ''{1}'' will be disabled",new Object[]{notificatorNode.getValue(),notificatorNode.getNodeName()});
				}
			}
		}
		logger.log(Level.INFO,"Notificators={0}",notificators);
		this.notificators = notificators;
	}
	
	public Map<String,Notificator> getNotificators() throws Exception {
		update();
		return notificators;
	}
	
	/**
	 * The name must not be null. Unknown names return null.
	 */
	public Notificator getNotificator(String name) throws Exception {
		update();
		// Names are lowercased here, matching the lowercased keys stored in doReload.
		return notificators.get(name.toLowerCase());
	}
	
	private static NotificatorManager instance;
	public synchronized static NotificatorManager getInstance(){
		if(instance==null){
			instance = new NotificatorManager();
		}
		return instance;
	}
	
	public static void setInstance(NotificatorManager instance){
		NotificatorManager.instance = instance;
	}
}
