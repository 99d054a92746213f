package com.zenronix.uda;

import java.io.Serializable;

import javax.persistence.Id;

/** JDBC entity of the tests: table t_user, ids from the sequence USER_SEQ. */
public class User implements Serializable {
	/**
	 * create writes the generated id back into this field and returns the same value.
	 */
	@Id
	public Long id;
	public String name;

	public User() {
	}

	public User(String name) {
		this.name = name;
	}
}
