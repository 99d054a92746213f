/*
 * Starts a Spring context from context.xml and gets a User data service through S.get. It then
 * creates two users, reads one back, queries by name and with an empty condition, and removes both
 * before closing the context.
 */
package com.acme;

import com.zenronix.uda.core.Condition;
import com.zenronix.uda.service.DataService;
import com.zenronix.uda.service.S;

import java.io.Serializable;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Main {
	public static void main(String[] args) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("context.xml");
		DataService<User> users = S.get(User.class);

		Serializable ann = users.create(new User("ann"));
		Serializable bob = users.create(new User("bob"));
		System.out.println("created " + ann + " and " + bob);
		System.out.println("get " + ann + ": " + users.get(ann));
		System.out.println("query byName bob: " + users.query(Condition.build("byName").filter("name", "bob")));
		System.out.println("query all: " + users.query(Condition.empty()));
		// The parentheses make the two remove results combine before they are joined onto the
		// text.
		System.out.println("removed " + (users.remove(ann) + users.remove(bob)) + ", left: " + users.query(Condition.empty()));
		context.close();
	}
}
