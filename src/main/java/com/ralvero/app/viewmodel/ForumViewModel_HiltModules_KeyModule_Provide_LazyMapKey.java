package com.ralvero.app.viewmodel;

/**
 * The key string must stay identical to ForumViewModel's fully qualified name.
 */
public final class ForumViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ForumViewModel keepFieldType;

  public static String lazyClassKeyName = "com.ralvero.app.viewmodel.ForumViewModel";
}
