/*
 * Builds Jedis connection pools from Spring-injected settings once properties are set, hands them
 * to the data operations it creates for each service mapper, and runs callbacks on a borrowed
 * connection. afterPropertiesSet picks one pool layout by precedence: numbered source pools,
 * numbered hash-sharded pools plus a route table, a sentinel pool, or a single pool.
 * getDataOperate gives each RedisDataOperate both this executor and the pool map. The setters must
 * therefore run before afterPropertiesSet, and afterPropertiesSet must run before any exec call;
 * destroy closes whichever pools were built.
 */
package com.zenronix.uda.resolver.redis;

import com.zenronix.uda.core.DataOperate;
import com.zenronix.uda.core.DataOperateResolver;
import com.zenronix.uda.core.ServiceMapper;
import com.zenronix.uda.core.ServiceResolverContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisOperateResolver implements DataOperateResolver,
		InitializingBean, DisposableBean, JedisExecutor {

	static final Log log = LogFactory.getLog(RedisOperateResolver.class);
	/**
	 * Set only by the sentinel branch of afterPropertiesSet; exec borrows from it and returns to
	 * it whenever sentinelMode is "true".
	 */
	private JedisSentinelPool sentinelPool;
	/**
	 * Built only by the fallback branch of afterPropertiesSet; exec uses it whenever sentinelMode
	 * is not "true".
	 */
	private JedisPool pool;
	/**
	 * Keyed sourceDB1..sourceDBn or redisDB1..redisDBn, depending on which map was configured; it
	 * stays null in sentinel and single-pool setups.
	 */
	private Map<String, JedisPool> poolMap;
	private String address;
	private int port;
	private String requirepass;
	private Map<String, String> addressMap;
	/**
	 * Entries redisDBn to "start to end" slot ranges, read by RedisUtil.buildRedisShardingRoute.
	 */
	private Map<String,String> redisHashSharding;
	private String sentinelMode;
	private List<String> redisSentinelAddress;
	private Map<String, String>  sourceMap;
	/**
	 * Timeout as text, parsed with Integer.valueOf at each pool construction; null or empty falls
	 * back to 2000 ms.
	 */
	private String waitTimeOut;
	/**
	 * Null or empty leaves the JedisPoolConfig default pool size.
	 */
	private String maxTotal;
	
	
	/**
	 * @param waitTimeOut the waitTimeOut to set
	 */
	public void setWaitTimeOut(String waitTimeOut) {
		this.waitTimeOut = waitTimeOut;
	}
	/**
	 * @param maxTotal the maxTotal to set
	 */
	public void setMaxTotal(String maxTotal) {
		this.maxTotal = maxTotal;
	}
	/**
	 * @param sourceMap the sourceMap to set
	 */
	public void setSourceMap(Map<String, String> sourceMap) {
		this.sourceMap = sourceMap;
	}
	/**
	 * @param redisSentinelAddress the redisSentinelAddress to set
	 */
	public void setRedisSentinelAddress(List<String> redisSentinelAddress) {
		this.redisSentinelAddress = redisSentinelAddress;
	}
	/**
	 * @param sentinelMode the sentinelMode to set
	 */
	public void setSentinelMode(String sentinelMode) {
		this.sentinelMode = sentinelMode;
	}
	
	/**
	 * @param requirepass the requirepass to set
	 */
	public void setRequirepass(String requirepass) {
		this.requirepass = requirepass;
	}
	/**
     * 获取数据操作处理器的类型标识<br>
     *
     * @return 类型标识
     */
	@Override
	public String supportType() {
		return "redis";
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// A source map wins over an address map, which wins over sentinel mode; the single pool is
		// built only when none of these applies.
		if(sourceMap!=null&&sourceMap.size()>0){
			String sourceMapValue = "";
			poolMap = new HashMap<String, JedisPool>();
			// Keys are looked up as sourceDB1, sourceDB2 and so on up to the map's size, so
			// numbering must be consecutive from 1; a map of size 2 reads sourceDB1 and sourceDB2,
			// and a gap gives a null value and a NullPointerException on split.
			for(int i = 0; i < sourceMap.size(); i++){
				sourceMapValue = sourceMap.get("sourceDB"+(i+1));
				// Each value must be host:port; for example "host:6379" gives host "host" and port
				// 6379 from index 1.
				String [] addressStrings = sourceMapValue.split(":");
				JedisPoolConfig conf = new JedisPoolConfig();
				if(maxTotal!=null&&!maxTotal.equals("")){
				conf.setMaxTotal(Integer.valueOf(maxTotal));
				}
				JedisPool jpool = null;
				if(requirepass!=null&&!requirepass.equals("")){
					// The password constructor is chosen only when requirepass is non-empty;
					// otherwise the same host, port and timeout go to the password-less
					// constructor.
					jpool = new JedisPool(conf, addressStrings[0], Integer.valueOf(addressStrings[1]),waitTimeOut!=null&&!waitTimeOut.equals("")?Integer.valueOf(waitTimeOut):2000,requirepass);
				}else{
					jpool = new JedisPool(conf, addressStrings[0], Integer.valueOf(addressStrings[1]),waitTimeOut!=null&&!waitTimeOut.equals("")?Integer.valueOf(waitTimeOut):2000);
				}
				poolMap.put("sourceDB"+(i+1), jpool);
			}
		}else if(addressMap!=null&&addressMap.size()>0){
			String addressMapValue = "";
			// After these pools are built, buildRedisShardingRoute turns redisHashSharding into
			// the slot-to-pool-name table that RedisUtil.getRedisSourceByHashCode reads.
			poolMap = new HashMap<String, JedisPool>();
			for(int i = 0; i < addressMap.size(); i++){
				// Same consecutive-numbering rule as the source branch, with keys
				// redisDB1..redisDBn.
				addressMapValue = addressMap.get("redisDB"+(i+1));
				String [] addressStrings = addressMapValue.split(":");
				JedisPoolConfig conf = new JedisPoolConfig();
				if(maxTotal!=null&&!maxTotal.equals("")){
				conf.setMaxTotal(Integer.valueOf(maxTotal));
				}
				JedisPool jpool = null;
				if(requirepass!=null&&!requirepass.equals("")){
					jpool = new JedisPool(conf, addressStrings[0], Integer.valueOf(addressStrings[1]),waitTimeOut!=null&&!waitTimeOut.equals("")?Integer.valueOf(waitTimeOut):2000,requirepass);
				}else{
					jpool = new JedisPool(conf, addressStrings[0], Integer.valueOf(addressStrings[1]),waitTimeOut!=null&&!waitTimeOut.equals("")?Integer.valueOf(waitTimeOut):2000);
				}
				poolMap.put("redisDB"+(i+1), jpool);
			}
			/**
			 * 根据哈希分片配置构建路由表
			 */
			RedisUtil.buildRedisShardingRoute(redisHashSharding);
			
		}else if(sentinelMode!=null&&sentinelMode.equals("true")){
			Set<String> sentinels = new HashSet<String>();
			if(redisSentinelAddress!=null&&redisSentinelAddress.size()>0){
		    for(int i=0;i<redisSentinelAddress.size();i++){
		    	// Each sentinel entry is reparsed into host and port and stored in HostAndPort
		    	// string form; a null or empty list leaves the set empty.
		    	sentinels.add(new HostAndPort((redisSentinelAddress.get(i)).split(":")[0], Integer.valueOf((redisSentinelAddress.get(i)).split(":")[1])).toString());
		    }
			}
		    if(requirepass!=null&&!requirepass.equals("")){ 
		    	// The master name is fixed to mymaster and the pool gets a default
		    	// GenericObjectPoolConfig, so maxTotal has no effect in sentinel mode.
		    	sentinelPool = new JedisSentinelPool("mymaster", sentinels, new GenericObjectPoolConfig(), waitTimeOut!=null&&!waitTimeOut.equals("")?Integer.valueOf(waitTimeOut):2000,requirepass);
			}else{ 
		    	sentinelPool = new JedisSentinelPool("mymaster", sentinels, new GenericObjectPoolConfig(), waitTimeOut!=null&&!waitTimeOut.equals("")?Integer.valueOf(waitTimeOut):2000);
			}
		}else {
			JedisPoolConfig conf = new JedisPoolConfig();
			if(maxTotal!=null&&!maxTotal.equals("")){
			conf.setMaxTotal(Integer.valueOf(maxTotal));
			}
			// A port above 0 selects the host-and-port constructors; port 0, the int default when
			// setPort is never called, selects the host-only constructor, which takes no password.
			if (port > 0&&requirepass!=null&&!requirepass.equals("")) {
				pool = new JedisPool(conf, address, port,waitTimeOut!=null&&!waitTimeOut.equals("")?Integer.valueOf(waitTimeOut):2000,requirepass);
			} else if (port > 0) {
				pool = new JedisPool(conf, address, port,waitTimeOut!=null&&!waitTimeOut.equals("")?Integer.valueOf(waitTimeOut):2000);
			} else {
				pool = new JedisPool(conf, address,waitTimeOut!=null&&!waitTimeOut.equals("")?Integer.valueOf(waitTimeOut):2000);
			}
		}
	}

	@Override
	public void destroy() throws Exception {
		// Each kind of pool is null-checked because afterPropertiesSet creates only one layout.
		if (pool != null) {
			pool.destroy();
		}
		if(poolMap!=null){
			// keys are "sourceDB..." or "redisDB..." depending on the configuration
			for(JedisPool p : poolMap.values()){
			 p.destroy();
			}
		}
		if(sentinelPool!=null){
			sentinelPool.destroy();
		}
	}

	@Override
	public List<DataOperate<?>> getDataOperate(
			ServiceResolverContext resolverContext) throws Exception {
		// One RedisDataOperate per mapper, all sharing this executor and the same poolMap
		// instance.
		List<DataOperate<?>> dataOperates = new ArrayList<DataOperate<?>>();
		for (ServiceMapper mapper : resolverContext.getServiceMappers()) {
			dataOperates.add(new RedisDataOperate(mapper,this,poolMap));
		}
		return dataOperates;
	}

	@Override
	public Object exec(JedisRun jRun) {
		Jedis jedis = null;
		// The same sentinelMode test decides both where the connection comes from and where it
		// goes back.
		if(sentinelMode!=null&&sentinelMode.equals("true")){
			jedis = sentinelPool.getResource();
		}else{
			jedis = pool.getResource();
		}
		try {
			return jRun.run(jedis);
		} catch (JedisConnectionException e) {

			// On a connection error the Jedis is returned as broken and then nulled, so the
			// finally block does not also return it as healthy; the error is rethrown wrapped in a
			// RuntimeException.
			if (jedis != null) {
				if(sentinelMode!=null&&sentinelMode.equals("true")){
					sentinelPool.returnBrokenResource(jedis);
				}else{
					pool.returnBrokenResource(jedis);
				}
				jedis = null;
			}
			throw new RuntimeException(e);
		} finally {
			// Reached on success and on any exception other than JedisConnectionException; in both
			// cases the connection goes back to its pool as reusable.
			if (jedis != null) {
				if(sentinelMode!=null&&sentinelMode.equals("true")){
					sentinelPool.returnResource(jedis);
				}else{
					pool.returnResource(jedis);
				}
			}
		}

	}
	
	
/**
 * 	使用指定的连接池执行，用于多数据源
 */
	@Override
	public Object execMoreSource(JedisRun jRun,JedisPool jPool) {
		// Same borrow, broken-return and return steps as exec, but on the pool the caller passes,
		// such as one taken from poolMap.
		Jedis jedis = jPool.getResource();
		try {
			return jRun.run(jedis);
		} catch (JedisConnectionException e) {

			if (jedis != null) {
				jPool.returnBrokenResource(jedis);
				jedis = null;
			}
			throw new RuntimeException(e);
		} finally {
			if (jedis != null) {
				jPool.returnResource(jedis);
			}
		}

	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * @param redisHashSharding the redisHashSharding to set
	 */
	public void setRedisHashSharding(Map<String, String> redisHashSharding) {
		this.redisHashSharding = redisHashSharding;
	}
	/**
	 * @param addressMap the addressMap to set
	 */
	public void setAddressMap(Map<String, String> addressMap) {
		this.addressMap = addressMap;
	}
	
}
