/*
 * Two Redis servers, at ports 6390 and 6391, are flushed before each test and inspected directly
 * through Jedis. Each test boots redis-context.xml under the "single", "source", "sharding" or
 * "sentinel" profile, and close() shuts it down afterwards. Entity keys are stored as
 * JDK-serialized bytes of the id. A plain value written with valueStringFlag "Y" is stored under
 * the raw key.
 */
package com.zenronix.uda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenronix.uda.core.Condition;
import com.zenronix.uda.service.DataService;
import com.zenronix.uda.service.S;
import com.zenronix.uda.utils.ReflectUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import redis.clients.jedis.Jedis;

/** Jobs 6 and 7: Redis services on one server, sourceMap, hash sharding and a sentinel (redis-context.xml profiles). */
public class RedisTest {

	private final Jedis redis1 = new Jedis("127.0.0.1", 6390);
	private final Jedis redis2 = new Jedis("127.0.0.1", 6391);
	private ClassPathXmlApplicationContext context;

	@Before
	public void flush() {
		redis1.flushAll();
		redis2.flushAll();
	}

	@After
	public void close() {
		context.close();
	}

	private DataService<Item> items(String profile) {
		System.setProperty("spring.profiles.active", profile);
		context = new ClassPathXmlApplicationContext("redis-context.xml");
		return S.get(Item.class);
	}

	@Test
	public void oneServerEntitiesValuesAndPatterns() throws Exception {
		DataService<Item> items = items("single");
		Item item = new Item("it", "one");
		item.expire = 100;
		assertEquals("it", items.create(item));
		// Positive because the getter marked for Redis expiry returned 100.
		assertTrue(redis1.ttl(ReflectUtil.jdkSerialize("it")) > 0);
		item.name = "two";
		item.expire = null;
		assertEquals(0, items.update(item));
		assertEquals("two", items.get("it").name);
		// A null expire on update drops the TTL: -1 means the key has no expiry.
		assertEquals(-1L, (long) redis1.ttl(ReflectUtil.jdkSerialize("it")));
		items.remove("it");
		assertNull(items.get("it"));

		// The "kv" query writes the value "text" as a plain string under the raw key "plain" with
		// a 100 s expiry. No entity is needed.
		items.create(Condition.build("kv").filter("key", "plain").filter("value", "text").filter("valueStringFlag", "Y").filter("redisExpire", 100), null);
		assertEquals("text", items.getString("plain"));
		assertTrue(redis1.ttl("plain") > 0);
		items.create(Condition.build("kv").filter("key", "boxed").filter("value", "text"), null);
		// Without the string flag, the value comes back wrapped as UdaString. The raw cast lets
		// get return that non-Item object.
		assertEquals("text", ((UdaString) ((DataService) items).get("boxed")).getStringValue());

		for (String id : new String[] { "vq1", "vq2", "vq3", "vq10" }) {
			items.create(new Item(id, id));
		}
		// The pattern vq* matches four keys. The limit of 2 caps query and remove but not the
		// count: 4 before the remove, 2 after.
		Condition vague = Condition.build("vague").filter("vagueKey", "vq*").filter("vagueLimit", 2);
		assertEquals(2, items.query(vague).size());
		assertEquals(4, (int) items.queryFor().queryForInt(vague));
		assertEquals(2, items.remove(vague));
		assertEquals(2, (int) items.queryFor().queryForInt(vague));

		// The three gets must open fewer than two new server connections, which shows that
		// connections are reused.
		long connections = connectionsReceived();
		for (int i = 0; i < 3; i++) {
			items.get("vq10");
		}
		assertTrue(connectionsReceived() - connections < 2);
	}

	private long connectionsReceived() {
		// Pulls the total_connections_received counter out of the INFO stats text.
		return Long.parseLong(redis1.info("stats").replaceAll("(?s).*total_connections_received:(\\d+).*", "$1"));
	}

	@Test
	public void sourceMapRoutesByIdPrefix() {
		DataService<Item> items = items("source");
		Item item = new Item("2@@abc", "two");
		items.create(item);
		// create routes by the "2@@" prefix and strips it from the item's id through the setter.
		assertEquals("abc", item.id);
		assertEquals("two", items.get("2@@abc").name);
		// The "1@@" prefix routes to another source, where this key does not exist.
		assertNull(items.get("1@@abc"));
		items.create(Condition.build("kv").filter("key", "2@@kv").filter("value", "text").filter("valueStringFlag", "Y"), new Item(null, null));
		assertEquals("text", items.getString("2@@kv"));
		items.remove("2@@abc");
		assertNull(items.get("2@@abc"));
	}

	@Test
	public void hashShardingPicksTheServerByKey() throws Exception {
		DataService<Item> items = items("sharding");
		items.create(new Item("omega", "low"));
		items.create(new Item("alpha", "high"));
		assertEquals("low", items.get("omega").name);
		assertEquals("high", items.get("alpha").name);
		// The key hash places "omega" on the first server and "alpha" on the second, and neither
		// is copied to the other.
		assertTrue(redis1.exists(ReflectUtil.jdkSerialize("omega")));
		assertTrue(redis2.exists(ReflectUtil.jdkSerialize("alpha")));
		assertFalse(redis1.exists(ReflectUtil.jdkSerialize("alpha")));
		items.remove("alpha");
		assertNull(items.get("alpha"));
	}

	@Test
	public void sentinelFindsTheMaster() {
		// The sentinel profile finds the master, and the same create, update, read and remove
		// cycle runs against it.
		DataService<Item> items = items("sentinel");
		Item item = new Item("watched", "one");
		items.create(item);
		item.name = "two";
		items.update(item);
		assertEquals("two", items.get("watched").name);
		items.remove("watched");
		assertNull(items.get("watched"));
	}
}
