package com.ralvero.app.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ForumViewModel_HiltModules {
  private ForumViewModel_HiltModules() {
  }

  /**
   * Puts ForumViewModel into the ViewModel map keyed by its class, for Hilt's ViewModel factory.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ForumViewModel.class)
    public abstract ViewModel binds(ForumViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The returned true only records ForumViewModel in the key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ForumViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
