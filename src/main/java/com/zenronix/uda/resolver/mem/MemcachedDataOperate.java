/*
 * Implements key/value data operations over memcached in one of two modes. When a single client is
 * given, the full id string is the key. Otherwise the id carries a client index, read by
 * StringUtil.getIndex, and the key sent to memcached is StringUtil.getKey of the id; an index of
 * -1 selects the first client. Only get, create, update and remove talk to memcached: the
 * query-style methods throw UnsupportedOperationException and the rest return null or 0 without
 * acting. Client exceptions are wrapped in RuntimeException, and update and remove return 0 on
 * success and 1 when the client reports false.
 */
package com.zenronix.uda.resolver.mem;

import com.zenronix.uda.core.Condition;
import com.zenronix.uda.core.DataOperate;
import com.zenronix.uda.core.InvokeCondition;
import com.zenronix.uda.core.ServiceMapper;
import com.zenronix.uda.utils.ReflectUtil;
import com.zenronix.uda.utils.StringUtil;

import java.io.Serializable;
import java.util.List;

import net.rubyeye.xmemcached.MemcachedClient;

import org.springframework.util.Assert;

public class MemcachedDataOperate<T> implements DataOperate<T> {

	private final ServiceMapper serviceMapper;
	private final MemcachedClient memcachedClient;
	private final List<MemcachedClient> memcachedClients;
	
	/**
	 * Pairs the chosen client with the key to send it; MemcachedConsistencyProvider uses it for
	 * its gets and cas calls.
	 */
	public static class RouterResponse{
		public final MemcachedClient client;
		public final String key;
		private RouterResponse(MemcachedClient client, String key) {
			this.client = client;
			this.key = key;
		} 
	}

	/**
	 * The client list must be non-null but may be empty. A non-null single client takes precedence
	 * over the list in every method.
	 */
	public MemcachedDataOperate(ServiceMapper serviceMapper, List<MemcachedClient> memcachedClients,
			MemcachedClient memcachedClient) {
		Assert.notNull(serviceMapper, "Property 'serviceMapper' is required");
		Assert.notNull(memcachedClients, "Property 'memcachedClient' is required");
		this.serviceMapper = serviceMapper;
		this.memcachedClients = memcachedClients;
		this.memcachedClient = memcachedClient;
	}

	@Override
	public ServiceMapper getServiceMapper() {
		return serviceMapper;
	}

	/**
	 * In single-client mode the id string is used unchanged. In list mode both the client and the
	 * stripped key are derived from the id.
	 */
	public RouterResponse route(Serializable idKey){
		if (memcachedClient != null) {
			return new RouterResponse(memcachedClient,idKey.toString());
		}
		// the key carries the index of the target client; fall back to the first one
		int index = StringUtil.getIndex(idKey.toString());
		MemcachedClient memcachedClientSub = memcachedClients.get(index==-1?0:index);
		
		return new RouterResponse(memcachedClientSub,StringUtil.getKey(idKey.toString()));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public T get(Serializable idKey) {
		Assert.notNull(idKey, "Parameter 'id' is required");
		try {
			RouterResponse rrs = route(idKey);
			return (T) rrs.client.get(rrs.key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public Serializable create(T entity) {
		Assert.notNull(entity, "Parameter 'entity' is required");

		// The id is read from the entity's id property and must not be null.
		Object idKey = ReflectUtil.getBeanId(entity);
		Assert.notNull(idKey, "Bean's ID is required");

		try {
			if (memcachedClient != null) {
				// Expiry 0 means the value is kept until evicted or deleted. The returned id is
				// the full id string.
				memcachedClient.set(String.valueOf(idKey), 0, entity);
				return idKey.toString();
			}
			int index = StringUtil.getIndex(idKey.toString());
			// In list mode the stripped key is passed to ReflectUtil.setMethodValue on the entity
			// before it is stored, and the stripped key is returned. The returned id therefore no
			// longer carries the client index.
			ReflectUtil.setMethodValue(entity, StringUtil.getKey(idKey.toString()));
			MemcachedClient memcachedClientSub = memcachedClients.get(index==-1?0:index);
			memcachedClientSub.set(StringUtil.getKey(idKey.toString()), 0, entity);
			return StringUtil.getKey(idKey.toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int update(T entity) {
		Boolean resBoolean = false;

		Assert.notNull(entity, "Parameter 'entity' is required");
		Object idKey = ReflectUtil.getBeanId(entity);

		try {
			if (memcachedClient != null) {
				resBoolean = memcachedClient.set(String.valueOf(idKey), 0, entity);
			} else {
				int index = StringUtil.getIndex(idKey.toString());
				ReflectUtil.setMethodValue(entity, StringUtil.getKey(idKey.toString()));
				MemcachedClient memcachedClientSub = memcachedClients.get(index==-1?0:index);
				resBoolean = memcachedClientSub.set(StringUtil.getKey(idKey.toString()), 0, entity);
			}
			
			if (resBoolean != true) {
				return 1;
			}
			return 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int remove(Serializable idKey) {
		Boolean resBoolean = false;
		Assert.notNull(idKey, "Parameter 'id' is required");

		try {
			if (memcachedClient != null) {
				resBoolean = memcachedClient.delete(String.valueOf(idKey));
			} else {
				int index = StringUtil.getIndex(idKey.toString());
				MemcachedClient memcachedClientSub = memcachedClients.get(index==-1?0:index);
				resBoolean = memcachedClientSub.delete(StringUtil.getKey(idKey.toString()));
			}
			if (resBoolean != true) {
				return 1;
			}
			return 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int batch(InvokeCondition condition) {
		throw new UnsupportedOperationException("method 'batch' is not supported");
	}

	@Override
	public List<T> query(Condition condition) {
		throw new UnsupportedOperationException("method 'query' is not supported");
	}

	@Override
	public List<T> page(Condition condition, int pageNo, int pageSize) {
		throw new UnsupportedOperationException("method 'page' is not supported");
	}

	@Override
	public <F> List<F> queryFor(Condition condition, Class<F> clazz) {
		throw new UnsupportedOperationException("method 'queryFor' is not supported");
	}

	@Override
	public Serializable create(Condition condition, T entity) {
		throw new UnsupportedOperationException(
				"method ' create(Condition condition, T entity)' is not supported");
	}

	/**
	 * These methods do not reach memcached: getString returns null, and the Condition-based update
	 * and remove and pBatch return 0.
	 */
	@Override
	public String getString(Serializable idKey) {
		return null;
	}

	@Override
	public int update(Condition condition) {
		return 0;
	}

	@Override
	public int remove(Condition condition) {
		return 0;
	}

	@Override
	public int pBatch(Condition condition, T... entities) {
		return 0;
	}
}
