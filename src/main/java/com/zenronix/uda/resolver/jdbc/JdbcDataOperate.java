/*
 * Implements DataOperate by running MyBatis mapped statements named after the service and the
 * action. Every operation calls sqlSessionProxy, a JDK proxy whose handler obtains a
 * Spring-managed SqlSession for each call. The handler commits when the session is outside a
 * Spring transaction, translates MyBatis persistence errors into Spring DataAccessException, and
 * closes the session. Statement names are serviceName.action, or serviceName.action_conditionName
 * when the ServiceMapper lists action_conditionName. Paging chooses between SQL-level offset and
 * limit filters and MyBatis RowBounds, depending on the query text.
 */
package com.zenronix.uda.resolver.jdbc;

import com.zenronix.uda.core.Condition;
import com.zenronix.uda.core.DataOperate;
import com.zenronix.uda.core.InvokeCondition;
import com.zenronix.uda.core.ServiceMapper;
import com.zenronix.uda.utils.ReflectUtil;
import com.zenronix.uda.utils.StringUtil;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.reflection.ExceptionUtil;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.MyBatisExceptionTranslator;
import org.mybatis.spring.SqlSessionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.support.PersistenceExceptionTranslator;
import org.springframework.util.Assert;

public class JdbcDataOperate<T> implements DataOperate<T> {
	final static Log log = LogFactory.getLog(JdbcDataOperate.class);
	
	private final ServiceMapper serviceMapper;
	
    private final SqlSessionFactory sqlSessionFactory;
    
    private final ExecutorType executorType;

    private final PersistenceExceptionTranslator exceptionTranslator;
    
    private final SqlSession sqlSessionProxy;
    
    public JdbcDataOperate(ServiceMapper serviceMapper, SqlSessionFactory sqlSessionFactory) {
        Assert.notNull(sqlSessionFactory, "Property 'sqlSessionFactory' is required");
        Assert.notNull(serviceMapper, "Property 'serviceMapper' is required");

        this.serviceMapper = serviceMapper;
        this.sqlSessionFactory = sqlSessionFactory;
        // The executor type and the exception translator are fixed at construction from the
        // factory's configuration and are reused by every proxied call.
        this.executorType = sqlSessionFactory.getConfiguration().getDefaultExecutorType();
        // The translator is built from the environment's DataSource, and true defers loading its
        // SQL error codes until the first translation.
        this.exceptionTranslator = new MyBatisExceptionTranslator(
            sqlSessionFactory.getConfiguration().getEnvironment().getDataSource(), true);
        // Every SqlSession method called on this proxy goes through SqlSessionInterceptor, so
        // callers never hold or close a session themselves.
        this.sqlSessionProxy = (SqlSession) Proxy.newProxyInstance(
            SqlSessionFactory.class.getClassLoader(),
            new Class[] {SqlSession.class},
            new SqlSessionInterceptor());
    }
    
    @Override
    public ServiceMapper getServiceMapper() {
    	return this.serviceMapper;
    }
    
    private String getStatement(String action) {
        return getServiceMapper().getServiceName() + "." + action;
    }
    
    /**
     * With service svc, action query and name byName, this returns svc.query_byName if the
     * mapper's action names contain query_byName; otherwise, and for a blank name, it returns
     * svc.query.
     */
    private String getStatement(String action, String actionName) {
        if (StringUtil.hasText(actionName)) {
        	String idName = action + "_" + actionName;
        	if (getServiceMapper().getActionNames().contains(idName)) {
        		return getStatement(action) + "_" + actionName;
        	}
        }
    	return getStatement(action);
    }
    
    /**
     * Chooses the statement the same way as getStatement, but returns that statement's SQL text
     * from the action SQL map, or null when the map has no entry for it.
     */
    private String getActionSql(String action, String actionName) {
    	if (StringUtil.hasText(actionName)) {
        	String idName = action + "_" + actionName;
        	if (getServiceMapper().getActionNames().contains(idName)) {
        		idName = getStatement(idName);
        		return getServiceMapper().getActionSqlMap().get(idName);
        	}
        }
    	return getServiceMapper().getActionSqlMap().get(getStatement(action));
    }
    
    @Override
	public T get(Serializable idKey) {
		Assert.notNull(idKey, "Parameter 'id' is required");
	    return this.sqlSessionProxy.selectOne(getStatement("get"), idKey);
	}

	@Override
	public Serializable create(T entity) {
		Assert.notNull(entity, "Parameter 'entity' is required");
		this.sqlSessionProxy.insert(getStatement("create"), entity);
	    // The id is read back from the entity after the insert has run, not from the insert's row
	    // count.
	    return (Serializable) ReflectUtil.getBeanId(entity);
	}

	@Override
	public int update(T entity) {
		Assert.notNull(entity, "Parameter 'entity' is required");
		return this.sqlSessionProxy.update(getStatement("update"), entity);
	}

	@Override
	public int remove(Serializable idKey) {
		Assert.notNull(idKey, "Parameter 'idKey' is required");
		return this.sqlSessionProxy.delete(getStatement("delete"), idKey);
	}

	@Override
	public int batch(InvokeCondition condition) {
		// An empty condition runs the plain batch statement; otherwise the condition's name can
		// select batch_name, and the condition is passed as the parameter.
		return this.sqlSessionProxy.update(getStatement("batch", Condition.isEmpty(condition) ? null : condition.getName()),
				condition);
	}
	
	@Override
	public List<T> query(Condition condition) {
		return this.sqlSessionProxy.selectList(getStatement("query", Condition.isEmpty(condition) ? null : condition.getName()),
			condition);
	}

	@Override
	public List<T> page(Condition condition, int offset, int limit) {
		
		// The named query's SQL text decides the paging method; when no SQL is found the call
		// returns null without querying.
		String sqlString = getActionSql("query", Condition.isEmpty(condition) ? null : condition.getName());
		if (sqlString != null && !sqlString.equals("")) {
			// SQL that mentions offset after its first character gets offset and limit as
			// condition filters, creating an empty condition first if none was given.
			if (sqlString.indexOf("offset") > 0) {
				condition = condition != null ? condition : Condition.empty();
				condition.filter("offset", offset);
				condition.filter("limit", limit);
				return this.sqlSessionProxy.selectList(getStatement("query", Condition.isEmpty(condition) ? null : condition.getName()),
					condition);
			} else {
				// Otherwise MyBatis RowBounds does the paging: offset 20 and limit 10 skip 20 rows
				// and return the next 10.
				RowBounds rowBounds = new RowBounds(offset, limit);
				return this.sqlSessionProxy.selectList(getStatement("query", Condition.isEmpty(condition) ? null : condition.getName()),
					condition, rowBounds);
			}
		}
		
		return null;
	}
	
	@Override
	public <F> List<F> queryFor(Condition condition, Class<F> clazz) {
		// Runs the queryfor statement, or queryfor_name when the mapper lists it.
		return this.sqlSessionProxy.selectList(getStatement("queryfor", Condition.isEmpty(condition) ? null : condition.getName()),
				condition);
	}
	
	/**
	 * Gives each proxied call its own session from SqlSessionUtils, so the session joins a current
	 * Spring transaction when one exists.
	 */
	private class SqlSessionInterceptor implements InvocationHandler {
	    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
	    	
	    	// At debug level each argument is logged; an argument whose class is exactly Condition
	    	// is logged through its filter instead of its toString.
	    	if (log.isDebugEnabled()) {
	    		for (Object o : args) {
	    			if (o != null && o.getClass().equals(Condition.class)) {
						Condition condition = (Condition) o;
						log.debug(condition.getFilter());
					} else {
						log.debug(String.valueOf(o));
					}
	    		}
	    	}
	    	
		    SqlSession sqlSession = SqlSessionUtils.getSqlSession(
		      sqlSessionFactory,
		      executorType,
		      exceptionTranslator);
		    try {
		      Object result = method.invoke(sqlSession, args);
		      // Outside a Spring transaction nothing else would commit, so the session is
		      // committed here with force set to true.
		      if (!SqlSessionUtils.isSqlSessionTransactional(sqlSession, sqlSessionFactory)) {
		        sqlSession.commit(true);
		      }
		      return result;
		    } catch (Throwable t) {
		    	for (Object o : args) {
	    			if (o != null && o.getClass().equals(Condition.class)) {
						Condition condition = (Condition) o;
						log.error(condition.getFilter());
					} else {
						log.error(String.valueOf(o));
					}
	    		}
		      // Reflection errors are unwrapped so the cause thrown by the session is the one
		      // examined and rethrown.
		      Throwable unwrapped = ExceptionUtil.unwrapThrowable(t);
		      if (exceptionTranslator != null && unwrapped instanceof PersistenceException) {
				// The session is closed and nulled before translation, so the finally block does
				// not close it a second time.
				SqlSessionUtils.closeSqlSession(sqlSession, sqlSessionFactory);
		        sqlSession = null;
		        DataAccessException translated = exceptionTranslator.translateExceptionIfPossible((PersistenceException) unwrapped);
		        if (translated != null) {
		          unwrapped = translated;
		        }
		      }
		      throw unwrapped;
		    } finally {
		      // A null session here means the error path already closed it.
		      if (sqlSession != null) {
		        SqlSessionUtils.closeSqlSession(sqlSession, sqlSessionFactory);
		      }
		    }
		  }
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
		return this.sqlSessionProxy.update(getStatement("update", Condition.isEmpty(condition) ? null : condition.getName()),
				condition);
	}

	@Override
	public int remove(Condition condition) {
		return this.sqlSessionProxy.update(getStatement("delete", Condition.isEmpty(condition) ? null : condition.getName()),
				condition);
	}

	@Override
	public int pBatch(Condition condition, T... entities) {
		return 1;
	}

}
