/*
 * Forwards get, create, update, remove, batch, query, page, queryFor and getServiceMapper to a
 * target DataOperate, leaving getString, the Condition-based create, update and remove, and pBatch
 * to subclasses. The target has no default, so setTarget must be called before any forwarding
 * method, or the call fails with a NullPointerException.
 */
package com.zenronix.uda.consistency;

import com.zenronix.uda.core.Condition;
import com.zenronix.uda.core.DataOperate;
import com.zenronix.uda.core.InvokeCondition;
import com.zenronix.uda.core.ServiceMapper;

import java.io.Serializable;
import java.util.List;

public abstract class ConsistencyDataOperateBase<T> implements DataOperate<T> {
	private DataOperate<T> target;

	public T get(Serializable idKey) {
		return target.get(idKey);
	}

	public Serializable create(T entity) {
		return target.create(entity);
	}

	public int update(T entity) {
		return target.update(entity);
	}

	public int remove(Serializable idKey) {
		return target.remove(idKey);
	}

	public int batch(InvokeCondition condition) {
		return target.batch(condition);
	}

	public List<T> query(Condition condition) {
		return target.query(condition);
	}

	/**
	 * pageNo and pageSize are passed unchanged as the interface's offset and limit arguments.
	 */
	public List<T> page(Condition condition, int pageNo, int pageSize) {
		return target.page(condition, pageNo, pageSize);
	}

	public <F> List<F> queryFor(Condition condition, Class<F> clazz) {
		return target.queryFor(condition, clazz);
	}

	public ServiceMapper getServiceMapper() {
		return target.getServiceMapper();
	}

	public DataOperate<T> getTarget() {
		return target;
	}

	public void setTarget(DataOperate<T> target) {
		this.target = target;
	}
}
