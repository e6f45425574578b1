package com.ralvero.app.viewmodel;

/**
 * The map key is this string, so it must match AuthViewModel's full name.
 */
public final class AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AuthViewModel keepFieldType;

  public static String lazyClassKeyName = "com.ralvero.app.viewmodel.AuthViewModel";
}
