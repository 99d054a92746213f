/*
 * Describes a query as a name plus optional filter, like and sort maps, and inherits MyBatis
 * RowBounds paging. Instances come from build or empty; a name that StringUtil.hasText rejects is
 * replaced by a fixed sentinel that isEmpty recognises. The chained filter, like and sort methods
 * create each map lazily as a LinkedHashMap, so entries keep the order they were added in.
 */
package com.zenronix.uda.core;

import com.zenronix.uda.utils.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;

public class Condition extends RowBounds{
	
	private static final String EMPTY_NAME = new StringBuilder().append(
			Condition.class.getName()).append(".EMPTY").toString();

	private String name;

	private Map<String, Object> filter;

	private Map<String, String> like;

	private Map<String, Sort> sort;

	Condition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Map<String, Object> getFilter() {
		// If nothing was added yet, this returns a new empty map that the condition does not keep,
		// so entries must be added through filter(...).
		return tryInitMap(filter);
	}

	public Map<String, String> getLike() {
		return tryInitMap(like);
	}

	public Map<String, Sort> getSort() {
		return tryInitMap(sort);
	}

	public static Condition build(String name) {
		if (!StringUtil.hasText(name)) {
			name = EMPTY_NAME;
		}
		return new Condition(name);
	}

	public static Condition empty() {
		return build(null);
	}
	
	/**
	 * A null condition counts as empty too, and the sentinel name is compared ignoring case.
	 */
	public static boolean isEmpty(Condition condition){
		if(condition==null || EMPTY_NAME.equalsIgnoreCase(condition.getName())){
			return true;
		}else{
			return false;
		}
	}


	public Condition filter(Map<String, Object> filter) {
		this.filter = tryInitMap(this.filter);
		this.filter.putAll(filter);
		return this;
	}

	public Condition filter(String fieldName, Object fieldValue) {
		filter = tryInitMap(filter);
		filter.put(fieldName, fieldValue);
		return this;
	}

	public Condition like(Map<String, String> like) {
		this.like = tryInitMap(this.like);
		this.like.putAll(like);
		return this;
	}

	public Condition like(String fieldName, String fieldValue) {
		like = tryInitMap(like);
		like.put(fieldName, fieldValue);
		return this;
	}

	public Condition sort(Map<String, Sort> sort) {
		this.sort = tryInitMap(this.sort);
		this.sort.putAll(sort);
		return this;
	}

	public Condition sort(String fieldName, Sort sort) {
		this.sort = tryInitMap(this.sort);
		this.sort.put(fieldName, sort);
		return this;
	}

	private static <T> Map<String, T> tryInitMap(Map<String, T> map) {
		if (map == null) {
			map = new LinkedHashMap<String, T>();
		}
		return map;
	}

}
