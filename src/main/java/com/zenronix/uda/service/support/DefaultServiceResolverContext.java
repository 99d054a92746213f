/*
 * Carries what a resolver needs to build operations for one service type: the data source, that
 * type's mappers, and the factory's id generator map. A null mapper list reads as empty. Looking
 * up a generator by an unknown name throws.
 */
package com.zenronix.uda.service.support;

import com.zenronix.uda.core.IdGenerator;
import com.zenronix.uda.core.ServiceMapper;
import com.zenronix.uda.core.ServiceResolverContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class DefaultServiceResolverContext implements ServiceResolverContext {

	private DataSource dataSource;
	private List<ServiceMapper> mappers;
	private Map<String, IdGenerator> idGenerators;

	public DefaultServiceResolverContext(DataSource dataSource, List<ServiceMapper> mappers,
			Map<String, IdGenerator> idGenerators) {
		this.dataSource = dataSource;
		this.mappers = mappers;
		this.idGenerators = idGenerators;
	}

	@Override
	public DataSource getDataSource() {
		return dataSource;
	}

	@Override
	public List<ServiceMapper> getServiceMappers() {
		return mappers != null ? mappers : new ArrayList<ServiceMapper>();
	}

	@Override
	public IdGenerator getIdGenerator(String generatorName) {
		// Names are matched against the map's keys, which the factory takes from each
		// IdGenerator's getName(). An unknown name throws instead of returning null.
		IdGenerator generator = this.idGenerators.get(generatorName);
		if (generator == null) {
			throw new RuntimeException(new StringBuilder("Can't find IdGenerator by generatorName: ")
					.append(generatorName).toString());
		}
		return generator;
	}

}
