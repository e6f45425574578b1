package stubs

import kotlin.random.Random

// Accounts: login, session, registration, password reset, e-mail binding, password change, account deletion.

private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

private fun checkSchool(code: String) {
    if (!code.equals("QCM", true)) badRequest("SCHOOL_NOT_FOUND", "学校代码不存在")
}

private fun checkNewPassword(password: String, confirm: String? = null) {
    if (confirm != null && password != confirm) badRequest("PASSWORD_MISMATCH", "两次输入的新密码不一致")
    if (password.length !in 12..16) badRequest("WEAK_PASSWORD", "密码长度需为 12-16 位")
}

private fun maskEmail(email: String): String {
    val local = email.substringBefore('@')
    return local.take(1) + "*".repeat((local.length - 1).coerceIn(2, 6)) + "@" + email.substringAfter('@')
}

/** "Sends" a mail with a 6-digit code and a link token, and keeps both for the follow-up call. */
private fun State.sendCode(user: User, purpose: String, email: String): Code {
    codes.removeAll { it.userId == user.id && it.purpose == purpose }
    val code = Code(user.id, purpose, Random.nextInt(100000, 1000000).toString(), newToken(), email)
    codes += code
    outbox += Mail(email, user.account, purpose, code.code, code.linkToken)
    println("[mail] to=$email account=${user.account} purpose=$purpose code=${code.code} token=${code.linkToken}")
    return code
}

private fun State.useCode(purpose: String, match: (Code) -> Boolean): Code? {
    val t = now()
    val code = codes.firstOrNull { it.purpose == purpose && !it.used && it.expiresAt > t && match(it) } ?: return null
    code.used = true
    return code
}

private fun State.revokeTokens(userId: String) { tokens.values.removeAll { it == userId } }

fun userJson(st: State, u: User) = obj(
    "id" to u.id, "userId" to u.id, "displayName" to u.displayName, "role" to u.role, "schoolCode" to st.school.code,
    "mustChangePassword" to u.mustChangePassword, "email" to u.email, "status" to u.status,
)

fun authRoutes() {
    route("POST", "/v1/auth/login") {
        checkSchool(s("schoolCode").ifEmpty { "QCM" })
        st.expireGrants()
        val user = st.findAccount(need("identifier", "账号"))
        if (user == null || user.password != body.optString("password")) fail(401, "INVALID_CREDENTIALS", "账号或密码错误")
        when (user.status) {
            "PENDING_REVIEW" -> fail(403, "ACCOUNT_PENDING_REVIEW", "账号正在等待管理员审核")
            "REJECTED" -> fail(403, "ACCOUNT_REJECTED", "注册申请未通过审核")
            "DISABLED" -> fail(403, "ACCOUNT_DISABLED", "账号已停用，请联系管理员")
        }
        if (user.email == null && user.pendingEmail != null) fail(403, "EMAIL_VERIFICATION_REQUIRED", "请先完成邮箱验证后再登录")
        if (user.email == null) fail(403, "EMAIL_BINDING_REQUIRED", "首次登录需要绑定邮箱")
        val token = newToken()
        st.tokens[token] = user.id
        Reply(obj("accessToken" to token, "tokenType" to "Bearer", "user" to userJson(st, user)), "登录成功")
    }

    route("GET", "/v1/auth/me") { userJson(st, me) }

    route("POST", "/v1/auth/logout") {
        me
        st.tokens.remove(bearer)
        msg("已退出登录")
    }

    route("POST", "/v1/auth/register") {
        checkSchool(need("schoolCode", "学校代码"))
        val email = need("email", "邮箱")
        val number = need("identityNumber", "学号或工号")
        val type = s("identityType").uppercase()
        val name = need("displayName", "真实姓名")
        if (type !in setOf("STUDENT", "TEACHER")) forbidden("禁止注册为管理员")
        if (!EMAIL.matches(email)) badRequest("INVALID_EMAIL", "邮箱格式不正确")
        checkNewPassword(body.optString("password"))
        if (st.users.values.any { it.account.equals(number, true) }) conflict("DUPLICATE_IDENTITY", "身份信息已存在，请勿重复注册")
        if (st.users.values.any { it.email.equals(email, true) || it.pendingEmail.equals(email, true) }) conflict("DUPLICATE_EMAIL", "该邮箱已绑定其他账号")
        val user = User(newId("u"), number, body.optString("password"), name, type, "PENDING_REVIEW", email)
        st.users[user.id] = user
        msg("注册申请已提交，正在等待管理员人工审核", obj("userId" to user.id, "status" to user.status))
    }

    route("POST", "/v1/auth/password-reset/code") {
        checkSchool(s("schoolCode").ifEmpty { "QCM" })
        val user = st.findAccount(need("identifier", "账号或邮箱")) ?: notFound("账号不存在")
        val email = user.email ?: badRequest("EMAIL_NOT_BOUND", "该账号尚未绑定邮箱，请联系管理员重置密码")
        st.sendCode(user, "PASSWORD_RESET", email)
        msg("验证码已发送至 ${maskEmail(email)}，15 分钟内有效")
    }

    route("POST", "/v1/auth/password-reset") {
        val password = body.optString("newPassword")
        checkNewPassword(password, body.optString("confirmPassword"))
        val resetToken = s("resetToken")
        val code = if (resetToken.isNotEmpty()) {
            st.useCode("PASSWORD_RESET") { it.linkToken == resetToken } ?: badRequest("INVALID_TOKEN", "重置链接无效或已过期")
        } else {
            checkSchool(s("schoolCode").ifEmpty { "QCM" })
            val user = st.findAccount(need("identifier", "账号或邮箱")) ?: notFound("账号不存在")
            st.useCode("PASSWORD_RESET") { it.userId == user.id && it.code == s("code") } ?: badRequest("INVALID_CODE", "验证码无效或已过期")
        }
        val user = st.user(code.userId)
        user.password = password
        user.mustChangePassword = false
        st.revokeTokens(user.id)
        msg("密码已重置，请使用新密码登录")
    }

    route("POST", "/v1/auth/email-binding") {
        checkSchool(s("schoolCode").ifEmpty { "QCM" })
        val user = st.findAccount(need("identifier", "账号"))
        if (user == null || user.password != body.optString("password")) fail(401, "INVALID_CREDENTIALS", "账号或密码错误")
        val email = need("email", "邮箱")
        if (!EMAIL.matches(email)) badRequest("INVALID_EMAIL", "邮箱格式不正确")
        if (st.users.values.any { it.id != user.id && (it.email.equals(email, true) || it.pendingEmail.equals(email, true)) }) {
            conflict("DUPLICATE_EMAIL", "该邮箱已绑定其他账号")
        }
        user.pendingEmail = email
        st.sendCode(user, "EMAIL_VERIFICATION", email)
        msg("验证邮件已发送至 ${maskEmail(email)}，请输入邮件中的 6 位验证码或点击邮件链接")
    }

    route("POST", "/v1/auth/email-verification") {
        val token = s("token")
        val code = if (token.isNotEmpty()) {
            st.useCode("EMAIL_VERIFICATION") { it.linkToken == token } ?: badRequest("INVALID_TOKEN", "邮箱验证链接无效或已过期")
        } else {
            val user = st.findAccount(need("identifier", "账号")) ?: notFound("账号不存在")
            st.useCode("EMAIL_VERIFICATION") { it.userId == user.id && it.code == s("code") } ?: badRequest("INVALID_CODE", "邮箱验证码无效或已过期")
        }
        val user = st.user(code.userId)
        user.email = code.email
        user.pendingEmail = null
        msg("邮箱验证成功，请重新登录")
    }

    route("POST", "/v1/auth/password") {
        val user = me
        if (user.password != body.optString("currentPassword")) badRequest("INVALID_PASSWORD", "当前密码不正确")
        val next = body.optString("newPassword")
        checkNewPassword(next)
        if (next == user.password) badRequest("PASSWORD_UNCHANGED", "新密码不能与当前密码相同")
        user.password = next
        user.mustChangePassword = false
        st.revokeTokens(user.id)
        msg("密码已修改，请使用新密码重新登录")
    }

    route("POST", "/v1/users/me/deletion-request") {
        val user = me
        if (user.password != body.optString("password")) badRequest("INVALID_PASSWORD", "密码不正确")
        if (user.status == "DELETION_PENDING") conflict("DELETION_ALREADY_REQUESTED", "已提交注销申请，请勿重复提交")
        user.status = "DELETION_PENDING"
        msg("注销申请已提交，7 天内可撤销")
    }

    route("DELETE", "/v1/users/me/deletion-request") {
        val user = me
        if (user.status != "DELETION_PENDING") conflict("NO_DELETION_REQUEST", "当前没有待处理的注销申请")
        user.status = "ACTIVE"
        msg("已撤销注销申请")
    }
}
