/*
 * Boots memcached-context.xml under the "single" or "list" profile and closes it after each test.
 * With the list profile, an "N@@key" id picks server N and stores the value under the bare key.
 * Ids without a prefix go to server 0. For memcached, update and remove return 0 on success, and a
 * failed CAS update returns 1.
 */
package com.zenronix.uda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenronix.uda.service.DataService;
import com.zenronix.uda.service.S;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClient;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** Jobs 8 and 9: memcached services on one server, on an address list, and under optimistic lock. */
public class MemcachedTest {

	private ClassPathXmlApplicationContext context;

	@After
	public void close() {
		context.close();
	}

	private void boot(String profile) {
		System.setProperty("spring.profiles.active", profile);
		context = new ClassPathXmlApplicationContext("memcached-context.xml");
	}

	@Test
	public void oneServerCrud() {
		boot("single");
		DataService<Item> items = S.get(Item.class);
		items.create(new Item("m1", "one"));
		items.create(new Item("m2", "two"));
		assertEquals("one", items.get("m1").name);
		// 0 here means the write succeeded, as the read that follows shows.
		assertEquals(0, items.update(new Item("m1", "uno")));
		assertEquals("uno", items.get("m1").name);
		assertEquals(0, items.remove("m1"));
		assertNull(items.get("m1"));
		assertEquals("two", items.get("m2").name);
	}

	@Test
	public void addressListRoutesByIdIndex() throws Exception {
		boot("list");
		DataService<Item> items = S.get(Item.class);
		items.create(new Item("0@@a", "zero"));
		items.create(new Item("1@@b", "one"));
		assertEquals("zero", items.get("0@@a").name);
		assertEquals("one", items.get("1@@b").name);
		items.create(new Item("c", "first"));
		// An id without a prefix is routed to server 0, so it can be read back as "0@@c".
		assertEquals("first", items.get("0@@c").name);
		// Connects to the second server directly: it holds "b" under the bare key but not "a".
		MemcachedClient second = new XMemcachedClient("127.0.0.1", 11291);
		assertEquals("one", ((Item) second.get("b")).name);
		assertNull(second.get("a"));
		second.shutdown();
		items.remove("1@@b");
		assertNull(items.get("1@@b"));
	}

	@Test
	public void concurrentCallsKeepTheirOwnServer() throws Exception {
		boot("list");
		final DataService<Item> items = S.get(Item.class);
		// The stamp is unique to this run, so values left on the servers by earlier runs cannot
		// pass the check.
		final String stamp = String.valueOf(System.nanoTime());
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			final int server = t;
			// Each thread writes 300 items only to its own server index. The reads afterwards
			// check that concurrent calls did not send keys to the other server.
			threads[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 300; i++) {
						items.create(new Item(server + "@@t" + server + "-" + i, stamp));
					}
				}
			};
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		for (int i = 0; i < 300; i++) {
			assertEquals(stamp, items.get("0@@t0-" + i).name);
			assertEquals(stamp, items.get("1@@t1-" + i).name);
		}
	}

	@Test
	public void staleCopyFailsItsCasUpdate() {
		boot("single");
		DataService<Account> accounts = S.get(Account.class);
		accounts.create(new Account(7L, "lock"));
		Account fresh = accounts.get(7L);
		Account stale = accounts.get(7L);
		fresh.name = "one";
		// The first CAS update succeeds and returns 0.
		assertEquals(0, accounts.update(fresh));
		stale.name = "two";
		// The stale copy's CAS value is out of date, so its update fails and returns 1, leaving
		// "one" stored.
		assertEquals(1, accounts.update(stale));
		assertEquals("one", accounts.get(7L).name);
	}
}
