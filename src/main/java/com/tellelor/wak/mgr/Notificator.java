/*
 * Contract for handlers that process a notification for an action, given its configuration node.
 */
package com.tellelor.wak.mgr;

import com.tellelor.dictionary.DictionaryNode;

public interface Notificator {
	public void process(Object action, DictionaryNode notificationNode) throws Exception;
}
