package com.zenronix.uda;

import com.zenronix.uda.consistency.Consistency;

import java.io.Serializable;

import javax.persistence.Id;

/** An entity under optimistic lock: table t_account (JDBC) or memcached. */
public class Account implements Serializable {
	@Id
	public Long id;
	public String name;
	@Consistency
	public Object reserve;

	public Account() {
	}

	public Account(Long id, String name) {
		this.id = id;
		this.name = name;
	}
}
