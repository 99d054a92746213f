/*
 * Holds shared constants: service type names, paging field names, separators used in memcached and
 * Redis configuration values, Redis query limits and a ZooKeeper root path. Every member is public
 * static final, so other classes read them by name and the class keeps no state.
 */
package com.zenronix.uda;

/**
 * Only static constants live here, so no instance is ever needed.
 */
public class UdaConstants {
	
	//配置文件的文件编码为UTF-8
	public static final String FILE_ENCODING = "UTF-8";
	/**
	 * Service type names, each a distinct lower-case string.
	 */
	public static final String SERVICETYPE_JDBC = "jdbc";
	public static final String SERVICETYPE_MEMCACHED = "memcached";
	public static final String SERVICETYPE_REDIS = "redis";
	public static final String SERVICETYPE_ACTIVEMQ = "activemq";
	public static final String SERVICETYPE_METAQ = "metaq";
	public static final String GENERATOR_ORACLE_SEQ = "oracleSequence";
	/* 分页数据起始位标识字段, 表示数据的第一条*/
	public static final String PAGE_START = "offset";
	/* 分页数据大小标识字段,表示数据的数量 */
	public static final String PAGE_SIZE = "limit";
	public static final String JMS_BEAN_NAME = "jmsTemplate";
	/*分割符号,使用连续两个"@"来作为标准数据的分割符号*/
	public static final String MEM_SPLIT_FLAG = "@@";
	/* 一般redis的IP和端口之间的分隔符是":"*/
	public static final String REDIS_IP_PORT_SPLIT_FLAG = ":";
	/* 用户配置中，用来标识采用默认数据库的定义*/
	public static final String REDIS_DB_SOURCE_FLAG = "sourceDB";
	/* 用户配置中，用来标识采用哈希分库的定义*/
	public static final String REDIS_DB_SHARDING_FLAG = "redisDB";
	/* 对目标redisDB进行取余操作的基数*/
	public static final int REDIS_DB_MOD_BASE_NUM = 1000;
	/* 用户配置中，用来标识flag号到flag号的分库的定义*/
	public static final String REDIS_DB_SHARDING_SPLIT_FLAG = "to";


    /**
     * Has the same "@@" value as MEM_SPLIT_FLAG but is a separate constant, so changing one leaves
     * the other as it is.
     */
    public final static String 		REDIS_MORE_SOURCE_SPLIT_FLAG = "@@";
    /**
     * redis模糊查询，最大返回查询结果数量限制
     *
     */
    public final static Long       REDIS_QUERY_RESULT_SIZE_LIMIT = 100l;  
    /**
     * dataOpreate中存入vagueQueryKey特征条件对象时所使用的字段名称
     *
     */
    public final static String     REDIS_QUERY_RESULT_KEY_STR = "vagueKey";
    /**
     * 当用户在dataOpreate中没有主动选择设置要提取多少个结果数据的上限数据量时
     * 设置默认最大提取数量时所使用的字段名称，具体数量是上面 REDIS_QUERY_RESULT_SIZE_LIMIT所控制
     */
    public final static String     REDIS_QUERY_RESULT_SIZE_LIMIT_STR = "vagueLimit";
    
    // MetaQ Zookeeper根路径
    public final static String	    METAQ_ZK_ROOT = "/meta";
}
