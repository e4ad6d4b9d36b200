/*
 * Starts ThreadManager.main with the class named by ThreadManagerClass in the wak.dic dictionary
 * when that value is set and non-empty, and with ThreadManager itself otherwise.
 */
package com.tellelor.thread;

import com.tellelor.dictionary.Dictionary;
import com.tellelor.util.ReflectionUtil;

public class DefaultManager
{
	public static void main(String[] args) throws Exception
	{
		Dictionary dictionary = new Dictionary("wak.dic");
		String className = dictionary.getString("ThreadManagerClass");
		
		if (className != null && !className.isEmpty())
		{
			ThreadManager.main(args, ReflectionUtil.loadClass(className, ThreadManager.class));
		}
		else
		{
			ThreadManager.main(args, ThreadManager.class);
		}
	}
}
