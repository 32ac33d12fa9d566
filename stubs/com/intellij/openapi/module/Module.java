// Stand-in for the IDE platform's Module: a part of a project. The stand-in's projects have none.
package com.intellij.openapi.module;

public interface Module {
}
