/*
 * Marks a public patch method to fully replace the same-named method of the class named by
 * className.
 */
package com.taobao.hotpatch.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
@Documented
public @interface replace {

	String className() default "";
	
}
