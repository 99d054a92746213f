package com.zenronix.uda;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注redis数据对象指定一个唯一主键
 *
 */
@Documented                                    
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)                 
@Inherited 
public @interface UdaAnnotationSetKey { 

}
