package com.ralvero.app.viewmodel;

/**
 * The key string must stay identical to OperationsViewModel's fully qualified name.
 */
public final class OperationsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static OperationsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.ralvero.app.viewmodel.OperationsViewModel";
}
