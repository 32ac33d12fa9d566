// Stand-in for the IDE platform's RunConfigurationProducer: the producers plugin.xml registers.
package com.intellij.execution.actions;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;

public abstract class RunConfigurationProducer<T> {
  public static <P extends RunConfigurationProducer<?>> P getInstance(Class<? extends P> producerClass) {
    ApplicationImpl application = (ApplicationImpl)ApplicationManager.getApplication();
    for (Object producer : application.getExtensions("com.intellij.runConfigurationProducer")) {
      if (producerClass.isInstance(producer)) return producerClass.cast(producer);
    }
    throw new IllegalStateException("No producer " + producerClass.getName());
  }
}
