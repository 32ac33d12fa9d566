// Stand-in for the IDE platform's @NonInjectable: a constructor the service container must not call.
package com.intellij.serviceContainer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.CONSTRUCTOR)
public @interface NonInjectable {
}
