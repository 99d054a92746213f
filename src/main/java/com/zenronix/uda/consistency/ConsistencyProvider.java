/*
 * Performs the checked reads and updates that ConsistencyDataOperate delegates to.
 */
package com.zenronix.uda.consistency;

import java.io.Serializable;

public interface ConsistencyProvider<T> {
	public T getAndCheck(Serializable idKey);

	public int checkAndUpdate(T entity); 
}
