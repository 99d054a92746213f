/*
 * Callback handed a Jedis connection; whatever it returns is passed back to the caller.
 */
package com.zenronix.uda.resolver.redis;

import redis.clients.jedis.Jedis;

public interface JedisRun {

	Object run(Jedis jedis);
}
