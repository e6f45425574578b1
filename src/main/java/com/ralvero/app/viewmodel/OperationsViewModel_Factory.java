package com.ralvero.app.viewmodel;

import com.ralvero.app.data.remote.QcmApiClient;
import com.ralvero.app.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new OperationsViewModel per get(), with no caching. The ViewModel store decides
 * instance lifetime.
 */
public final class OperationsViewModel_Factory implements Factory<OperationsViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<QcmApiClient> apiClientProvider;

  public OperationsViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<QcmApiClient> apiClientProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public OperationsViewModel get() {
    // Arguments follow constructor order. If the parameters change, get, create and newInstance
    // must change together.
    return newInstance(authRepositoryProvider.get(), apiClientProvider.get());
  }

  public static OperationsViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider, Provider<QcmApiClient> apiClientProvider) {
    return new OperationsViewModel_Factory(authRepositoryProvider, apiClientProvider);
  }

  public static OperationsViewModel newInstance(AuthRepository authRepository,
      QcmApiClient apiClient) {
    return new OperationsViewModel(authRepository, apiClient);
  }
}
