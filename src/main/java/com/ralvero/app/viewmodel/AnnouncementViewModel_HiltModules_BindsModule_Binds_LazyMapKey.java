package com.ralvero.app.viewmodel;

/**
 * The map key is this string, so it must match AnnouncementViewModel's full name.
 */
public final class AnnouncementViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AnnouncementViewModel keepFieldType;

  public static String lazyClassKeyName = "com.ralvero.app.viewmodel.AnnouncementViewModel";
}
