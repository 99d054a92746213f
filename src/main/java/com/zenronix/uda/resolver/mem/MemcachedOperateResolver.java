/*
 * Builds xmemcached clients when the bean initialises and hands out one MemcachedDataOperate per
 * service mapper. In afterPropertiesSet, a non-empty memcachedAddressList yields one client per
 * entry (list mode), and the entry's position is the index that MemcachedDataOperate routes by;
 * otherwise one client is built from memcachedAddress. getDataOperate depends on that
 * initialisation, since before it the client list is empty and the single client is null.
 * Operations whose data class passes ConsistencyDataOperate.checkAndReplace are wrapped and given
 * a MemcachedConsistencyProvider. destroy shuts down every client built.
 */
package com.zenronix.uda.resolver.mem;

import com.zenronix.uda.consistency.ConsistencyDataOperate;
import com.zenronix.uda.core.DataOperate;
import com.zenronix.uda.core.DataOperateResolver;
import com.zenronix.uda.core.ServiceMapper;
import com.zenronix.uda.core.ServiceResolverContext;

import java.util.ArrayList;
import java.util.List;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.impl.KetamaMemcachedSessionLocator;
import net.rubyeye.xmemcached.transcoders.SerializingTranscoder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * use xmemcached to implement memcached data operates
 */
public class MemcachedOperateResolver implements DataOperateResolver, InitializingBean, DisposableBean {

	/**
	 * Set only in single-address mode; when non-null, every MemcachedDataOperate ignores the
	 * client list.
	 */
	private MemcachedClient memcachedClient; 
	/**
	 * Holds the most recently built client during the list loop.
	 */
	private MemcachedClient memcachedClientSub; 

	/**
	 * Used only when memcachedAddressList is null or empty; parsed by AddrUtil.getAddresses.
	 */
	private String memcachedAddress;
	/**
	 * The three string settings are applied only when non-null and non-empty. They are parsed with
	 * Integer.valueOf or Long.valueOf, so non-numeric text throws during initialisation.
	 */
	private String memConnectTimeout;
	private String memOpTimeout;
	private String memConnectPoolSize;
	private List<String> memcachedAddressList;
	private List<MemcachedClient> memcachedClients = new ArrayList<MemcachedClient>();
	private MemcachedClientBuilder memcachedClientBuilder;
	
	/**
	 * Default of 5. A non-empty memConnectPoolSize overrides this value, including one set through
	 * setConnectionPoolSize.
	 */
	private int connectionPoolSize = 5;

	@Override
	public String supportType() {
		return "memcached";
	}

	public void afterPropertiesSet() throws Exception {
		if (memcachedAddressList != null && memcachedAddressList.size() > 0) {

			for (int i = 0; i < memcachedAddressList.size(); i++) {

				// Each list entry gets its own builder, and an entry naming several servers
				// becomes one client spread across them.
				memcachedClientBuilder = new XMemcachedClientBuilder(AddrUtil.getAddresses(memcachedAddressList.get(i)));
				
				if (memConnectPoolSize != null && !memConnectPoolSize.equals("")) {
					connectionPoolSize = Integer.valueOf(memConnectPoolSize);
				}

				if (memConnectTimeout != null && !memConnectTimeout.equals("")) {
					memcachedClientBuilder.setConnectTimeout(Long.valueOf(memConnectTimeout));
				}

				if (memOpTimeout != null && !memOpTimeout.equals("")) {
					memcachedClientBuilder.setOpTimeout(Long.valueOf(memOpTimeout));
				}

				memcachedClientBuilder.setConnectionPoolSize(connectionPoolSize);
				// Ketama consistent hashing distributes keys among the servers of one client. The
				// binary protocol is used, and values go through Java serialization.
				memcachedClientBuilder.setSessionLocator(new KetamaMemcachedSessionLocator());
				memcachedClientBuilder.setCommandFactory(new BinaryCommandFactory());
				memcachedClientBuilder.setTranscoder(new SerializingTranscoder());
				
				memcachedClientSub = memcachedClientBuilder.build();
				// List order matches memcachedAddressList order, which is the client index that
				// MemcachedDataOperate.route uses.
				memcachedClients.add(memcachedClientSub);
			}
		}
		else {
			MemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(memcachedAddress));
			if (memConnectPoolSize != null && !memConnectPoolSize.equals("")) {
				connectionPoolSize = Integer.valueOf(memConnectPoolSize);
			}

			if (memConnectTimeout != null && !memConnectTimeout.equals("")) {
				builder.setConnectTimeout(Long.valueOf(memConnectTimeout));
			}

			if (memOpTimeout != null && !memOpTimeout.equals("")) {
				builder.setOpTimeout(Long.valueOf(memOpTimeout));
			}

			builder.setConnectionPoolSize(connectionPoolSize);
			builder.setSessionLocator(new KetamaMemcachedSessionLocator());
			builder.setCommandFactory(new BinaryCommandFactory());
			builder.setTranscoder(new SerializingTranscoder());
			// Session healing is turned off only in single-address mode; list-mode clients keep
			// the builder default.
			builder.setEnableHealSession(false);
			
			memcachedClient = builder.build();
		}
	}

	/**
	 * Shuts down the single client and every client in the list; in list mode the single client is
	 * null and is skipped.
	 */
	public void destroy() throws Exception {
		if(memcachedClient !=null){
			memcachedClient.shutdown();
		}
		if(memcachedClients!=null){
			for (int i = 0; i < memcachedClients.size(); i++) {
				if(memcachedClients.get(i)!=null){
					memcachedClients.get(i).shutdown();
				}
			}
		}
	}

	/**
	 * All operations share the same client list and single client, so connections are not
	 * duplicated per service.
	 */
	@Override
	public List<DataOperate<?>> getDataOperate(ServiceResolverContext resolverContext) throws Exception {
		List<DataOperate<?>> dataOperates = new ArrayList<DataOperate<?>>();

		for (ServiceMapper mapper : resolverContext.getServiceMappers()) {
			DataOperate<?> mdo = new MemcachedDataOperate<Object>(mapper,memcachedClients,memcachedClient);
			mdo = addConsistencyProvider(mapper, mdo);
			dataOperates.add(mdo);
		}

		return dataOperates;
	}

	/**
	 * checkAndReplace may return a ConsistencyDataOperate wrapping mdo. In that case the provider
	 * is bound to the unwrapped MemcachedDataOperate, which the cast can rely on because
	 * getDataOperate always passes one. Otherwise whatever checkAndReplace returned is used as is.
	 */
	private DataOperate<?> addConsistencyProvider(ServiceMapper mapper, DataOperate<?> mdo) {

		DataOperate<?> cdo = ConsistencyDataOperate.checkAndReplace(mapper.getDataClazz(), mdo, null);
		if (cdo instanceof ConsistencyDataOperate) {
			MemcachedConsistencyProvider cp = new MemcachedConsistencyProvider(
					(MemcachedDataOperate) mdo, (ConsistencyDataOperate) cdo);
			((ConsistencyDataOperate<Object>) cdo).setConsistencyProvider(cp);
		}
		return cdo;
	}

	public void setMemcachedAddress(String memcachedAddress) {
		this.memcachedAddress = memcachedAddress;
	}

	public void setMemConnectTimeout(String memConnectTimeout) {
		this.memConnectTimeout = memConnectTimeout;
	}

	public void setMemOpTimeout(String memOpTimeout) {
		this.memOpTimeout = memOpTimeout;
	}

	public void setConnectionPoolSize(int connectionPoolSize) {
		this.connectionPoolSize = connectionPoolSize;
	}

	public void setMemConnectPoolSize(String memConnectPoolSize) {
		this.memConnectPoolSize = memConnectPoolSize;
	}

	public void setMemcachedAddressList(List<String> memcachedAddressList) {
		this.memcachedAddressList = memcachedAddressList;
	}
}
