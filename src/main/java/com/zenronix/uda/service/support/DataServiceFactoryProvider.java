/*
 * Supplies the DataServiceFactory that DataServiceProxy asks for on first use.
 */
package com.zenronix.uda.service.support;

import com.zenronix.uda.service.DataServiceFactory;

public interface DataServiceFactoryProvider
{

	DataServiceFactory getDataServiceFactory();
}
