package com.zenronix.uda.resolver.redis;

import redis.clients.jedis.JedisPool;

/**
 * Runs a JedisRun either on the default connection (exec) or on a pool chosen by routing
 * (execMoreSource).
 */
public interface JedisExecutor {

	Object exec(JedisRun run);
	
	/**
	 * 根据自定义路由进行存储
	 * @param run
	 * @param jedisPool
	 * @return
	 * Object
	 */
	Object execMoreSource(JedisRun run,JedisPool jedisPool);
}
