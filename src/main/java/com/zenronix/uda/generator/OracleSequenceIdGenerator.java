/*
 * Defers ID values to an Oracle sequence: generateId yields null, and getIdStrategy builds the
 * query that reads the sequence's next value.
 */
package com.zenronix.uda.generator;

import com.zenronix.uda.core.IdGenerator;

import java.io.Serializable;

public class OracleSequenceIdGenerator implements IdGenerator {
	
	/**
	 * 生成的ID名称
	 */
	public String getName() {
		return "oracleSequence";
	}
	
	/**
	 * 不直接生成ID值，返回null
	 */
	public Serializable generateId(final String idStrategy) {
		return null;
	}

	/**
	 * 根据sequence名称拼接 select ... .nextval from dual 语句
	 */
	@Override
	public String getIdStrategy(String strategy) {
		// For strategy SEQ_A the result is select SEQ_A.nextval from dual, with the name inserted
		// exactly as given.
		StringBuilder sql = new StringBuilder()
				.append("select ")
				.append(strategy)
				.append(".nextval from dual");
		return sql.toString();
	}
	
}
