/*
 * Static helpers that route Redis keys to named pools and strip routing prefixes from keys.
 * buildRedisShardingRoute fills a shared table in RedisConstants that maps each hash slot to a
 * redisDBn name, and getRedisSourceByHashCode reads that table, so the table must be built first.
 * Keys of the form "n@@key" name a source pool explicitly: getRedisSourceBySourceFlag returns
 * sourceDBn, and getKey and getKeyByObject return the part after "@@".
 */
package com.zenronix.uda.resolver.redis;

import com.zenronix.uda.UdaConstants;

import java.util.Hashtable;
import java.util.Map;

import org.springframework.util.Assert;

public class RedisUtil {

	/**
	 * 根据字符串进行哈希分片取余
	 * @param key 待存储的字符串
	 * @return redis框架源DB名称
	 */
	public static String getRedisSourceByHashCode(Object key){
		Assert.notNull(key, "Parameter 'str' is required");
		// Slot is the non-negative hash taken modulo REDIS_DB_MOD_BASE_NUM; with a base of 10, a
		// hash of -23 becomes 23 and lands in slot 3, and a slot that no range covers yields null.
		int hashCode = key.toString().hashCode();
		if(hashCode<0)
		{
			hashCode=0-hashCode;
		}
		int redisSourceRouteNum = Math.abs(hashCode%UdaConstants.REDIS_DB_MOD_BASE_NUM);
		return RedisConstants.getRouterHashTable().get(redisSourceRouteNum);
	}

	/**
	 * 根据特殊字符@@得到对应的源DB名称
	 * @param key
	 * @return
	 */
	public static String getRedisSourceBySourceFlag(Object key){

		Assert.notNull(key, "Parameter 'redis Key' is required");
		int index = ((String)key).indexOf("@@");
		// A key without "@@" names no source.
		if(index==-1){
			return null;
		}
		// Limit -1 keeps trailing empty parts, so "2@@" still splits into two parts and gives
		// sourceDB2; the prefix must parse as an integer.
		String [] indexStrings = ((String)key).split("@@", -1);
		if(indexStrings.length>1){
					index = Integer.valueOf(indexStrings[0]);
		}
		return "sourceDB"+index;
	}
	/**
	 * 根据带@@源标识的参数得到需要存放redis的key
	 * @param key 带@@源标识的参数
	 * @return 需要存放redis的key
	 */
	public static String getKey(String key){
		String returnKey = "";
		int index = key.indexOf("@@");
		if(index==-1){
			return key;
		}
		// The default split drops trailing empty parts, so "2@@" yields one part and the method
		// returns "", while "2@@k@@x" returns "k".
		String [] indexStrings = key.split("@@");
		if(indexStrings.length>1){
					returnKey = indexStrings[1];
		}
		return returnKey;
	}
	/**
	 * 根据带@@源标识的参数得到需要存放redis的key
	 * @param key 带@@源标识的参数
	 * @return 需要存放redis的key
	 */
	public static Object getKeyByObject(Object key){
		// Works like getKey but on toString(); null passes through, and a key without "@@" comes
		// back as the original object, not its string.
		if(key==null){
			return null;
		}
		String returnKey = "";
		int index = key.toString().indexOf("@@");
		if(index==-1){
			return key;
		}
		String [] indexStrings = key.toString().split("@@");
		if(indexStrings.length>1){
			returnKey = indexStrings[1];
		}
		return returnKey;
	}


	public static void buildRedisShardingRoute(Map<String, String>  redisHashSharding) {
		if(redisHashSharding!=null&&redisHashSharding.size()>0){
			String redisHashShardingValue = "";
			Hashtable<Integer,String> routerHashTable = new Hashtable<Integer,String> ();
			for (int i = 0; i < redisHashSharding.size(); i++) {
				// Ranges are read from redisDB1..redisDBn, and each value is "start" then "to"
				// then "end", inclusive; trim touches only the outer ends, so "0to4" maps slots 0
				// to 4 to redisDB1, while " 0 to 4" fails to parse.
				redisHashShardingValue = redisHashSharding.get("redisDB"
						+ (i + 1));
				String[] shardingRule = redisHashShardingValue.trim().split(
						"to");
				int startInt = Integer.valueOf(shardingRule[0]);
				int endInt = Integer.valueOf(shardingRule[1]);
				for (int j = startInt; j <= endInt; j++) {
					// A slot covered by more than one range keeps the name from the later redisDB
					// entry.
					routerHashTable.put(j, "redisDB" + (i + 1));
				}
			}
			// The table replaces the previous one only after it is fully built; a null or empty
			// map leaves the existing table untouched.
			RedisConstants.setRouterHashTable(routerHashTable);
			System.out.println("RedisConstants.getRouterHashTable().size():"+RedisConstants.getRouterHashTable().size());
		}

	}
}
