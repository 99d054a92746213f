/*
 * Named source of identifiers, each produced for a given strategy string.
 */
package com.zenronix.uda.core;

import java.io.Serializable;

public interface IdGenerator {
	public String getName();
	public Serializable generateId(String idStrategy);
	public String getIdStrategy(String idStrategy);
}
