package com.ralvero.app.viewmodel;

/**
 * The map key is this string, so it must match LeaveViewModel's full name.
 */
public final class LeaveViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LeaveViewModel keepFieldType;

  public static String lazyClassKeyName = "com.ralvero.app.viewmodel.LeaveViewModel";
}
