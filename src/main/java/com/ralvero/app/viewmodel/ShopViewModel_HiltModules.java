package com.ralvero.app.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ShopViewModel_HiltModules {
  private ShopViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts ShopViewModel into the ViewModel map under its class key, so it can be created by class
     * without naming its factory.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ShopViewModel.class)
    public abstract ViewModel binds(ShopViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ShopViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
