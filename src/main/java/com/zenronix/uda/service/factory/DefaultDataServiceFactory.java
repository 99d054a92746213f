/*
 * Builds a registry of data services keyed by entity class name when Spring initializes the bean,
 * then hands those services out on request. Subclasses supply the definition streams, the parsing
 * of each stream into ServiceMapper entries, and the registration of resolvers and id generators.
 * afterPropertiesSet runs the steps in a fixed order: it registers resolvers and generators, then
 * builds the repository. The build groups mappers by service type and lets the matching resolver
 * turn each group into DataOperate objects, which are wrapped in DataServiceTemplate. Lookups
 * afterwards only read the maps filled during that build.
 */
package com.zenronix.uda.service.factory;

import com.zenronix.uda.core.DataOperate;
import com.zenronix.uda.core.DataOperateResolver;
import com.zenronix.uda.core.IdGenerator;
import com.zenronix.uda.core.ServiceMapper;
import com.zenronix.uda.core.ServiceResolverContext;
import com.zenronix.uda.service.DataService;
import com.zenronix.uda.service.DataServiceFactory;
import com.zenronix.uda.service.S;
import com.zenronix.uda.service.support.DataServiceTemplate;
import com.zenronix.uda.service.support.DefaultServiceResolverContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public abstract class DefaultDataServiceFactory implements DataServiceFactory, InitializingBean {
	/**
	 * Keyed by each resolver's supportType(). A later resolver with the same type replaces an
	 * earlier one, so resolvers added in scanResolvers replace same-type ones from
	 * registerResolvers.
	 */
	private Map<String, DataOperateResolver> serviceResolvers = new HashMap<String, DataOperateResolver>();
	/**
	 * Keyed by generator name. The map itself is passed to every resolver context built in
	 * buildDataServiceRepo, so it must be complete before the build starts.
	 */
	private Map<String, IdGenerator> idGenerators = new HashMap<String, IdGenerator>();
	/**
	 * Keyed by the fully qualified entity class name. If two operations map to the same class, the
	 * one put last replaces the earlier.
	 */
	private Map<String, DataService<?>> dataServiceRepos = new HashMap<String, DataService<?>>();
	private DataSource dataSource;

	/**
	 * 获取所有SQL资源定义文件，流
	 * 
	 * @return
	 */
	protected abstract List<InputStream> getServiceDefines();

	protected abstract void registerResolvers();

	protected abstract void scanResolvers();

	/**
	 * 解析服务文件（Group文件），并返回其中包含的所有服务节点。
	 * 
	 * @param in
	 * @return
	 */
	protected abstract List<ServiceMapper> getServiceMapper(InputStream in);

	@Override
	public void afterPropertiesSet() throws Exception {
		// Registration must come before the build, because buildDataServiceRepo looks up resolvers
		// by type and the resolver contexts read the generator map.
		registerResolvers();
		scanResolvers();

		try {
			// Checked exceptions from parsing or closing streams are wrapped, so startup fails
			// with an unchecked error.
			buildDataServiceRepo();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// S is given this factory only after the repository has been filled.
		S sInstance = new S();
		sInstance.setDataServiceFactory(this);
		sInstance.afterPropertiesSet();
	}

	@Override
	public void addResolver(DataOperateResolver serviceResolver) {
		if (serviceResolver == null) {
			throw new IllegalArgumentException("Parameter 'serviceResolver' is required");
		}
		this.serviceResolvers.put(serviceResolver.supportType(), serviceResolver);
	}

	@Override
	public void addIdGenerator(IdGenerator idGenerator) {
		if (idGenerator == null) {
			throw new IllegalArgumentException("Parameter 'idGenerator' is required");
		}
		this.idGenerators.put(idGenerator.getName(), idGenerator);
	}

	/**
	 * Works in two passes. First, every definition stream is parsed and its mappers are grouped by
	 * service type. Then each group goes to the resolver for its type, and every DataOperate
	 * returned is registered under its entity class name. Example: three mappers of type jdbc and
	 * one of type x form two groups, giving two resolver calls.
	 */
	private void buildDataServiceRepo() throws Exception {
		Map<String, List<ServiceMapper>> serviceTypeMappers = new HashMap<String, List<ServiceMapper>>();
		List<InputStream> serviceDefs = getServiceDefines();
		// A null list from the subclass counts as no definitions and leaves the repository empty.
		serviceDefs = serviceDefs != null ? serviceDefs : new ArrayList<InputStream>();
		for (InputStream in : serviceDefs) {
			List<ServiceMapper> serviceMappers;
			try {
				serviceMappers = getServiceMapper(in);
			} catch (RuntimeException e) {
				// On a parse failure, every stream in the list is closed before the error is
				// rethrown, including streams already closed in earlier iterations.
				for (InputStream def : serviceDefs) {
					def.close();
				}
				throw e;
			}
			for (ServiceMapper serviceMapper : serviceMappers) {
				List<ServiceMapper> mappers = serviceTypeMappers.get(serviceMapper.getServiceType());
				if (mappers == null) {
					mappers = new ArrayList<ServiceMapper>();
					serviceTypeMappers.put(serviceMapper.getServiceType(), mappers);
				}
				mappers.add(serviceMapper);
			}
			// Each stream is closed only after its mappers have been grouped.
			in.close();
		}

		for (Map.Entry<String, List<ServiceMapper>> entry : serviceTypeMappers.entrySet()) {
			String typeAttr = entry.getKey();
			List<ServiceMapper> mappers = entry.getValue();
			// Throws if no resolver is registered for this type, which aborts the whole build.
			DataOperateResolver resolver = getServiceResourceResolver(typeAttr);
			ServiceResolverContext resolverContext = new DefaultServiceResolverContext(dataSource, mappers,
					this.idGenerators);
			List<DataOperate<?>> dataOperates = resolver.getDataOperate(resolverContext);

			// A null result from a resolver registers nothing for that type.
			if (dataOperates != null) {
				for (DataOperate dataOperate : dataOperates) {
					dataServiceRepos.put(dataOperate.getServiceMapper().getDataClazz().getName(),
							new DataServiceTemplate(dataOperate));
				}
			}
		}
	}

	/**
	 * 获取资源解析器。
	 * 
	 * @param type
	 * @return
	 */
	protected DataOperateResolver getServiceResourceResolver(String type) {
		DataOperateResolver resolver = serviceResolvers.get(type);
		if (resolver == null) {
			throw new RuntimeException(new StringBuilder("service type '").append(type).append("' is not supported.")
					.toString());
		}
		return resolver;
	}

	@Override
	public <T> DataService<T> getDataService(String dataClazzName) {
		Assert.notNull(dataClazzName, "Parameter 'dataClazzName' is required");

		// An unknown name raises a RuntimeException instead of returning null.
		DataService dataService = dataServiceRepos.get(dataClazzName);
		if (dataService == null) {
			throw new RuntimeException(new StringBuilder("Can't find DataService: ").append(dataClazzName).toString());
		}

		return (DataService<T>) dataService;
	}

	@Override
	public <T> DataService<T> getDataService(Class<T> dataClazz) {
		Assert.notNull(dataClazz, "Parameter 'dataClazz' is required");
		// Looks up by fully qualified class name, the same key used at registration.
		return getDataService(dataClazz.getName());
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

}
