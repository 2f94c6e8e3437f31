/*
 * Lets a method carry a list of classes that stays readable by reflection at run time.
 */
package com.nornevik.wechat;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WeixinAnno {
    Class<?>[] value();
}
