package com.ralvero.app.viewmodel;

/**
 * The map key is this string, so it must match OperationsViewModel's full name.
 */
public final class OperationsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static OperationsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.ralvero.app.viewmodel.OperationsViewModel";
}
