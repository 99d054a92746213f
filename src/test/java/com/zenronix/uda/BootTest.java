/*
 * Checks that booting jdbc-context.xml makes services available from S by entity class. It also
 * checks that broken services files, chosen through the "services" system property, make bean
 * creation fail with a specific message.
 */
package com.zenronix.uda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zenronix.uda.service.S;

import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** Job 1: boot from a Spring XML context, S.get, and the mistakes the factory reports. */
public class BootTest {

	@Test
	public void bootsAndLooksUpServicesByClass() {
		// Cleared because assertBootFails leaves the property set, and this test needs the
		// context's default services file.
		System.clearProperty("services");
		new ClassPathXmlApplicationContext("jdbc-context.xml");
		assertEquals(User.class, S.get(User.class).getDataClazz());
		// No row has id -1, so get returns null instead of throwing.
		assertNull(S.get(User.class).get(-1L));
		try {
			S.get(Item.class);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Can't find DataService: com.zenronix.uda.Item", e.getMessage());
		}
	}

	@Test
	public void rejectsUnknownTypeAndServiceWithoutData() {
		assertBootFails("bad-type", "service type 'nosql' is not supported.");
		assertBootFails("no-data", "the attribute data is empty.");
	}

	private static void assertBootFails(String services, String message) {
		System.setProperty("services", "classpath:services/" + services + ".xml");
		try {
			new ClassPathXmlApplicationContext("jdbc-context.xml");
			fail();
		} catch (BeanCreationException e) {
			// getMostSpecificCause unwraps Spring's nested exceptions to reach the factory's own
			// message.
			assertEquals(message, e.getMostSpecificCause().getMessage());
		}
	}
}
