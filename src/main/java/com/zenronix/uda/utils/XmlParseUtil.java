/*
 * Parses XML into dom4j documents, either whole from a string or stream, or streamed through
 * per-path callbacks. It also offers null-tolerant getters and child-list helpers over the parsed
 * tree. Every parse entry point builds its reader through createReader, so the same entity and DTD
 * settings apply to each. Parse failures surface as exceptions: the string parsers log the input
 * first, and saxRead wraps them unchecked.
 */
package com.zenronix.uda.utils;

import com.zenronix.uda.core.PathHandler;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmlParseUtil {

	private static Log log = LogFactory.getLog(XmlParseUtil.class);
	
	// reader that does not resolve external entities or load external DTDs
	private static SAXReader createReader(){
		// setFeature throws if the underlying SAX parser does not recognise a feature; that is
		// rethrown unchecked, so no reader is returned without all three settings applied.
		SAXReader reader = new SAXReader();
		try{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}catch(SAXException e){
			throw new RuntimeException(e);
		}
		return reader;
	}
	
	public static void saxRead(InputStream in, String encoding, PathHandler ... handlers){
		SAXReader reader = createReader();
		reader.setEncoding(encoding);
		// Each PathHandler is wrapped so that its ElementHandler is fetched from getHandler at
		// every start and end event rather than once here. Any exception that handler throws is
		// logged and rethrown unchecked, which stops the read.
		for(final PathHandler handler : handlers){
			reader.addHandler(handler.getPath(), new ElementHandler(){

				@Override
				public void onEnd(ElementPath elementPath) {
					ElementHandler h = handler.getHandler();
					try{
						h.onEnd(elementPath);
					}catch(Exception e){
						log.error("Catch Exception in Xml OnEnd: ",e);
						throw new RuntimeException(e);
					}
				}

				@Override
				public void onStart(ElementPath elementPath) {
					ElementHandler h = handler.getHandler();
					try{
						h.onStart(elementPath);
					}catch(Exception e){
						log.error("Catch Exception in Xml OnEnd: ",e);
						throw new RuntimeException(e);
					}
				}
			});
		}
		
		try {
			// The stream is not closed here, so the caller keeps ownership of it.
			reader.read(in);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Document get(String xml) throws Exception {
		Reader in = new StringReader(xml);
		SAXReader reader = createReader();
		try{
			return reader.read(in);
		}catch(Exception e){
			// The whole input text goes into the log, then the original exception is rethrown
			// unchanged.
			log.error("Catch Exception in parse xml: "+xml, e);
			throw e;
		}finally{
			if (in != null){
				try{
					in.close();
				}catch(Exception e){}
			}
		}
	}
	
	public static Document get(String xml, String encoding) throws Exception {
		Reader in = new StringReader(xml);
		SAXReader reader = createReader();
		reader.setEncoding(encoding);
		try{
			return reader.read(in);
		}catch(Exception e){
			log.error("Catch Exception in parse xml: "+xml, e);
			throw e;
		}finally{
			if (in != null){
				try{
					in.close();
				}catch(Exception e){}
			}
		}
	}
	
	public static Document parse(InputStream in) throws Exception{
		SAXReader reader = createReader();
		try{
			return reader.read(in);
		}finally{
			// Unlike saxRead, this closes the stream whether the parse succeeds or fails; errors
			// from close are ignored.
			if (in != null){
				try{
					in.close();
				}catch(Exception e){}
			}
		}
	}	
	
	public static Document get(InputStream in) throws Exception {
		return parse(in);
	}

	public static Document get(InputStream in, String encoding) throws Exception {
		SAXReader reader = createReader();
		reader.setEncoding(encoding);
		try{
			return reader.read(in);
		}finally{
			if (in != null){
				try{
					in.close();
				}catch(Exception e){}
			}
		}
	}
	
	public static Element getRootElement(Document document) {
		return document == null ? null : document.getRootElement();
	}
	
	public static String getAttributeValue(Element element, String attributeName){
		return element == null ? null : element.attributeValue(attributeName);
	}
	
	public static List<String> getAttributeNames(Element element){
		// Names come back in document order because getAttributeValues fills a LinkedHashMap.
		return new ArrayList<String>(getAttributeValues(element).keySet());
	}
	
	public static Map<String, String> getAttributeValues(Element element){
		Map<String, String> attrs = new LinkedHashMap<String, String>();
		// A null element fails here with a NullPointerException, unlike the getters above that
		// return null. Keys are local names, so two attributes sharing a local name in different
		// namespaces leave only the last value.
		List<Attribute> attributes = element.attributes();
		for(Attribute attribute: attributes){
			attrs.put(attribute.getName(), attribute.getValue());
		}
		return attrs;
	}	
	
	public static String getElementName(Element element){
		return element == null ? null : element.getName();
	}	
	

	public static String getElementQualifiedName(Element element){
		return element == null ? null : element.getQualifiedName();
	}	

	public static String getElementTextTrim(Element element){
		return element == null ? null : element.getTextTrim();
	}
	
	public static List<Element> getChildElements(Element element, String childName){
		// A null element, or a childName failing StringUtil.hasText, raises NullPointerException
		// instead of returning an empty list. Only direct children with that name are copied, in
		// document order.
		if(element == null || !StringUtil.hasText(childName)){
			throw new NullPointerException("the element or childName can't be null.");
		}

		List<Element> list = new ArrayList<Element>();
		Iterator<Element> it = element.elementIterator(childName);
		while (it.hasNext()){
			Element ce = it.next();
			list.add(ce);
		}
		return list;
	}	

	public static List<Element> getChildElements(Element element){
		if(element == null){
			throw new NullPointerException("the element can't be null.");
		}
	
		List<Element> list = new ArrayList<Element>();
		Iterator<Element> it = element.elementIterator();
		while (it.hasNext()){
			Element ce = it.next();
			list.add(ce);
		}
		return list;
	}		
	
	/**
	 * Unlike getChildElements, the list holds every child node, including text and comments, not
	 * just elements.
	 */
	public static List<Node> getChildNodes(Element element){
		if(element == null){
			throw new NullPointerException("the element can't be null.");
		}
		
		List<Node> list = new ArrayList<Node>();
		Iterator<Node> it = element.nodeIterator();
		while (it.hasNext()){
			Node ce = it.next();
			list.add(ce);
		}
		return list;
	}

	public static Element getChildElement(Element element, String childName){
		if(element == null || !StringUtil.hasText(childName)){
			throw new NullPointerException("the element or childName can't be null.");
		}

		Iterator<Element> it = element.elementIterator(childName);
		// The loop body returns on its first pass, so this yields the first matching child, or
		// null when there is none.
		while (it.hasNext()){
			return it.next();
		}
		return null;
	}		

	public static Map<String, Element> getChildElementMap(Element element){
		if(element == null){
			throw new NullPointerException("the element can't be null.");
		}
	
		// Keyed by local name in a HashMap, so repeated child names keep only the last element and
		// document order is lost.
		Map<String, Element> elements = new HashMap<String, Element>();
		Iterator<Element> it = element.elementIterator();
		while (it.hasNext()){
			Element ce = it.next();
			elements.put(getElementName(ce), ce);
		}
		return elements;
	}	
	
}
