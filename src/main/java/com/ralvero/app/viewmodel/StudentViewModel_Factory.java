package com.ralvero.app.viewmodel;

import com.ralvero.app.data.local.dao.CourseDao;
import com.ralvero.app.data.local.dao.CourseEnrollmentDao;
import com.ralvero.app.data.local.dao.ForumPostDao;
import com.ralvero.app.data.local.dao.GrowthDataDao;
import com.ralvero.app.data.local.dao.MessageDao;
import com.ralvero.app.data.local.dao.NoticeDao;
import com.ralvero.app.data.local.dao.PetDao;
import com.ralvero.app.data.local.dao.UserDao;
import com.ralvero.app.data.local.dao.WalletDao;
import com.ralvero.app.data.remote.QcmApiClient;
import com.ralvero.app.data.repository.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a StudentViewModel from eleven dependencies. It holds providers instead of instances, so
 * nothing is looked up until get() runs.
 */
public final class StudentViewModel_Factory implements Factory<StudentViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<QcmApiClient> apiClientProvider;

  private final Provider<UserDao> userDaoProvider;

  private final Provider<PetDao> petDaoProvider;

  private final Provider<GrowthDataDao> growthDataDaoProvider;

  private final Provider<WalletDao> walletDaoProvider;

  private final Provider<NoticeDao> noticeDaoProvider;

  private final Provider<ForumPostDao> forumPostDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<CourseDao> courseDaoProvider;

  private final Provider<CourseEnrollmentDao> courseEnrollmentDaoProvider;

  public StudentViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<QcmApiClient> apiClientProvider, Provider<UserDao> userDaoProvider,
      Provider<PetDao> petDaoProvider, Provider<GrowthDataDao> growthDataDaoProvider,
      Provider<WalletDao> walletDaoProvider, Provider<NoticeDao> noticeDaoProvider,
      Provider<ForumPostDao> forumPostDaoProvider, Provider<MessageDao> messageDaoProvider,
      Provider<CourseDao> courseDaoProvider,
      Provider<CourseEnrollmentDao> courseEnrollmentDaoProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.apiClientProvider = apiClientProvider;
    this.userDaoProvider = userDaoProvider;
    this.petDaoProvider = petDaoProvider;
    this.growthDataDaoProvider = growthDataDaoProvider;
    this.walletDaoProvider = walletDaoProvider;
    this.noticeDaoProvider = noticeDaoProvider;
    this.forumPostDaoProvider = forumPostDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.courseDaoProvider = courseDaoProvider;
    this.courseEnrollmentDaoProvider = courseEnrollmentDaoProvider;
  }

  /**
   * Each call asks every provider again and returns a new view model. Whether the DAOs and the
   * client are shared depends on their own scopes. If any provider throws, construction stops and
   * no view model is returned.
   */
  @Override
  public StudentViewModel get() {
    return newInstance(authRepositoryProvider.get(), apiClientProvider.get(), userDaoProvider.get(), petDaoProvider.get(), growthDataDaoProvider.get(), walletDaoProvider.get(), noticeDaoProvider.get(), forumPostDaoProvider.get(), messageDaoProvider.get(), courseDaoProvider.get(), courseEnrollmentDaoProvider.get());
  }

  /**
   * Static entry point for the component. It only stores the providers and resolves nothing at
   * this stage.
   */
  public static StudentViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<QcmApiClient> apiClientProvider, Provider<UserDao> userDaoProvider,
      Provider<PetDao> petDaoProvider, Provider<GrowthDataDao> growthDataDaoProvider,
      Provider<WalletDao> walletDaoProvider, Provider<NoticeDao> noticeDaoProvider,
      Provider<ForumPostDao> forumPostDaoProvider, Provider<MessageDao> messageDaoProvider,
      Provider<CourseDao> courseDaoProvider,
      Provider<CourseEnrollmentDao> courseEnrollmentDaoProvider) {
    return new StudentViewModel_Factory(authRepositoryProvider, apiClientProvider, userDaoProvider, petDaoProvider, growthDataDaoProvider, walletDaoProvider, noticeDaoProvider, forumPostDaoProvider, messageDaoProvider, courseDaoProvider, courseEnrollmentDaoProvider);
  }

  /**
   * Builds the view model from ready instances, without any providers, which is useful where the
   * dependencies already exist. The argument order must follow the constructor's parameter order.
   */
  public static StudentViewModel newInstance(AuthRepository authRepository, QcmApiClient apiClient,
      UserDao userDao, PetDao petDao, GrowthDataDao growthDataDao, WalletDao walletDao,
      NoticeDao noticeDao, ForumPostDao forumPostDao, MessageDao messageDao, CourseDao courseDao,
      CourseEnrollmentDao courseEnrollmentDao) {
    return new StudentViewModel(authRepository, apiClient, userDao, petDao, growthDataDao, walletDao, noticeDao, forumPostDao, messageDao, courseDao, courseEnrollmentDao);
  }
}
