/*
 * Holds one service's configuration: its name, data class, type, action names, string properties,
 * raw resource bytes and per-action SQL. The ACTION_ constants are the lower-case action keys.
 * Adders and attribute setters skip null or blank keys instead of failing, and the action name
 * set, property map and SQL map start empty.
 */
package com.zenronix.uda.core;

import com.zenronix.uda.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ServiceMapper {

	public static final String ACTION_GET = "get";
	public static final String ACTION_CREATE = "create";
	public static final String ACTION_UPDATE = "update";
	public static final String ACTION_DELETE = "delete";
	public static final String ACTION_QUERY = "query";
	public static final String ACTION_BATCH = "batch";
	public static final String ACTION_QUERYFOR = "queryfor";
	public static final String ACTION_PBATCH = "pbatch";

	/**
	 * Returns the live map, so a caller's changes affect this mapper.
	 */
	public Map<String, String> getActionSqlMap() {
		return actionSqlMap;
	}

	public void setActionSqlMap(Map<String, String> actionSqlMap) {
		this.actionSqlMap = actionSqlMap;
	}

	private String serviceName;
	private Class<?> dataClazz;
	private String serviceType;
	private Set<String> actionNames = new HashSet<String>();
	private Map<String, String> serviceProperties = new HashMap<String, String>();
	private byte[] serviceResource;
	private Map<String, String> actionSqlMap = new HashMap<String, String>();

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public Class<?> getDataClazz() {
		return dataClazz;
	}

	public void setDataClazz(Class<?> dataClazz) {
		this.dataClazz = dataClazz;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	/**
	 * Wraps the stored bytes in a new stream on each call, so every caller reads from the start;
	 * returns null when no resource was set.
	 */
	public InputStream getServiceResource() {
		if (serviceResource == null) {
			return null;
		}
		return new ByteArrayInputStream(serviceResource);
	}

	public void setServiceResource(byte[] serviceResource) {
		this.serviceResource = serviceResource;
	}

	public Set<String> getActionNames() {
		return actionNames;
	}

	/**
	 * A null set is ignored; duplicates collapse because actionNames is a HashSet.
	 */
	public void addActionNames(Set<String> actionNames) {
		if (actionNames == null) {
			return;
		}
		this.actionNames.addAll(actionNames);
	}

	public void addActionName(String actionName) {
		if (actionName == null) {
			return;
		}
		this.actionNames.add(actionName);
	}

	/**
	 * Keys without text read as null and are never stored by setAttribute, so both methods treat
	 * them as absent.
	 */
	public String getAttribute(String propKey) {
		if (!StringUtil.hasText(propKey)) {
			return null;
		}
		return this.serviceProperties.get(propKey);
	}

	public void setAttribute(String propKey, String propVal) {
		if (!StringUtil.hasText(propKey)) {
			return;
		}
		this.serviceProperties.put(propKey, propVal);
	}

	public String toString() {
		return new ToStringBuilder(this).append("serviceName",
				this.serviceName).append("dataClazz", this.dataClazz).append(
				"serviceType", this.serviceType).append("serviceResource",
				this.serviceResource).toString();
	}

	/**
	 * A null action is ignored; a second SQL for the same action replaces the first.
	 */
	public void addActionSql(String actionName, String SQL) {
		if (actionName == null) {
			return;
		}
		this.actionSqlMap.put(actionName, SQL);
	}

}
