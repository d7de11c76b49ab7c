/*
 * Stand-in for the Error Prone annotation ResultIgnorabilityUnspecified
 * (com.google.errorprone:error_prone_annotations): no served version of that artifact has it.
 * It only marks methods and has no effect at run time.
 */
package com.google.errorprone.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Says that whether a method's result may be ignored has not been decided. */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE, ElementType.PACKAGE})
public @interface ResultIgnorabilityUnspecified {
}
