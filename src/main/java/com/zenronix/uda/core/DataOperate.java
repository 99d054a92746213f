/*
 * Declares the per-entity data operations: keyed get, create, update and remove, their
 * Condition-driven forms, batch calls, queries with offset and limit paging, and queryFor mapping
 * results to another class, plus access to the ServiceMapper describing the service.
 */
package com.zenronix.uda.core;

import java.io.Serializable;
import java.util.List;

public interface DataOperate<T> {
	// 检索
	public T get(Serializable idKey);

	public String getString(Serializable idKey);

	public Serializable create(T entity);

	public Serializable create(Condition condition, T entity);

	// 修改
	public int update(T entity);

	public int update(Condition condition);

	// 删除
	public int remove(Serializable idKey);

	public int remove(Condition condition);

	// 批量
	public int batch(InvokeCondition condition);
	
	/**
	 * 批量操作
	 */
	public int pBatch(Condition condition, T... entities);

	public List<T> query(Condition condition);

	public List<T> page(Condition condition, int offset, int limit);

	public <F> List<F> queryFor(Condition condition, Class<F> clazz);
	
	
	public ServiceMapper getServiceMapper();

}
