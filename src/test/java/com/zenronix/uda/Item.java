package com.zenronix.uda;

import java.io.Serializable;

import javax.persistence.Id;

/** Redis and memcached entity: "N@@key" ids are stored under "key" through the setter. */
public class Item implements Serializable {
	@Id
	public String id;
	public String name;
	public Integer expire;

	public Item(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@UdaAnnotationSetKey
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * A null expire stores the key with no TTL; RedisTest expects ttl -1 then.
	 */
	@UdaAnnotationRedisExpire
	public Integer getExpire() {
		return expire;
	}
}
