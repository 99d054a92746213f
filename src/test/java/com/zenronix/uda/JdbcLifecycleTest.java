/*
 * Takes a DataService from S before any context exists and expects its calls to fail until a
 * context boots. It then boots from a copy of the services file, rewrites that copy and calls
 * S.refresh. A fresh lookup sees the new query, while the handle taken early keeps reading through
 * the old one.
 */
package com.zenronix.uda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zenronix.uda.service.DataService;
import com.zenronix.uda.service.S;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** Job 2: S.get before the context starts, and S.refresh taking a changed services file. */
public class JdbcLifecycleTest {

	@Test
	public void proxyWorksOnceBootedAndRefreshReadsChangedServices() throws Exception {
		DataService<User> early = S.get(User.class);
		try {
			early.get(1L);
			fail();
		} catch (RuntimeException e) {
			assertEquals("S instance has not been initialized", e.getMessage());
		}

		String services = new String(Files.readAllBytes(Paths.get("src/test/resources/jdbc-services.xml")), "UTF-8");
		// The copy goes under target so the test can rewrite it. It is passed as a URI string
		// because the property takes a resource location.
		Path file = Paths.get("target/refresh-services.xml");
		Files.write(file, services.getBytes("UTF-8"));
		System.setProperty("services", file.toUri().toString());
		new ClassPathXmlApplicationContext("jdbc-context.xml");
		Serializable id = early.create(new User("early"));
		assertEquals("early", early.get(id).name);

		// The new query returns names in upper case, so "early" reads as "EARLY" after the
		// refresh.
		Files.write(file, services.replace("select id, name from t_user where", "select id, upper(name) name from t_user where").getBytes("UTF-8"));
		S.refresh();
		assertEquals("EARLY", S.get(User.class).get(id).name);
		// The early handle still returns the lowercase name, so it does not pick up the refreshed
		// definitions.
		assertEquals("early", early.get(id).name);
	}
}
