/*
 * Provides optimistic, CAS-based consistency for entities stored in memcached. getAndCheck reads
 * an entity with gets and stores its CAS token on the entity through the ConsistencyDataOperate.
 * checkAndUpdate later writes the entity back with cas using that token. Both methods pick the
 * client and key through MemcachedDataOperate.route, so sharded and single-client setups behave
 * the same.
 */
package com.zenronix.uda.resolver.mem;

import com.zenronix.uda.consistency.ConsistencyDataOperate;
import com.zenronix.uda.consistency.ConsistencyProvider;
import com.zenronix.uda.utils.ReflectUtil;
import com.zenronix.uda.utils.StringUtil;

import java.io.Serializable;

import net.rubyeye.xmemcached.GetsResponse;

public class MemcachedConsistencyProvider<T> implements ConsistencyProvider<T> {

	ConsistencyDataOperate<T> cdo;
	MemcachedDataOperate<T> mdo;

	public MemcachedConsistencyProvider(MemcachedDataOperate<T> mdo, ConsistencyDataOperate<T> cdo) {
		this.mdo = mdo;
		this.cdo = cdo;
	}

	@Override
	public T getAndCheck(Serializable key) {
		MemcachedDataOperate.RouterResponse rrs = mdo.route(key);
		try {
			GetsResponse<T> mrs = rrs.client.gets(rrs.key);
			// A null response means the key is absent; no token is stored in that case.
			if (mrs == null) {
				return null;
			}
			T entity = mrs.getValue();
			// keep the CAS token so a later checkAndUpdate can detect concurrent changes
			cdo.setReserveValue(entity, mrs.getCas());
			return entity;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int checkAndUpdate(T entity) {
		try {
			Object idKey = ReflectUtil.getBeanId(entity);
			MemcachedDataOperate.RouterResponse rrs = mdo.route(idKey.toString());
			// The stripped key is applied to the entity before storing, matching what create and
			// update do in MemcachedDataOperate.
			ReflectUtil.setMethodValue(entity, StringUtil.getKey(idKey.toString()));
			long cas = (Long) cdo.getReserveValue(entity);
			// Expiry 0 stores the value without expiry. A false result means the token no longer
			// matches, reported as 1; success is 0.
			if (!rrs.client.cas(rrs.key, 0, entity, cas)) {
				return 1;
			}
			return 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
