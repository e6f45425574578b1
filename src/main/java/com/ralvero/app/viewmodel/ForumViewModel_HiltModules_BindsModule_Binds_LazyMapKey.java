package com.ralvero.app.viewmodel;

/**
 * The map key is this string, so it must match ForumViewModel's full name.
 */
public final class ForumViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ForumViewModel keepFieldType;

  public static String lazyClassKeyName = "com.ralvero.app.viewmodel.ForumViewModel";
}
