/*
 * Contract for beans that are initialized from a ThreadManager and a dictionary node, then managed
 * and destroyed.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.DictionaryNode;

public interface ManageableBean
{
	public void init(ThreadManager threadManager, DictionaryNode node) throws Exception;
	
	public void manage() throws Exception;
	
	public void destroy();
}
