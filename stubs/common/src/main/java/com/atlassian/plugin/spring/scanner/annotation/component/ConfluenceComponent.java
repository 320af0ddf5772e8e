/* Stand-in for the host's spring-scanner API (com.atlassian.plugin.spring.scanner): the launcher reads it as the scanner would. */
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A component that the host loads only in its product. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfluenceComponent {
}
