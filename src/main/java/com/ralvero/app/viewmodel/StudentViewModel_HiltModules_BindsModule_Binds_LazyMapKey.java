package com.ralvero.app.viewmodel;

public final class StudentViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.ralvero.app.viewmodel.StudentViewModel" ;

  /**
   * Keeps the class referenced, so shrinking cannot break the lookup name.
   */
  static StudentViewModel keepFieldType;
}
