/*
 * Builds the DataOperate instances for one service type from a resolver context.
 */
package com.zenronix.uda.core;

import java.util.List;

public interface DataOperateResolver {
	public String supportType();
	public List<DataOperate<?>> getDataOperate(ServiceResolverContext serviceResolverContext) throws Exception;
}
