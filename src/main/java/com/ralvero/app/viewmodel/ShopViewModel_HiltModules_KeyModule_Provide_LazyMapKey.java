package com.ralvero.app.viewmodel;

public final class ShopViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.ralvero.app.viewmodel.ShopViewModel" ;

  /**
   * Keeps the class referenced, so shrinking cannot break the lookup name.
   */
  static ShopViewModel keepFieldType;
}
