/*
 * Builds the JDBC data operations by rewriting each service mapper's XML into a MyBatis mapper
 * document, then building one SqlSessionFactory over all the rewritten documents. getDataOperate
 * parses each mapper's resource and passes its root to translateServiceElement. That method
 * streams a new <mapper> whose namespace is the service name, and translateElements turns each
 * known child tag into a select, insert, update or delete statement while recording action names
 * on the mapper. The rewritten bytes replace the mapper's service resource before that resource is
 * wrapped for MyBatis, so the factory sees only translated XML. Every JdbcDataOperate returned
 * shares the single session factory.
 */
package com.zenronix.uda.resolver.jdbc;

import com.zenronix.uda.core.DataOperate;
import com.zenronix.uda.core.DataOperateResolver;
import com.zenronix.uda.core.ServiceMapper;
import com.zenronix.uda.core.ServiceResolverContext;
import com.zenronix.uda.utils.ReflectUtil;
import com.zenronix.uda.utils.StringUtil;
import com.zenronix.uda.utils.XmlParseUtil;
import com.zenronix.uda.utils.XmlWriteUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSessionFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;

public class JdbcOperateResolver implements DataOperateResolver {

	static final Log log = LogFactory.getLog(JdbcOperateResolver.class);

	/**
	 * Used both for the XML declaration written by XmlWriteUtil and for turning the written string
	 * into bytes, so the two always agree.
	 */
	private static String FILE_ENCODING = "UTF-8";

	/**
	 * Registered as MyBatis plugins on the session factory built in getDataOperate, so they apply
	 * to every statement of every mapper.
	 */
	private Interceptor[] interceptors = new Interceptor[] { new ConsistencyInterceptor() };

	@Override
	public String supportType() {
		// Key under which this resolver handles services of type jdbc.
		return "jdbc";
	}

	@Override
	public List<DataOperate<?>> getDataOperate(ServiceResolverContext resolverContext) throws Exception {
		List<DataOperate<?>> dataOperates = new ArrayList<DataOperate<?>>();

		List<ServiceMapper> mappers = resolverContext.getServiceMappers();
		// One resource slot per mapper, filled in the same index order as the mapper list.
		Resource[] mapperLocations = new Resource[mappers.size()];

		for (int i = 0; i < mappers.size(); i++) {
			ServiceMapper mapper = mappers.get(i);

			Document doc = XmlParseUtil.get(mapper.getServiceResource(), "UTF-8");
			Element serviceEl = doc.getRootElement();

			// Translation runs before the resource is wrapped below, so the InputStreamResource
			// reads the rewritten MyBatis XML, not the source document.
			translateServiceElement(mapper, resolverContext, serviceEl);

			// For i = 0 this gives "resource-index-0-inputstream". MyBatis uses a mapper
			// location's toString as its resource name and skips names it has already loaded. A
			// distinct label per index keeps the later mappers from being dropped as duplicates of
			// the first.
			final String resourceDesc = new StringBuilder("resource-index-").append(String.valueOf(i))
					.append("-inputstream").toString();

			mapperLocations[i] = new InputStreamResource(mapper.getServiceResource()) {
				@Override
				public String toString() {
					return resourceDesc;
				}
			};

		}

		// The bean is created by hand rather than by a Spring container, so afterPropertiesSet
		// must be called explicitly before getObject returns a built factory.
		SqlSessionFactoryBean sf = new SqlSessionFactoryBean();
		sf.setDataSource(resolverContext.getDataSource());
		sf.setMapperLocations(mapperLocations);
		if (interceptors != null) {
			sf.setPlugins(interceptors);
		}

		sf.afterPropertiesSet();
		SqlSessionFactory sessionFactory = sf.getObject();

		// Runs only after the factory exists; every operation receives the same factory, and the
		// namespaces set during translation keep their statements apart.
		for (ServiceMapper mapper : resolverContext.getServiceMappers()) {

			dataOperates.add(new JdbcDataOperate<Object>(mapper, sessionFactory));
		}
		return dataOperates;
	}

	/**
	 * Wraps the translated children in a <mapper> element with the MyBatis 3 mapper DOCTYPE,
	 * writes everything into a string, and stores the bytes back on the service mapper. The
	 * namespace is the service name, which is also the prefix of the keys that translateElements
	 * passes to addActionSql.
	 */
	private void translateServiceElement(ServiceMapper serviceMapper, ServiceResolverContext resolverContext,
			Element serviceEl) throws Exception {
		StringWriter xmlWriter = new StringWriter();
		XMLWriter writer = XmlWriteUtil.streamWriterBegin(xmlWriter, FILE_ENCODING, "mapper",
				"-//mybatis.org//DTD Mapper 3.0//EN", "http://mybatis.org/dtd/mybatis-3-mapper.dtd");

		Element mapper = XmlWriteUtil.createElement("mapper");
		mapper.addAttribute("namespace", serviceMapper.getServiceName());

		XmlWriteUtil.streamWriteOpen(writer, mapper);

		List<Element> childEls = XmlParseUtil.getChildElements(serviceEl);
		translateElements(serviceMapper, resolverContext, writer, childEls, serviceMapper.getDataClazz());

		XmlWriteUtil.streamWriteClose(writer, mapper);
		XmlWriteUtil.streamWriterEnd(writer);
		// From here on, getServiceResource on this mapper yields the MyBatis document rather than
		// the source XML.
		serviceMapper.setServiceResource(xmlWriter.toString().getBytes(FILE_ENCODING));

	}

	/**
	 * Writes the start tag of el, copies every child node of childEl unchanged (SQL text and any
	 * nested dynamic tags), then closes el.
	 */
	private void writeElementIncludeNodes(XMLWriter writer, Element el, Element childEl) {

		XmlWriteUtil.streamWriteOpen(writer, el);
		XmlWriteUtil.streamWriteNodes(writer, XmlParseUtil.getChildNodes(childEl));
		XmlWriteUtil.streamWriteClose(writer, el);
	}

	/**
	 * Dispatches on the tag name without regard to case. For UPDATE, DELETE, QUERY, BATCH and
	 * queryfor, the optional name attribute is appended to the statement id; GET, CREATE and
	 * PBATCH always use fixed ids. Each id produced is recorded with addActionName. Tags that
	 * match no branch are copied through verbatim at the end of the loop.
	 */
	private void translateElements(ServiceMapper mapper, ServiceResolverContext resolverContext, XMLWriter writer,
			List<Element> childEls, Class<?> dataClazz) {
		String dataAttr = dataClazz.getName();

		for (Element childEl : childEls) {

			String elName = childEl.getName();

			String actionName = childEl.attributeValue("name");
			String flushCache = childEl.attributeValue("flushCache");
			String timeout = childEl.attributeValue("timeout");
			String fetchSize = childEl.attributeValue("fetchSize");
			String resultMap = childEl.attributeValue("resultMap");

			// GET becomes a select with id "get" that maps rows to the data class. fetchSize,
			// flushCache and resultMap are ignored here.
			if (elName.equalsIgnoreCase("GET")) {
				Element el = XmlWriteUtil.createElement("select");
				el.addAttribute("id", "get");
				el.addAttribute("resultType", dataAttr);
				if (timeout != null && !timeout.equals("")) {
					el.addAttribute("timeout", timeout);
				}
				mapper.addActionName("get");
				writeElementIncludeNodes(writer, el, childEl);
				continue;
			}

			if (elName.equalsIgnoreCase("CREATE")) {
				Element el = XmlWriteUtil.createElement("insert");
				el.addAttribute("id", "create");
				if (timeout != null && !timeout.equals("")) {
					el.addAttribute("timeout", timeout);
				}
				mapper.addActionName("create");

				XmlWriteUtil.streamWriteOpen(writer, el);

				// When the mapper has an idGenerator attribute, a selectKey is placed inside the
				// insert with order BEFORE. Its script runs first and its result is written into
				// the bean's id property before the insert executes.
				String idGenerator = mapper.getAttribute("idGenerator");
				if (StringUtil.hasText(idGenerator)) {
					String idStrategy = mapper.getAttribute("idStrategy");
					Element idGenEl = XmlWriteUtil.createElement("selectKey");
					idGenEl.addAttribute("keyProperty", ReflectUtil.getBeanIdFieldName(dataClazz));
					// The key's result type is derived from the Java type of the bean's id field;
					// see getResultTypeFromType for the supported types.
					idGenEl.addAttribute("resultType", getResultTypeFromType(ReflectUtil.getBeanIdFieldType(dataClazz)));
					idGenEl.addAttribute("order", "BEFORE");

					// The script text comes from the named generator in the resolver context,
					// chosen by the mapper's idStrategy attribute.
					String strategyScript = resolverContext.getIdGenerator(idGenerator).getIdStrategy(idStrategy);
					idGenEl.setText(strategyScript);

					XmlWriteUtil.streamWrite(writer, idGenEl);
				}

				XmlWriteUtil.streamWriteNodes(writer, XmlParseUtil.getChildNodes(childEl));
				XmlWriteUtil.streamWriteClose(writer, el);

				continue;
			}

			if (elName.equalsIgnoreCase("UPDATE")) {
				Element el = XmlWriteUtil.createElement("update");
				String idName = getActionName("update", actionName);
				el.addAttribute("id", idName);
				if (timeout != null && !timeout.equals("")) {
					el.addAttribute("timeout", timeout);
				}
				mapper.addActionName(idName);
				writeElementIncludeNodes(writer, el, childEl);
				continue;
			}

			if (elName.equalsIgnoreCase("DELETE")) {
				Element el = XmlWriteUtil.createElement("delete");
				String idName = getActionName("delete", actionName);
				el.addAttribute("id", idName);
				if (timeout != null && !timeout.equals("")) {
					el.addAttribute("timeout", timeout);
				}
				mapper.addActionName(idName);
				writeElementIncludeNodes(writer, el, childEl);
				continue;
			}

			// QUERY becomes a select where a given resultMap replaces the default resultType of
			// the data class. Its raw text is also recorded under "service.id"; for service "user"
			// with name="byAge" the key is "user.query_byAge". dom4j getText returns only the
			// element's own text, not the text inside nested tags.
			if (elName.equalsIgnoreCase("QUERY")) {
				Element el = XmlWriteUtil.createElement("select");
				String idName = getActionName("query", actionName);
				if (timeout != null && !timeout.equals("")) {
					el.addAttribute("timeout", timeout);
				}
				if (fetchSize != null && !fetchSize.equals("")) {
					el.addAttribute("fetchSize", fetchSize);
				}
				el.addAttribute("id", idName);
				if (resultMap != null && !resultMap.equals("")) {
					el.addAttribute("resultMap", resultMap);
				} else {
					el.addAttribute("resultType", dataAttr);
				}
				if (flushCache != null && !flushCache.equals("")) {
					el.addAttribute("flushCache", flushCache);
				}
				String sqlString = childEl.getText();
				mapper.addActionName(idName);
				String serviceString = mapper.getServiceName();
				mapper.addActionSql(new StringBuilder(String.valueOf(serviceString)).append(".").append(idName).toString(), sqlString);
				writeElementIncludeNodes(writer, el, childEl);
				continue;
			}

			// BATCH is emitted as an update statement.
			if (elName.equalsIgnoreCase("BATCH")) {
				Element el = XmlWriteUtil.createElement("update");
				String idName = getActionName("batch", actionName);
				el.addAttribute("id", idName);
				if (timeout != null && !timeout.equals("")) {
					el.addAttribute("timeout", timeout);
				}
				mapper.addActionName(idName);
				writeElementIncludeNodes(writer, el, childEl);
				continue;
			}

			// queryfor maps each row to the MyBatis alias "string", that is, to a String value.
			if (elName.equalsIgnoreCase("queryfor")) {
				Element el = XmlWriteUtil.createElement("select");
				String idName = getActionName("queryfor", actionName);
				el.addAttribute("id", idName);
				el.addAttribute("resultType", "string");
				if (timeout != null && !timeout.equals("")) {
					el.addAttribute("timeout", timeout);
				}
				mapper.addActionName(idName);
				writeElementIncludeNodes(writer, el, childEl);
				continue;
			}

			// PBATCH is an insert with the fixed id "pbatch" whose parameter is a java.util.List.
			if (elName.equalsIgnoreCase("PBATCH")) {
				Element el = XmlWriteUtil.createElement("insert");
				el.addAttribute("id", "pbatch");
				if (timeout != null && !timeout.equals("")) {
					el.addAttribute("timeout", timeout);
				}
				mapper.addActionName("pbatch");
				el.addAttribute("parameterType", "java.util.List");

				XmlWriteUtil.streamWriteOpen(writer, el);
				XmlWriteUtil.streamWriteNodes(writer, XmlParseUtil.getChildNodes(childEl));
				XmlWriteUtil.streamWriteClose(writer, el);
				continue;
			}

			// Anything else, such as resultMap or sql definitions, is written unchanged into the
			// MyBatis mapper.
			XmlWriteUtil.streamWrite(writer, childEl);
		}
	}

	/**
	 * Maps the id field type to a MyBatis type alias: Integer or int gives "int", Long or long
	 * gives "long", String gives "string". Any other type throws a RuntimeException with an empty
	 * message.
	 */
	private String getResultTypeFromType(Class<?> typeClazz) {
		if (typeClazz.equals(Integer.class) || typeClazz == int.class)
			return "int";
		if (typeClazz.equals(Long.class) || typeClazz == long.class)
			return "long";
		if (typeClazz.equals(String.class))
			return "string";
		throw new RuntimeException("");
	}

	/**
	 * Prefixes the action with an underscore-joined name when one has text, so ("update",
	 * "byName") gives "update_byName" and ("update", null) gives "update".
	 */
	private String getActionName(String action, String actionName) {
		return StringUtil.hasText(actionName) ? new StringBuilder(action).append("_").append(actionName).toString()
				: action;
	}
}
