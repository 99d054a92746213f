/*
 * Supplies resolvers with the data source, named ID generators and the configured service mappers.
 */
package com.zenronix.uda.core;

import java.util.List;

import javax.sql.DataSource;

public interface ServiceResolverContext {
	public DataSource getDataSource();
	public IdGenerator getIdGenerator(String name);
	List<ServiceMapper> getServiceMappers();


}
