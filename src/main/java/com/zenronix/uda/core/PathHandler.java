/*
 * Pairs a path string with the dom4j ElementHandler meant for it; both are set in the constructor
 * and have no setters.
 */
package com.zenronix.uda.core;

import org.dom4j.ElementHandler;

/**
 * <p>Title: PathHandler</p>
 * <p>Description: UDA工具类，主要是在parse的时候，将handler和其对应的标签存储在此类中</p>
 * 
 */
public class PathHandler {
	/* 真正的标签 */
	private String path;
	/* 相应的handler */
	private ElementHandler handler;
	
	public PathHandler(final String path, final ElementHandler handler){
		this.path = path;
		this.handler = handler;
	}
	
	public String getPath() {
		return path;
	}
	
	public ElementHandler getHandler() {
		return handler;
	}

}
