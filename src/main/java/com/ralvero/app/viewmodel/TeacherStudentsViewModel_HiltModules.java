package com.ralvero.app.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TeacherStudentsViewModel_HiltModules {
  private TeacherStudentsViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TeacherStudentsViewModel.class)
    public abstract ViewModel binds(TeacherStudentsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The boolean only records that a binding exists under this class key. Its value is always
     * true and carries no other meaning.
     */
    @Provides
    @IntoMap
    @LazyClassKey(TeacherStudentsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
