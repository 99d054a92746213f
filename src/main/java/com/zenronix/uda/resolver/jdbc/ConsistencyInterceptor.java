/*
 * Adds an optimistic consistency check to MyBatis UPDATE statements whose parameter type
 * ConsistencyDataOperate supports. Just before a statement is prepared, the interceptor parses the
 * bound SQL, puts UDA_RESERVE = ? first in the SET list, and ANDs UDA_RESERVE = ? onto the WHERE
 * clause. It also adds parameter mappings for the two new placeholders. It reads the entity's
 * current reserve value as the old value, then writes a fresh random UUID into the entity as the
 * new value. An update therefore matches only rows whose reserve column still holds the value the
 * entity carried.
 */
package com.zenronix.uda.resolver.jdbc;

import com.zenronix.uda.consistency.ConsistencyDataOperate;
import com.zenronix.uda.core.InvokeCondition;

import java.sql.Connection;
import java.util.Properties;
import java.util.UUID;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.DefaultReflectorFactory;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.ReflectorFactory;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.reflection.factory.ObjectFactory;
import org.apache.ibatis.reflection.wrapper.DefaultObjectWrapperFactory;
import org.apache.ibatis.reflection.wrapper.ObjectWrapperFactory;
import org.apache.ibatis.session.Configuration;

/**
 * Only StatementHandler.prepare is intercepted, so the SQL is rewritten after MyBatis has built
 * the BoundSql and before the JDBC statement is created from it.
 */
@Intercepts({
	@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class })
	 })
public class ConsistencyInterceptor implements Interceptor{
	
	// These default factories are shared by all calls and are used only to build the MetaObject
	// that reaches the handler's private delegate fields.
	private final static ObjectFactory    DEFAULT_OBJECT_FACTORY         = new DefaultObjectFactory();
    private final static ObjectWrapperFactory DEFAULT_OBJECT_WRAPPER_FACTORY = new DefaultObjectWrapperFactory();
    private final static ReflectorFactory DEFAULT_REFLECTORFACTORY       = new DefaultReflectorFactory();
    
	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		
    	final StatementHandler statementHandler = (StatementHandler)invocation.getTarget();
        final MetaObject metaStatementHandler = MetaObject.forObject(statementHandler,
        		DEFAULT_OBJECT_FACTORY,
        		DEFAULT_OBJECT_WRAPPER_FACTORY,
        		DEFAULT_REFLECTORFACTORY);

        // The path delegate.boundSql assumes the target handler holds the real handler in a field
        // named delegate; the same path is used later for configuration and for writing back the
        // SQL.
        final BoundSql boundSql = (BoundSql)metaStatementHandler.getValue("delegate.boundSql");
        
        Object parameter = boundSql.getParameterObject();
        // For an InvokeCondition the consistency check runs against its targets object, not the
        // condition itself.
        if (parameter instanceof InvokeCondition) {
        	parameter = ((InvokeCondition)parameter).getTargets();
        }
        
        consistencyProcess(metaStatementHandler, boundSql, parameter);
        
		return invocation.proceed();
	}

	private void consistencyProcess(final MetaObject metaStatementHandler, final BoundSql boundSql, final Object parameter) {
		
		// A null parameter, an unsupported type, or any statement that is not an UPDATE leaves the
		// SQL untouched.
		if (parameter == null) {
            return;
        }
        
        final Class<?> clazz = parameter.getClass();
        
        if (!ConsistencyDataOperate.support(clazz)) {
        	return;
        }
        
        String sql = boundSql.getSql();
        
        Statement stmt = null;
		try {
			// A parse failure is rethrown unchecked, so SQL the parser cannot read fails the
			// statement for supported types instead of being skipped.
			stmt = CCJSqlParserUtil.parse(sql);
		} catch (JSQLParserException e1) {
			throw new RuntimeException(e1);
		}
		
		Update update = null;
		if ((stmt != null) && (stmt instanceof Update)) {
			update = (Update) stmt;
		} else {
			return;
		}
		
		// Column and placeholder both go to index 0, so the first ? in the rewritten SQL is the
		// new reserve value.
		update.getColumns().add(0, new Column("UDA_RESERVE"));
		update.getExpressions().add(0, new JdbcParameter());
		
		Expression leftExpression = update.getWhere();
		EqualsTo rightExpression = new EqualsTo();
		rightExpression.setLeftExpression(new Column("UDA_RESERVE"));
		rightExpression.setRightExpression(new JdbcParameter());
		
		// The original WHERE is wrapped in parentheses so an OR inside it cannot bind looser than
		// the added check; update T set A = ? where ID = ? becomes, in form, update T set
		// UDA_RESERVE = ?, A = ? where (ID = ?) AND UDA_RESERVE = ?.
		update.setWhere(new AndExpression(new Parenthesis(leftExpression), rightExpression));
		
		metaStatementHandler.setValue("delegate.boundSql.sql", update.toString());
		
        Configuration config = (Configuration)metaStatementHandler.getValue("delegate.configuration");
        
		ParameterMapping.Builder builder = null;
		// Mappings are added only when the list does not already start with uda_reserve_new, which
		// keeps them from being added twice to the same BoundSql.
		if (boundSql.getParameterMappings().isEmpty() ||
				!boundSql.getParameterMappings().get(0).getProperty().equals("uda_reserve_new")) {
			builder = new ParameterMapping.Builder(config, "uda_reserve_new", String.class);
			// uda_reserve_new goes first to match the SET placeholder, and uda_reserve_old goes
			// last to match the placeholder appended at the end of WHERE.
			boundSql.getParameterMappings().add(0, builder.build());
			builder = new ParameterMapping.Builder(config, "uda_reserve_old", String.class);
			boundSql.getParameterMappings().add(builder.build());
		}
		
		ConsistencyDataOperate<?> cdo = new ConsistencyDataOperate<>(clazz);
		try {
			Object old = cdo.getReserveField().get(parameter);
			// Values are stored as additional parameters, which MyBatis resolves by property name
			// before looking at the parameter object; a null reserve value is sent as an empty
			// string.
			boundSql.setAdditionalParameter("uda_reserve_old", old == null ? "" : old.toString());
			UUID uuid = UUID.randomUUID();
			// The entity's reserve field gets the new UUID here, so after the update the caller's
			// object carries the value now expected in the row.
			cdo.getReserveField().set(parameter, uuid);
			boundSql.setAdditionalParameter("uda_reserve_new", uuid.toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object plugin(Object target) {
		// Only statement handlers are wrapped; every other plugin target is returned as is.
		if(target instanceof StatementHandler) {
    		return Plugin.wrap(target, this);
        } else {
        	return target;
        }
	}

	@Override
	public void setProperties(Properties properties) {
	}
	
}
