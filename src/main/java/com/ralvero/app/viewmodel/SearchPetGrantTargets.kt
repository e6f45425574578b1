package com.ralvero.app.viewmodel

suspend fun OperationsViewModel.searchPetGrantTargets(query: String) {
    val normalized = query.trim()
    // Length is counted after trimming, so " a " is rejected as one character without a network
    // call.
    if (normalized.length < 2) {
        _adminState.value = _adminState.value.copy(
            actionMessage = "请输入至少2个字符搜索成员"
        )
        return
    }

    val token = authRepository.getAccessToken()
    if (token.isBlank()) {
        _adminState.value = _adminState.value.copy(
            actionError = "登录状态已失效，请重新登录"
        )
        return
    }

    // Success replaces the results and clears the error; failure keeps earlier results and sets
    // only the error.
    apiClient.searchMembers(token = token, query = normalized)
        .onSuccess { members ->
            _adminState.value = _adminState.value.copy(
                petGrantTargetResults = members,
                actionMessage = "请选择接收成员",
                actionError = null
            )
        }
        .onFailure { error ->
            _adminState.value = _adminState.value.copy(
                actionError = error.message ?: "成员搜索失败"
            )
        }
}
