package com.ralvero.app.viewmodel;

/**
 * The key string must stay identical to AnnouncementViewModel's fully qualified name.
 */
public final class AnnouncementViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AnnouncementViewModel keepFieldType;

  public static String lazyClassKeyName = "com.ralvero.app.viewmodel.AnnouncementViewModel";
}
