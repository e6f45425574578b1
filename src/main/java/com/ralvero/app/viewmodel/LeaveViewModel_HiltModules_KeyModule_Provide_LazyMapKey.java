package com.ralvero.app.viewmodel;

/**
 * The key string must stay identical to LeaveViewModel's fully qualified name.
 */
public final class LeaveViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LeaveViewModel keepFieldType;

  public static String lazyClassKeyName = "com.ralvero.app.viewmodel.LeaveViewModel";
}
