package com.ralvero.app.viewmodel;

public final class TeacherEvaluationViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.ralvero.app.viewmodel.TeacherEvaluationViewModel" ;

  /**
   * Keeps the class referenced, so shrinking cannot break the lookup name.
   */
  static TeacherEvaluationViewModel keepFieldType;
}
