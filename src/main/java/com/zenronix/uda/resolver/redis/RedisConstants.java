/*
 * Holds one process-wide, mutable Hashtable from Integer to String, shared by every caller through
 * a static getter and setter.
 */
package com.zenronix.uda.resolver.redis;

import java.io.Serializable;
import java.util.Hashtable;

public class RedisConstants implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null until setRouterHashTable is called, and a replacement is seen by every later reader.
	 */
	public static Hashtable<Integer, String> routerHashTable;
	
	public static Hashtable<Integer, String> getRouterHashTable() {
		return routerHashTable;
	}
	
	public static void setRouterHashTable(
			Hashtable<Integer, String> routerHashTable) {
		RedisConstants.routerHashTable = routerHashTable;
	}

}
