/*
 * Supplies the XML-specific parts of the factory: definition streams from the configured Spring
 * resources, default and context-declared resolvers and id generators, and the parsing of each
 * resource. Each service element under the document root is written back out as a standalone UTF-8
 * XML fragment and parsed again. The result becomes a ServiceMapper whose data class, type and
 * name come from the element's attributes, and which keeps the raw fragment bytes as its service
 * resource. The application context must be set before afterPropertiesSet runs, because
 * scanResolvers reads beans from it.
 */
package com.zenronix.uda.service.factory;

import com.zenronix.uda.core.DataOperateResolver;
import com.zenronix.uda.core.IdGenerator;
import com.zenronix.uda.core.ServiceMapper;
import com.zenronix.uda.generator.OracleSequenceIdGenerator;
import com.zenronix.uda.resolver.jdbc.JdbcOperateResolver;
import com.zenronix.uda.utils.StringUtil;
import com.zenronix.uda.utils.XmlParseUtil;
import com.zenronix.uda.utils.XmlWriteUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;

public class XmlDataServiceFactory extends DefaultDataServiceFactory implements ApplicationContextAware {

	/**
	 * Optional. When unset, no definitions are read and no services are built.
	 */
	private Resource[] serviceLocations;
	private ApplicationContext applicationContext;

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	@Override
	protected List<InputStream> getServiceDefines() {
		List<InputStream> ins = new ArrayList<InputStream>();

		if (this.serviceLocations != null) {
			for (Resource serviceLocation : this.serviceLocations) {
				try {
					// Streams for all resources are opened up front. The base class closes them
					// after parsing.
					ins.add(serviceLocation.getInputStream());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			return ins;
		}

		return ins;
	}

	@Override
	protected void registerResolvers() {
		// Built-in defaults, registered before the context scan so that beans with the same
		// generator name or supported type replace them.
		addIdGenerator(new OracleSequenceIdGenerator());
		addResolver(new JdbcOperateResolver());
	}

	@Override
	protected void scanResolvers() {
		// Adds every bean of these types found in the context. This depends on
		// setApplicationContext having already run.
		Map<String, IdGenerator> idGenerators = applicationContext.getBeansOfType(IdGenerator.class);
		for (IdGenerator idGenerator : idGenerators.values()) {
			addIdGenerator(idGenerator);
		}

		Map<String, DataOperateResolver> resolvers = applicationContext.getBeansOfType(DataOperateResolver.class);
		for (DataOperateResolver resolver : resolvers.values()) {
			addResolver(resolver);
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public List<ServiceMapper> getServiceMapper(InputStream in) {
		List<ServiceMapper> serviceMappers = new ArrayList<ServiceMapper>();

		Document doc;
		try {
			// Any parse error is wrapped as a RuntimeException, which makes the base class close
			// all definition streams before rethrowing.
			doc = XmlParseUtil.get(in, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		Element servicesEl = doc.getRootElement();
		List<Element> serviceEls = XmlParseUtil.getChildElements(servicesEl, "service");
		for (Element serviceEl : serviceEls) {

			// Copies the element's attributes and child nodes into a new service element written
			// to a string, producing a self-contained document for each service.
			StringWriter xmlWriter = new StringWriter();
			XMLWriter writer = XmlWriteUtil.streamWriterBegin(xmlWriter, "UTF-8");
			Element service = XmlWriteUtil.createElement("service");
			service.setAttributes(serviceEl.attributes());
			XmlWriteUtil.streamWriteOpen(writer, service);
			XmlWriteUtil.streamWriteNodes(writer, XmlParseUtil.getChildNodes(serviceEl));
			XmlWriteUtil.streamWriteClose(writer, service);
			XmlWriteUtil.streamWriterEnd(writer);

			List<ServiceMapper> mappers = null;
			try {
				// The fragment is parsed again from its UTF-8 bytes, and the same bytes are stored
				// on the mapper as its service resource.
				mappers = forServiceMappers(xmlWriter.toString().getBytes("UTF-8"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			if (mappers != null) {
				serviceMappers.addAll(mappers);
			}
		}
		return serviceMappers;
	}

	/**
	 * Always returns exactly one mapper, built from the fragment's root element.
	 */
	private List<ServiceMapper> forServiceMappers(byte[] serviceResource) throws Exception {
		List<ServiceMapper> serviceMappers = new ArrayList<ServiceMapper>();
		Document doc = XmlParseUtil.get(new ByteArrayInputStream(serviceResource), "UTF-8");
		Element serviceEl = doc.getRootElement();
		serviceMappers.add(translateServiceMapper(serviceEl, serviceResource));
		return serviceMappers;
	}

	private ServiceMapper translateServiceMapper(Element serviceEl, byte[] serviceResource) throws Exception {
		ServiceMapper serviceMapper = new ServiceMapper();

		// All attributes are copied onto the mapper first. Then data and type are checked and
		// stored in typed fields.
		Map<String, String> attributes = XmlParseUtil.getAttributeValues(serviceEl);
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			String attrKey = entry.getKey();
			String attrVal = entry.getValue();
			serviceMapper.setAttribute(attrKey, attrVal);
		}

		String dataAttr = serviceEl.attributeValue("data");
		String typeAttr = serviceEl.attributeValue("type");
		// A value that is only whitespace counts as missing and fails with a RuntimeException.
		dataAttr = StringUtil.trimWhiteToNull(dataAttr);
		if (!StringUtil.hasText(dataAttr)) {
			throw new RuntimeException("the attribute data is empty.");
		}
		try {
			// The data class must be loadable through this factory's own class loader. Otherwise
			// the ClassNotFoundException is wrapped and startup fails.
			serviceMapper.setDataClazz(this.getClass().getClassLoader().loadClass(dataAttr));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}

		typeAttr = StringUtil.trimWhiteToNull(typeAttr);
		if (!StringUtil.hasText(typeAttr)) {
			throw new RuntimeException("the attribute type is empty.");
		}
		// The base class uses this type to pick the resolver, so it must match some registered
		// resolver's supportType.
		serviceMapper.setServiceType(typeAttr);

		// Example: data demo.User gives the service name demo.UserDataService.
		String serviceName = new StringBuilder(dataAttr).append("DataService").toString();
		serviceMapper.setServiceName(serviceName);
		serviceMapper.setServiceResource(serviceResource);

		return serviceMapper;
	}

	public void setServiceLocations(Resource[] serviceLocations) {
		this.serviceLocations = serviceLocations;
	}

}
