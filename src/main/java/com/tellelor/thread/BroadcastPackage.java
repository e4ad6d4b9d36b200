/*
 * Holds a numeric id and an untyped request map in public, mutable fields.
 */
package com.tellelor.thread;

import java.util.Map;

public class BroadcastPackage
{
	public long id;
	public Map request;
	
	public BroadcastPackage(long id, Map request)
	{
		super();
		this.id = id;
		this.request = request;
	}
}
