/*
 * Plain bean with an @Id-marked id. The name-only constructor leaves id null, and toString prints
 * both fields.
 */
package com.acme;

import javax.persistence.Id;

public class User {
	@Id
	private Long id;
	private String name;

	public User() {
	}

	public User(String name) {
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return "User(" + id + ", " + name + ")";
	}
}
