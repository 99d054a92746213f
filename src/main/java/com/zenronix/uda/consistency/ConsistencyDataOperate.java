/*
 * Wraps another DataOperate for entity classes that have a field annotated with Consistency.
 * checkAndReplace builds the wrapper only for such classes, giving it the operation to delegate to
 * and a provider, and otherwise returns the operation unchanged. The constructor locates the
 * annotated field once; create stores a random UUID string in it before delegating, while get and
 * update go through the provider, so the provider must be set before those calls.
 */
package com.zenronix.uda.consistency;

import com.zenronix.uda.core.Condition;
import com.zenronix.uda.core.DataOperate;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.UUID;

public class ConsistencyDataOperate<T> extends ConsistencyDataOperateBase<T> {

	private final Class<T>				persistentClass;
	private Consistency					consistency	= null;

	private Field						reserve;
	private ConsistencyProvider<T>		consistencyProvider;

	/**
	 * Only fields declared on the class itself count, since getDeclaredFields skips inherited
	 * ones.
	 */
	public static boolean support(Class<?> clazz) {
		Consistency consistency = null;
		for (Field f : clazz.getDeclaredFields()) {
			consistency = f.getAnnotation(Consistency.class);
			if (consistency != null) {
				return true;
			}
		}
		return false;
	}

	public static DataOperate<?> checkAndReplace(Class<?> clazz, DataOperate<?> dataOperate, ConsistencyProvider<?> consistencyProvider) {
		if (support(clazz)) {
			// Raw types are used because the class is only known at runtime; nothing checks that
			// target and provider match it.
			ConsistencyDataOperate cdo = new ConsistencyDataOperate(clazz);
			cdo.setTarget(dataOperate);
			cdo.setConsistencyProvider(consistencyProvider);
			return cdo;
		}
		return dataOperate;
	}

	public ConsistencyDataOperate(Class<T> clazz) {
		this.persistentClass = clazz;
		// getReserveField also sets consistency, which ends up non-null exactly when a reserve
		// field was found, so update on such classes always uses the provider.
		this.reserve = getReserveField();
	}

	@Override
	public Serializable create(T entity) {
		if (reserve != null) {
			try {
				setReserveValue(entity, UUID.randomUUID().toString()); // 使用唯一ID
																		// 标记序列号
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return super.create(entity);
	}

	@Override
	public int update(T entity) {
		if (consistency != null) {
			return consistencyProvider.checkAndUpdate(entity);
		} else {
			return super.update(entity);
		}
	}

	public void setReserveValue(T entity, Object key) throws Exception {
		// The field was made accessible in getReserveField, so private fields work; with no
		// reserve field this throws a NullPointerException.
		reserve.set(entity, key);
	}

	public Object getReserveValue(T entity) throws Exception {
		return reserve.get(entity);
	}

	public Field getReserveField() {
		if (reserve != null) {
			return reserve;
		}
		for (Field f : persistentClass.getDeclaredFields()) {
			consistency = f.getAnnotation(Consistency.class);
			if (consistency != null) {
				f.setAccessible(true);
				return f;
			}
		}
		return null;
	}

	@Override
	public T get(Serializable idKey) {
		return consistencyProvider.getAndCheck(idKey);
	}

	public static void main(String[] args) {
		ConsistencyDataOperate<?> cdo = new ConsistencyDataOperate<ConsistencyDataOperate>(ConsistencyDataOperate.class);
		System.out.println(cdo.persistentClass);

	}

	public ConsistencyProvider<T> getConsistencyProvider() {
		return consistencyProvider;
	}

	public void setConsistencyProvider(ConsistencyProvider<T> consistencyProvider) {
		this.consistencyProvider = consistencyProvider;
	}

	@Override
	public Serializable create(Condition condition, T entity) {
		return null;
	}

	@Override
	public String getString(Serializable idKey) {
		return null;
	}

	@Override
	public int update(Condition condition) {
		return 0;
	}

	@Override
	public int remove(Condition condition) {
		return 0;
	}

	@Override
	public int pBatch(Condition condition, T... entities) {
		return 0;
	}

}
