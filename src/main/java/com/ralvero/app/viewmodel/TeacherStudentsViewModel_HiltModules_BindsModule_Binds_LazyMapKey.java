package com.ralvero.app.viewmodel;

public final class TeacherStudentsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.ralvero.app.viewmodel.TeacherStudentsViewModel" ;

  /**
   * Keeps the class referenced, so shrinking cannot break the lookup name.
   */
  static TeacherStudentsViewModel keepFieldType;
}
