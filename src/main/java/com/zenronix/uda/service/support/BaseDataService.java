/*
 * Provides typed query helpers shared by data services. Every scalar query goes through
 * queryForList, which runs the subclass's queryFor and converts each raw row value to the
 * requested type by parsing its string form. The single-value variants return the first element,
 * or null when there is none. A null condition is replaced by Condition.empty() before querying.
 */
package com.zenronix.uda.service.support;

import com.zenronix.uda.core.Condition;
import com.zenronix.uda.service.DataService;
import com.zenronix.uda.service.QueryForService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseDataService<T> implements DataService<T>, QueryForService {

	@Override
	public T queryFirst(Condition condition) {
		// Runs the full query and keeps only the first row. An empty or null result gives null.
		List<T> results = query(buildCondition(condition));
		return results != null && results.size() > 0 ? results.get(0) : null;
	}

	@Override
	public QueryForService queryFor() {
		return this;
	}

	@Override
	public Date queryForDate(Condition condition) {
		return queryForObject(condition, Date.class);
	}

	@Override
	public Double queryForDouble(Condition condition) {
		return queryForObject(condition, Double.class);
	}

	@Override
	public Float queryForFloat(Condition condition) {
		return queryForObject(condition, Float.class);
	}

	@Override
	public Integer queryForInt(Condition condition) {
		return queryForObject(condition, Integer.class);
	}

	@Override
	public Long queryForLong(Condition condition) {
		return queryForObject(condition, Long.class);
	}

	@Override
	public <F> F queryForObject(Condition condition, Class<F> clazz) {
		List<F> results = queryForList(buildCondition(condition), clazz);
		return results != null && results.size() > 0 ? results.get(0) : null;
	}

	@Override
	public String queryForString(Condition condition) {
		return queryForObject(condition, String.class);
	}

	@Override
	public <F> List<F> queryForList(Condition condition, Class<F> clazz) {
		// A null list from queryFor becomes an empty list, and the single-value helpers then
		// return null.
		List<F> results = queryFor(buildCondition(condition), clazz);
		if (results == null) {
			return new ArrayList<F>();
		}

		{
			// Converts each element in place through toString. For example, a row value 42 stored
			// as Integer, Long or String becomes Long 42 when Long is requested. A non-numeric
			// string throws NumberFormatException, and a null element throws NullPointerException.
			for (int i = 0; i < results.size(); i++) {
				F result = results.get(i);
				if (clazz.equals(String.class)) {
					result = (F) result.toString();
				} else if (clazz.equals(Integer.class)) {
					result = (F) Integer.valueOf(result.toString());
				} else if (clazz.equals(Long.class)) {
					result = (F) Long.valueOf(result.toString());
				} else if (clazz.equals(Float.class)) {
					result = (F) Float.valueOf(result.toString());
				} else if (clazz.equals(Double.class)) {
					result = (F) Double.valueOf(result.toString());
				} else if (clazz.equals(Date.class)) {
					try {
						// Date values must be text in the yyyy-MM-dd HH:mm:ss pattern. A parse
						// failure is wrapped in a RuntimeException.
						result = (F) new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(result.toString());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				} else {
					// Any other requested type is rejected here. An empty result returns before
					// this check is ever reached.
					throw new RuntimeException(new StringBuilder("Can't support Type: ").append(clazz).toString());
				}

				results.set(i, result);
			}
		}
		return results;
	}

	/**
	 * 执行SQL，并返回F的List。
	 * 
	 * @param condition
	 * @param clazz
	 * @return
	 */
	protected abstract <F> List<F> queryFor(Condition condition, Class<F> clazz);

	/**
	 * Lets callers pass null to mean no condition.
	 */
	protected Condition buildCondition(Condition condition) {
		if (condition != null) {
			return condition;
		}

		return Condition.empty();
	}

}
