package com.ralvero.app.domain.permission;

import com.ralvero.app.data.local.dao.AdminRoleDao;
import com.ralvero.app.data.local.dao.AuditLogDao;
import com.ralvero.app.data.local.dao.TemporaryAdminDao;
import com.ralvero.app.data.local.dao.UserDao;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for PermissionChecker. Each get() builds a new checker with no caching. Any
 * sharing of one instance comes from the scope wrapping this factory.
 */
public final class PermissionChecker_Factory implements Factory<PermissionChecker> {
  private final Provider<UserDao> userDaoProvider;

  private final Provider<AdminRoleDao> adminRoleDaoProvider;

  private final Provider<TemporaryAdminDao> temporaryAdminDaoProvider;

  private final Provider<AuditLogDao> auditLogDaoProvider;

  public PermissionChecker_Factory(Provider<UserDao> userDaoProvider,
      Provider<AdminRoleDao> adminRoleDaoProvider,
      Provider<TemporaryAdminDao> temporaryAdminDaoProvider,
      Provider<AuditLogDao> auditLogDaoProvider) {
    this.userDaoProvider = userDaoProvider;
    this.adminRoleDaoProvider = adminRoleDaoProvider;
    this.temporaryAdminDaoProvider = temporaryAdminDaoProvider;
    this.auditLogDaoProvider = auditLogDaoProvider;
  }

  @Override
  public PermissionChecker get() {
    // Providers are asked in constructor order on every call. If one throws, the DAO providers
    // after it are never reached.
    return newInstance(userDaoProvider.get(), adminRoleDaoProvider.get(), temporaryAdminDaoProvider.get(), auditLogDaoProvider.get());
  }

  public static PermissionChecker_Factory create(Provider<UserDao> userDaoProvider,
      Provider<AdminRoleDao> adminRoleDaoProvider,
      Provider<TemporaryAdminDao> temporaryAdminDaoProvider,
      Provider<AuditLogDao> auditLogDaoProvider) {
    return new PermissionChecker_Factory(userDaoProvider, adminRoleDaoProvider, temporaryAdminDaoProvider, auditLogDaoProvider);
  }

  public static PermissionChecker newInstance(UserDao userDao, AdminRoleDao adminRoleDao,
      TemporaryAdminDao temporaryAdminDao, AuditLogDao auditLogDao) {
    return new PermissionChecker(userDao, adminRoleDao, temporaryAdminDao, auditLogDao);
  }
}
