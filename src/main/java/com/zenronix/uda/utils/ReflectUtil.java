/*
 * Reads and invokes bean members found by annotation through reflection, and converts objects to
 * and from JDK serialized bytes. Each lookup first tries a public method carrying the annotation,
 * found by getMethodFor among the class's own and inherited public methods. It then falls back to
 * getFieldFor, which scans only fields declared on the class itself. Reflection failures are
 * rethrown as unchecked RuntimeExceptions.
 */
package com.zenronix.uda.utils;

import com.zenronix.uda.UdaAnnotationRedisExpire;
import com.zenronix.uda.UdaAnnotationSetKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.persistence.Id;

import org.springframework.core.ConfigurableObjectInputStream;

public class ReflectUtil {

	/**
	 * Derives the property name from the annotated accessor by dropping its first three characters
	 * and lower-casing the next one, so getUserId gives userId. A method name of three characters
	 * or fewer skips to the field lookup; if neither is found it throws.
	 */
	public static String getBeanIdFieldName(Class<?> beanClazz){
		if(beanClazz == null)return null;
		Method method = getMethodFor(beanClazz, Id.class);
		if(method != null){
			String methodName = method.getName();
			if(methodName.length() > 3){
				// strip the accessor prefix and lower-case the first letter
				String fieldName = methodName.substring(3);
				return fieldName.toLowerCase().substring(0, 1)+fieldName.substring(1);
			}
		}
		
		Field field = getFieldFor(beanClazz, Id.class);
		if(field != null){
			return field.getName();
		}
		throw new RuntimeException("Can't find Id field name for: "+beanClazz);
	}
	
	public static Class<?> getBeanIdFieldType(Class<?> beanClazz){
		if(beanClazz == null)return null;
		Method method = getMethodFor(beanClazz, Id.class);
		if(method != null){
			return method.getReturnType();
		}
		
		Field field = getFieldFor(beanClazz, Id.class);
		if(field != null){
			return field.getType();
		}
		throw new RuntimeException("Can't find Id field type for: "+beanClazz);
	}
	
	public static Object getBeanId(Object bean){
		if(bean == null)
			return null;
		
		// A null here, whether because no annotated method exists or because it returned null,
		// falls back to the annotated field; with no such field the result is null.
		Object id = getMethodValue(bean, ReflectUtil.getMethodFor( bean.getClass(), Id.class));
		if(id != null)
			return id;
		else
			return getFieldValue(bean, ReflectUtil.getFieldFor( bean.getClass(), Id.class ));
	}
	
	public static Object getMethodValue(Object bean, Method method){
		if(bean == null || method == null)return null;
		try {
			return method.invoke(bean);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object getFieldValue(Object bean, Field field){
		if(bean == null || field == null){
			return null;
		}
		try {
			field.setAccessible(true);
			return field.get(bean);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Field getFieldFor(Class<?> clazz, Class<? extends Annotation> annotationClazz){
		Field[] fs = clazz.getDeclaredFields();
		if(fs != null){
			for(Field f: fs){
				Annotation an = f.getAnnotation(annotationClazz);
				if(an != null){
					return f;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first annotated method in the array from getMethods; with several annotated
	 * methods, which one wins depends on that array's order.
	 */
	public static Method getMethodFor(Class<?> clazz, Class<? extends Annotation> annotationClazz){
		Method[] ms = clazz.getMethods();
		if(ms != null){
			for(Method m: ms){
				Annotation an = m.getAnnotation(annotationClazz);
				if(an != null){
					return m;
				}
			}
		}
		return null;
	}
	
	/**
	 * Standard Java serialization; the 1024-byte buffer only sets the starting size and grows as
	 * needed, and toByteArray still works after close.
	 */
	public static byte[] jdkSerialize(Object  object) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		try {
			oos.writeObject(object);
			oos.flush();
		}finally {
			oos.close();
		}
		return(baos.toByteArray());
	}

	public static Object jdkDeserialize(byte[] buf, ClassLoader cl) throws Exception {
		if(buf == null)return null;
		// Classes named in the stream are resolved through the given class loader.
		ObjectInputStream ois = new ConfigurableObjectInputStream(new ByteArrayInputStream(buf), cl);
		try {
			return ois.readObject();
		}finally {
			ois.close();
		}
	}
	
	/**
	 * Calls the public method marked with UdaAnnotationSetKey with value as its single argument
	 * and returns its result, which is null for a void method; also null when bean is null or no
	 * such method exists.
	 */
	public static Object setMethodValue(Object bean, Object value) {
		Method method = bean == null ? null : getMethodFor(bean.getClass(), UdaAnnotationSetKey.class);
		if(bean == null || method == null)return null;
		try {
			return method.invoke(bean,value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object getBeanRedisExpire(Object bean){
		Method method = bean == null ? null : getMethodFor(bean.getClass(), UdaAnnotationRedisExpire.class);
		// Returns null at once when no public method carries UdaAnnotationRedisExpire, so the
		// field lookup below is reached only when that method exists and returned null.
		if(bean == null || method == null)
			return null;
		
		Object expire = getMethodValue(bean, ReflectUtil.getMethodFor( bean.getClass(), UdaAnnotationRedisExpire.class));
		if(expire != null)
			return expire;
		else
			return getFieldValue(bean, ReflectUtil.getFieldFor( bean.getClass(), UdaAnnotationRedisExpire.class ));
	}
}
