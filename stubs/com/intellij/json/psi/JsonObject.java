// Stand-in for the IDE platform's JsonObject.
package com.intellij.json.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface JsonObject extends JsonValue {
  @Nullable JsonProperty findProperty(@NotNull String name);

  @NotNull List<JsonProperty> getPropertyList();
}
