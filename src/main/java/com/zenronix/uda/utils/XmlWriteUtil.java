/*
 * Builds dom4j trees and turns them into XML text, either as one string or written piece by piece
 * to a Writer. Streaming needs a fixed order: streamWriterBegin opens the document, and
 * streamWriteOpen, streamWrite and streamWriteClose then emit content. streamWriterEnd finishes
 * the document and closes the writer. I/O failures in the streaming calls are rethrown unchecked.
 */
package com.zenronix.uda.utils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XmlWriteUtil {

	public static XMLWriter streamWriterBegin(Writer output, String encoding){
		return streamWriterBegin(output, encoding, null, null, null);
	}
	
	public static XMLWriter streamWriterBegin(Writer output, String encoding, String name, String publicId, String systemId){
		OutputFormat outputFormat = OutputFormat.createPrettyPrint();
		outputFormat.setEncoding(encoding);
		try{
			XMLWriter out = new XMLWriter(output, outputFormat);
			out.startDocument();
			// The DOCTYPE is written only when name, publicId and systemId all have text; the
			// short overload passes nulls, so it never writes one.
			if(StringUtil.hasText(name) && StringUtil.hasText(publicId) && StringUtil.hasText(systemId)){
				out.startDTD(name, publicId, systemId);
				out.endDTD();
			}

			return out;
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public static void streamWriteOpen(XMLWriter out, Element el){
		try{
			// Writes only the start tag with its attributes, not the children; each call needs a
			// matching streamWriteClose for the same element so the output stays well formed.
			out.writeOpen(el);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	public static void streamWriteClose(XMLWriter out, Element el){
		try{
			out.writeClose(el);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public static void streamWrite(XMLWriter out, Element el){
		try{
			out.write(el);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}	

	public static void streamWrite(XMLWriter out, List<Element> els){
		try{
			// A failure stops the loop, and elements already written stay in the output.
			for(Element el: els){
				out.write(el);
			}
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public static void streamWriteNodes(XMLWriter out, List<Node> nodes){
		try{
			for(Node node: nodes){
				out.write(node);
			}
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public static void streamWriterEnd(XMLWriter out){
		try{
			out.endDocument();
			out.close();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	
	public static Element createElement(String name){
		return DocumentHelper.createElement(name);
	}
	
	public static Attribute createAttribute(Element el, String name, String value){
		return DocumentHelper.createAttribute(el, name, value);
	}
	
	public static Document get(){
		return DocumentHelper.createDocument();
	}
	
	public static String create(Document document) throws Exception {
		// Defaults to pretty printing with UTF-8 as the declared encoding.
		return create(document, true, "UTF-8");
	}
	
	public static String create(Document document, String encoding) throws Exception {
		return create(document, true, encoding);
	}
	
	public static String create(Document document, boolean prettyFormat, String encoding) throws Exception {
		StringWriter strWriter = new StringWriter();
		OutputFormat format = (prettyFormat)? OutputFormat.createPrettyPrint():OutputFormat.createCompactFormat();
		// The output is collected as characters in a StringWriter, so the encoding only shows up
		// in the XML declaration.
		format.setEncoding(encoding);
		if(prettyFormat){
			// Suppresses the line break that pretty printing otherwise adds after the XML
			// declaration.
			format.setNewLineAfterDeclaration(false);
		}
		XMLWriter writer = new XMLWriter(strWriter, format);
		String xmlStr = null;
		try{
			writer.write(document);
			xmlStr = strWriter.toString();
		}catch(IOException e){
			throw e;
		}finally{
		    if(writer != null){
		        writer.close();
		    }
		    if (strWriter != null){
		        strWriter.close();
		    }
		}
		return xmlStr;
	}
	
	public static Element addElement(Element root, String name, String value) {
		Element element = null;
		// A null value creates an empty child; either way the new child is returned, not root.
		if(value == null){
			element = root.addElement(name);
		}else{
			element = root.addElement(name).addText(value);
		}
		return element;
	}
	
	public static Element addElement(Element root, String name) {
		return addElement(root, name, null);
	}	
}
