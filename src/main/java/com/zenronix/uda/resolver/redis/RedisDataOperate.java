/*
 * Implements DataOperate on Redis, storing entities and plain values under keys derived from bean
 * ids, mostly as JDK-serialized bytes. Every operation wraps its Redis work in a JedisRun callback
 * and hands it to the JedisExecutor: exec when poolMap is null or empty, or execMoreSource with a
 * pool looked up from poolMap by a source name. When poolMap contains "redisDB1" the source name
 * comes from RedisUtil hash-code routing, otherwise from source-flag routing. Pattern queries and
 * pattern deletes always use exec, match keys with KEYS, and cap how many keys they pass on using
 * vagueLimit or UdaConstants.REDIS_QUERY_RESULT_SIZE_LIMIT.
 */
package com.zenronix.uda.resolver.redis;

import com.zenronix.uda.UdaConstants;
import com.zenronix.uda.UdaString;
import com.zenronix.uda.core.Condition;
import com.zenronix.uda.core.DataOperate;
import com.zenronix.uda.core.InvokeCondition;
import com.zenronix.uda.core.ServiceMapper;
import com.zenronix.uda.utils.ReflectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class RedisDataOperate<T> implements DataOperate<T> {

	static final Log log = LogFactory.getLog(RedisDataOperate.class);
	
	
	private final ServiceMapper serviceMapper;
	private final JedisExecutor jedisExec;
	/**
	 * Pools keyed by the source names that RedisUtil returns. A null or empty map sends every call
	 * through jedisExec.exec, and the presence of "redisDB1" selects hash-code routing over
	 * source-flag routing.
	 */
	private final Map<String, JedisPool> poolMap;
	
	/**
	 * Constructor 
	 * 
	 * @param serviceMapper
	 * @param jedisExec
	 * @param poolMap
	 */
	public RedisDataOperate(final ServiceMapper serviceMapper, final JedisExecutor jedisExec,final Map<String, JedisPool> poolMap) {
		Assert.notNull(serviceMapper, "Property 'serviceMapper' is required");
		Assert.notNull(jedisExec, "Property 'jedisExec' is required");
		this.serviceMapper = serviceMapper;
		this.jedisExec = jedisExec;
		// poolMap is not asserted, so null is accepted and means single-pool mode.
		this.poolMap = poolMap;
	}
	
	/* (non-Javadoc)
	 * @see com.zenronix.uda.core.DataOperate#getServiceMapper()
	 */
	public ServiceMapper getServiceMapper() {
		return serviceMapper;
	}

	@SuppressWarnings("unchecked")
	public T get(final Serializable idKey) {
		Assert.notNull(idKey, "Parameter 'idKey' is required");

			// Routing is decided again on each call, so the mode follows the current contents of
			// the map.
			if(poolMap!=null && poolMap.size()>0){
				String redisSource=null;
				
				if (poolMap.get("redisDB1")!=null) {
					redisSource = RedisUtil.getRedisSourceByHashCode(idKey);
				}else{
                   redisSource = RedisUtil.getRedisSourceBySourceFlag(idKey);
				}
				
				
				if (redisSource!=null) {

					return (T) jedisExec.execMoreSource(new JedisRun() {

						public Object run(Jedis jedis) {
							// In routed mode the Redis key is the serialized
							// RedisUtil.getKeyByObject(idKey), not idKey itself.
							Object object= deserialize(jedis.get(serialize(RedisUtil.getKeyByObject(idKey))));

							// A String value is wrapped in UdaString so that the caller receives
							// an entity object instead of a bare String.
							if(object!=null && object.getClass().equals(String.class)){

								UdaString udaString=new UdaString();

								if(object!=null){

									udaString.setStringValue(object.toString());

									return udaString;

								}else{
									return null;
								}
							}else{
								// For a value that is not a String, the key is read and
								// deserialized a second time, and the result of that second read
								// is returned.
								return deserialize(jedis.get(serialize(RedisUtil.getKeyByObject(idKey))));
							}
						}
					},poolMap.get(redisSource));
				}else{
					// Neither routing rule yielded a source, so the miss is logged and null is
					// returned instead of throwing.
					log.error("redisSource value is: ["+redisSource+"] ,cause: bean key:["+idKey+"] hashcode not found datasource");
					return null;
				}
				
			}else{
				// In unrouted mode the key is the serialized idKey as given, without
				// RedisUtil.getKeyByObject.
				return (T) jedisExec.exec(new JedisRun() {

					public Object run(Jedis jedis) {
						Object object= deserialize(jedis.get(serialize(idKey)));

						if(object!=null && object.getClass().equals(String.class)){

							UdaString udaString=new UdaString();

							if(object!=null){

								udaString.setStringValue(object.toString());

								return udaString;

							}else{
								return null;
							}
						}else{
							return deserialize(jedis.get(serialize(idKey)));
						}
					}
				});
			}
	}

	/**
	 * Checked serialization exceptions are rethrown as RuntimeException so this can be called
	 * inside JedisRun.run, which declares none.
	 */
	private byte[] serialize(Object object) {
		try {
			return ReflectUtil.jdkSerialize(object);
		} catch (Exception e) {
			throw new RuntimeException(e);

		}
	}

	/**
	 * 序列化模糊匹配的key，字符串长度的两个字节匹配任意长度
	 */
	private byte[] serializePattern(String vagueKey) {
		byte[] pattern = serialize(vagueKey);
		// With a null vagueKey the serialized null is used unchanged as the KEYS pattern.
		if (vagueKey != null) {
			pattern[5] = pattern[6] = '?';
		}
		return pattern;
	}

	private Object deserialize(byte[] buf) {
		try {
			// Deserialization uses this class's class loader, so stored classes must be visible to
			// it.
			return ReflectUtil.jdkDeserialize(buf, getClass().getClassLoader());
		} catch (Exception e) {
			throw new RuntimeException(e);

		}
	}

	/* (non-Javadoc)
	 * @see com.zenronix.uda.core.DataOperate#create(java.lang.Object)
	 */
	public Serializable create(final T entity) {
		Assert.notNull(entity, "Parameter 'entity' is required");
		// The entity's id, read through ReflectUtil, decides both the routing and the key.
		final Object idKey = ReflectUtil.getBeanId(entity);
		Assert.notNull(idKey, "Bean's ID is required");

		if(poolMap!=null && poolMap.size()>0){
			
			String redisSource=null;
			
			if(poolMap.get("redisDB1")!=null){
				// In hash-code mode the key is the serialized idKey itself and the expiry is not
				// applied.
				redisSource = RedisUtil.getRedisSourceByHashCode(idKey);

				if (redisSource!=null) {
					jedisExec.execMoreSource(new JedisRun() {

						public Object run(Jedis jedis) {

							jedis.set(serialize(idKey), serialize(entity));
							return null;
						}
					},poolMap.get(redisSource));
				}else{
					log.error("redisSource value is: ["+redisSource+"] ,cause: bean key:["+idKey+"] hashcode not found datasource");
					// A null return here is what makes update report 1.
					return null;
				}	
			}else{
				// In source-flag mode the entity is first changed through
				// ReflectUtil.setMethodValue with RedisUtil.getKeyByObject(idKey). newIdKey is
				// read only after that change, so the write uses the id as it stands afterwards,
				// while routing still uses the original idKey.
				ReflectUtil.setMethodValue(entity, RedisUtil.getKeyByObject(idKey));
				
				redisSource = RedisUtil.getRedisSourceBySourceFlag(idKey);
				
				final Object newIdKey=ReflectUtil.getBeanId(entity);
				
				if (redisSource!=null) {
					jedisExec.execMoreSource(new JedisRun() {

						public Object run(Jedis jedis) {

							jedis.set(serialize(newIdKey), serialize(entity));
							
							return null;
						}
					},poolMap.get(redisSource));
				}else{
					log.error("redisSource value is: ["+redisSource+"] ,cause: bean key:["+idKey+"] hashcode not found datasource");
					return null;
				}	
			}
		}else{
			jedisExec.exec(new JedisRun() {
				
				public Object run(Jedis jedis) {
					// Expiry comes from the entity and applies only in unrouted mode. Null or 0
					// means a plain SET; any other value is passed to SETEX in seconds, so 60
					// makes the key expire after 60 seconds.
					Integer redisExpire =  (Integer) ReflectUtil.getBeanRedisExpire(entity);

					if (redisExpire==null || redisExpire==0) {
						jedis.set(serialize(idKey), serialize(entity));
					}else{
						jedis.setex(serialize(idKey), redisExpire, serialize(entity));
					}
					return null;
				}
			});
		}
		// The original idKey is returned even when the entity's id was rewritten above.
		return (Serializable) idKey;
	}

	/* (non-Javadoc)
	 * @see com.zenronix.uda.core.DataOperate#update(java.lang.Object)
	 */
	public int update(T entity) {
		// An update is an overwrite through create. It returns 1 only when create returned null,
		// which happens on a routing miss, and 0 otherwise.
		Serializable res = create(entity);
		if (res == null) {
			return 1;
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.zenronix.uda.core.DataOperate#remove(java.io.Serializable)
	 */
	public int remove(final Serializable idKey) {
		Assert.notNull(idKey, "Parameter 'id' is required");
		
		if(poolMap!=null && poolMap.size()>0){
			String redisSource=null;
			
			if (poolMap.get("redisDB1")!=null) {
				redisSource=RedisUtil.getRedisSourceByHashCode(idKey);
			}else{
				redisSource=RedisUtil.getRedisSourceBySourceFlag(idKey);
			}

			if (redisSource!=null) {
				jedisExec.execMoreSource(new JedisRun() {
					
					public Object run(Jedis jedis) {
						// Routed deletes use the key from RedisUtil.getKeyByObject, the same form
						// that routed get reads.
						jedis.del(serialize(RedisUtil.getKeyByObject(idKey)));
						return 0;
					}
				},poolMap.get(redisSource));
			}else{
				log.error("redisSource value is: ["+redisSource+"] ,cause: bean key:["+idKey+"] hashcode not found datasource");
				// -1 reports a routing miss. Every other path returns 0, whatever number of keys
				// DEL removed.
				return -1;
			}	
		}else{
			jedisExec.exec(new JedisRun() {

				public Object run(Jedis jedis) {
					
					jedis.del(serialize(idKey));
					return 0;
				}
			});
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.zenronix.uda.core.DataOperate#batch(com.zenronix.uda.core.InvokeCondition)
	 */
	public int batch(InvokeCondition condition) {
		throw new UnsupportedOperationException("method 'batch' is not supported");
	}

	/* (non-Javadoc)
	 * @see com.zenronix.uda.core.DataOperate#query(com.zenronix.uda.core.Condition)
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public List<T> query(final Condition condition) {
		// The pattern comes from the "vagueKey" filter entry. The query always runs through exec
		// and never through poolMap.
		final String vagueKey = (String) condition.getFilter().get("vagueKey");
		return (List<T>) jedisExec.exec(new JedisRun() {

			public Object run(Jedis jedis) {
				Set<byte[]> keySet=jedis.keys(serializePattern(vagueKey));
				List<T> listT = new ArrayList<T>();
				Object[] keySetArray=keySet.toArray();
				byte [][] keys = null;

				// The cap is the "vagueLimit" filter entry, parsed from its toString form, or else
				// the default constant. keys is sized to the cap only when there are more matches
				// than the cap, and the inner arrays allocated here are replaced by the loop
				// below.
				if (condition.getFilter().containsKey("vagueLimit")) {
					if((keySet!=null) && (keySet.size()>0) && (keySet.size()>Long.valueOf(condition.getFilter().get("vagueLimit").toString()))){
						keys=new byte[Integer.valueOf(condition.getFilter().get("vagueLimit").toString())][keySetArray.length];         

						log.warn("redis query key [" + vagueKey + "] 返回结果集长度 [" + keySet.size() + "] 大于自定义结果集长度 [" + condition.getFilter().get("vagueLimit").toString()+"]");
					}else {
						keys=new byte[keySetArray.length][keySetArray.length];
					}
				} else {

					if((keySet!=null) && (keySet.size()>0) && (keySet.size()>UdaConstants.REDIS_QUERY_RESULT_SIZE_LIMIT)){
						keys=new byte[UdaConstants.REDIS_QUERY_RESULT_SIZE_LIMIT.intValue()][keySetArray.length];         

						log.warn("redis query  key [" + vagueKey + "] 返回结果集长度["+keySet.size()+"] 大于默认结果集长度 ["+UdaConstants.REDIS_QUERY_RESULT_SIZE_LIMIT+"]");
					}else {
						keys=new byte[keySetArray.length][keySetArray.length];
					}
				}
				// The loop copies the key before it tests the cap, so exactly min(matches, cap)
				// keys are filled. With 5 matches and a cap of 3, keys are copied at i=0, 1 and 2,
				// and at i=2 the test 2+2>3 ends the loop.
				for (int i = 0; i < keySetArray.length; i++) {
					keys[i]=(byte[])keySetArray[i];
					if(condition.getFilter().containsKey("vagueLimit")?i+2>Long.valueOf(condition.getFilter().get("vagueLimit").toString()):i+2>UdaConstants.REDIS_QUERY_RESULT_SIZE_LIMIT){
						break;       
					}
				}
				// With no matches, an empty list is returned without calling MGET.
				if((keySetArray!=null) && (keySetArray.length>0)){
					
					// MGET returns values in the order of keys, and each one is deserialized into
					// the list in that order.
					List<byte[]> listByte=jedis.mget(keys);
					
					for (byte[] s : listByte) {
						
							listT.add((T) deserialize(s));
						
					}
					
					log.info("返回结果集个数："+listT.size());
					
					return listT;
				}else {
					return listT;
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.zenronix.uda.core.DataOperate#page(com.zenronix.uda.core.Condition, int, int)
	 */
	public List<T> page(Condition condition, int pageNo, int pageSize) {
		throw new UnsupportedOperationException("method 'page' is not supported");
	}

	@SuppressWarnings({ "unchecked", "unused" })
	public <F> List<F> queryFor(Condition condition, final Class<F> clazz) {

		// Returns a one-element list holding the number of matching keys as a decimal String, cast
		// to F, and clazz is not consulted. For example, 12 matching keys give ["12"].
		final String vagueKey = (String) condition.getFilter().get("vagueKey");
		
		return (List<F>) jedisExec.exec(new JedisRun() {
			public Object run(Jedis jedis) {

				Set<byte[]> keySet=jedis.keys(serializePattern(vagueKey));
				List<F> resList = new ArrayList<F>();
				
				resList.add((F) String.valueOf(keySet.size()));
				
				return resList;
			}
		});
	}
	
	/**
	 * Stores the "value" filter entry under the "key" entry rather than storing the entity.
	 * "valueStringFlag" and "redisExpire" are read from the filter as well, and the entity is used
	 * only in source-flag routing.
	 */
	public Serializable create(final Condition condition, final T entity) {
		Assert.notNull(condition, "Parameter 'condition' is required");

		final Object key = condition.getFilter().get("key");
		final Object value = condition.getFilter().get("value");
		final Object valueStringFlag = condition.getFilter().get("valueStringFlag");
		final Integer redisExpire= (Integer) condition.getFilter().get("redisExpire");

		Assert.notNull(key, "Bean's condition->key is required");
		if(poolMap!=null && poolMap.size()>0){
			String redisSource=null;
			
			if(poolMap.get("redisDB1")!=null){
				redisSource=RedisUtil.getRedisSourceByHashCode(key);
				if (redisSource!=null) {
					jedisExec.execMoreSource(new JedisRun() {
						public Object run(Jedis jedis) {

							// The flag "Y" selects Jedis's String overloads and stores both key
							// and value as plain strings; any other flag stores them
							// JDK-serialized.
							if(valueStringFlag!=null && valueStringFlag.toString().equals("Y")){
								jedis.set(String.valueOf(key), String.valueOf(value));
							}else{	
								jedis.set(serialize(key), serialize(value));
							}
							return null;
						}
					},poolMap.get(redisSource));
				}else{
					log.error("redisSource value is: ["+redisSource+"] ,cause: condition key:["+key+"] hashcode not found datasource");
					return null;
				}	
			}else{
				// The source-flag branch changes the entity's id to RedisUtil.getKeyByObject(key)
				// and writes under the id read back from the entity, so entity must not be null
				// here.
				ReflectUtil.setMethodValue(entity, RedisUtil.getKeyByObject(key));
				redisSource = RedisUtil.getRedisSourceBySourceFlag(key);

				final Object newIdKey=ReflectUtil.getBeanId(entity);
				
				if (redisSource!=null) {
					jedisExec.execMoreSource(new JedisRun() {

						public Object run(Jedis jedis) {
							if(valueStringFlag!=null && valueStringFlag.toString().equals("Y")){
								jedis.set(String.valueOf(newIdKey), String.valueOf(value));
							}else{
								jedis.set(serialize(newIdKey), serialize(value));
							}
							return null;
						}
					},poolMap.get(redisSource));
				}else{
					log.error("redisSource value is: ["+redisSource+"] ,cause: condition key:["+key+"] hashcode not found datasource");
					return null;
				}	
			}
		}else{
			jedisExec.exec(new JedisRun() {

				public Object run(Jedis jedis) {

					// redisExpire is honoured only in this unrouted branch. Null or 0 means no
					// expiry, and any other value is a SETEX time in seconds.
					if (redisExpire==null || redisExpire==0) {
						if(valueStringFlag!=null && valueStringFlag.toString().equals("Y")){
							jedis.set(String.valueOf(key), String.valueOf(value));
						}else{	
							jedis.set(serialize(key), serialize(value));
						}
					}else{
						if(valueStringFlag!=null && valueStringFlag.toString().equals("Y")){
							jedis.setex(String.valueOf(key), redisExpire, String.valueOf(value));
						}else{	
							jedis.setex(serialize(key), redisExpire, serialize(value));
						}
					}
					return null;
				}
			});
		}
		// With "Y" the returned id is String.valueOf(key), the form that was used as the Redis key
		// in the unrouted and hash-code branches.
		if(valueStringFlag!=null && valueStringFlag.toString().equals("Y")){
			return String.valueOf(key);
		}else{
			return (Serializable) key;
		}
	}
	
	/**
	 * 根据key取出String类型value
	 * 
	 * @param idKey
	 * @return
	 */
	public String getString(final Serializable idKey) {

		Assert.notNull(idKey, "Parameter 'idKey' is required");

		// Reads through the String overload of GET, so nothing is deserialized. Values written by
		// the "Y" branch of create(Condition, T) are stored in this plain form.
		if(poolMap!=null && poolMap.size()>0){
			String redisSource=null;
			
			if (poolMap.get("redisDB1")!=null) {
				redisSource = RedisUtil.getRedisSourceByHashCode(idKey);
			}else{
				redisSource = RedisUtil.getRedisSourceBySourceFlag(idKey);
			}

			if (redisSource!=null) {
				return (String) jedisExec.execMoreSource(new JedisRun() {

					public Object run(Jedis jedis) {
						// Routed reads use RedisUtil.getKeyByObject(idKey).toString() as the key,
						// and unrouted reads use idKey.toString().
						return jedis.get(RedisUtil.getKeyByObject(idKey).toString());
					}
				},poolMap.get(redisSource));
			}else{
				log.error("redisSource value is: ["+redisSource+"] ,cause: bean key:["+idKey+"] hashcode not found datasource");
				return null;
			}
		}else{
			return (String) jedisExec.exec(new JedisRun() {

				public Object run(Jedis jedis) {
					return jedis.get(idKey.toString());
				}
			});
		}
	}

	public int update(Condition condition) {

		return 0;
	}

	public int remove(final Condition condition) {
		// Collects matching keys with the same cap rules as query, removes them with one DEL call,
		// and returns the count Redis reports as an int. When nothing matches it returns 0 without
		// calling DEL.
		final String vagueKey = (String) condition.getFilter().get("vagueKey");
		
		return (Integer) jedisExec.exec(new JedisRun() {
			
			@Override
			public Object run(Jedis jedis) {
				
				Set<byte[]> keySet=jedis.keys(serializePattern(vagueKey));
				Object[] keySetArray=keySet.toArray();
				byte [][] keys = null;

				if (condition.getFilter().containsKey("vagueLimit")) {
					if((keySet!=null) && (keySet.size()>0) && (keySet.size()>Long.valueOf(condition.getFilter().get("vagueLimit").toString()))){
						keys=new byte[Integer.valueOf(condition.getFilter().get("vagueLimit").toString())][keySetArray.length];         

						log.warn("redis query key [" + vagueKey + "] 返回结果集长度 [" + keySet.size() + "] 大于自定义结果集长度 [" + condition.getFilter().get("vagueLimit").toString()+"]");
					}else {
						keys=new byte[keySetArray.length][keySetArray.length];
					}
				} else {

					if((keySet!=null) && (keySet.size()>0) && (keySet.size()>UdaConstants.REDIS_QUERY_RESULT_SIZE_LIMIT)){
						keys=new byte[UdaConstants.REDIS_QUERY_RESULT_SIZE_LIMIT.intValue()][keySetArray.length];         

						log.warn("redis query  key [" + vagueKey + "] 返回结果集长度["+keySet.size()+"] 大于默认结果集长度 ["+UdaConstants.REDIS_QUERY_RESULT_SIZE_LIMIT+"]");
					}else {
						keys=new byte[keySetArray.length][keySetArray.length];
					}
				}

				// The same copy-then-test loop as in query, so at most the capped number of keys
				// is deleted and any further matches stay in Redis.
				for (int i = 0; i < keySetArray.length; i++) {
					keys[i]=(byte[])keySetArray[i];
					if(condition.getFilter().containsKey("vagueLimit")?i+2>Long.valueOf(condition.getFilter().get("vagueLimit").toString()):i+2>UdaConstants.REDIS_QUERY_RESULT_SIZE_LIMIT){
                        break;       
					}
				}

				if((keySetArray!=null) && (keySetArray.length>0)){
					Long resLong=jedis.del(keys);
					
					log.info("删除数据记录数："+resLong);
					
					return resLong.intValue();
				}else {
					return 0;
				}
			}
		});
	}

	public int pBatch(Condition condition, T... entities) {
		
		return 0;
	}
}
