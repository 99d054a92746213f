package com.zenronix.uda;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记entity在redis中失效时间。
 *
 */
@Documented                                    
@Target({ ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)                 
@Inherited  
public @interface UdaAnnotationRedisExpire { 

}
