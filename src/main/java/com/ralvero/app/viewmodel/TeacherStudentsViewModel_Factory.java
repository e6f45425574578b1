package com.ralvero.app.viewmodel;

import com.ralvero.app.data.remote.QcmApiClient;
import com.ralvero.app.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Holds both providers and resolves them only in get(). Every call to get() builds a separate
 * TeacherStudentsViewModel.
 */
public final class TeacherStudentsViewModel_Factory implements Factory<TeacherStudentsViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<QcmApiClient> apiClientProvider;

  public TeacherStudentsViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<QcmApiClient> apiClientProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public TeacherStudentsViewModel get() {
    return newInstance(authRepositoryProvider.get(), apiClientProvider.get());
  }

  public static TeacherStudentsViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider, Provider<QcmApiClient> apiClientProvider) {
    return new TeacherStudentsViewModel_Factory(authRepositoryProvider, apiClientProvider);
  }

  /**
   * Creates the view model straight from instances, bypassing the providers entirely.
   */
  public static TeacherStudentsViewModel newInstance(AuthRepository authRepository,
      QcmApiClient apiClient) {
    return new TeacherStudentsViewModel(authRepository, apiClient);
  }
}
