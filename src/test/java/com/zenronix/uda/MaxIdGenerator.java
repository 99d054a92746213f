package com.zenronix.uda;

import com.zenronix.uda.core.IdGenerator;

import java.io.Serializable;

/** A caller's IdGenerator bean: the next id is the table's highest plus one. */
public class MaxIdGenerator implements IdGenerator {
	public String getName() {
		return "maxId";
	}

	/**
	 * Returns null; ids come from running the SQL that getIdStrategy builds.
	 */
	public Serializable generateId(String idStrategy) {
		return null;
	}

	public String getIdStrategy(String table) {
		// max(id) is null on an empty table, so coalesce makes the first id 0 + 1 = 1.
		return "select coalesce(max(id), 0) + 1 from " + table;
	}
}
