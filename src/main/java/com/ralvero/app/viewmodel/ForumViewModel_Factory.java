package com.ralvero.app.viewmodel;

import com.ralvero.app.data.remote.QcmApiClient;
import com.ralvero.app.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new ForumViewModel per get(), with no caching. The ViewModel store decides instance
 * lifetime.
 */
public final class ForumViewModel_Factory implements Factory<ForumViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<QcmApiClient> apiClientProvider;

  public ForumViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<QcmApiClient> apiClientProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public ForumViewModel get() {
    // Arguments follow constructor order. If the parameters change, get, create and newInstance
    // must change together.
    return newInstance(authRepositoryProvider.get(), apiClientProvider.get());
  }

  public static ForumViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<QcmApiClient> apiClientProvider) {
    return new ForumViewModel_Factory(authRepositoryProvider, apiClientProvider);
  }

  public static ForumViewModel newInstance(AuthRepository authRepository, QcmApiClient apiClient) {
    return new ForumViewModel(authRepository, apiClient);
  }
}
