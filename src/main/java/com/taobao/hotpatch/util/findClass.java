/*
 * Marks a public patch field to receive the Class named by className, loaded through PatchParser's
 * chosen loader.
 */
package com.taobao.hotpatch.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
@Documented
public @interface findClass {
	
	String className() default "";
	
	
}
