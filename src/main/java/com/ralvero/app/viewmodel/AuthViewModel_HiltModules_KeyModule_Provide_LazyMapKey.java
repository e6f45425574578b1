package com.ralvero.app.viewmodel;

/**
 * The key string must stay identical to AuthViewModel's fully qualified name.
 */
public final class AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AuthViewModel keepFieldType;

  public static String lazyClassKeyName = "com.ralvero.app.viewmodel.AuthViewModel";
}
