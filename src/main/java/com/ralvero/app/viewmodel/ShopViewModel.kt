/*
 * Holds the pet shop screen's state in one StateFlow and drives it through server calls: a full
 * reload of wallet, active pet, catalogue and owned items, plus purchase, try-on, confirm, reset,
 * member search and gifting. Each action reads the access token from AuthRepository and stops with
 * an error when it is blank. Otherwise it calls a QcmApiClient extension that returns a Result and
 * writes the outcome back by copying the current state. Purchase, confirm, reset and gift end by
 * calling load with their success message, so the fresh state keeps that message. Try-on keeps an
 * unsaved per-slot overlay on top of the saved equipment until it is confirmed, cancelled or
 * dropped by a reload.
 */
package com.ralvero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvero.app.data.remote.QcmApiClient
import com.ralvero.app.data.remote.RemotePetItem
import com.ralvero.app.data.remote.confirmPetEquipment
import com.ralvero.app.data.remote.getActivePet
import com.ralvero.app.data.remote.getWallet
import com.ralvero.app.data.remote.giftPetItem
import com.ralvero.app.data.remote.listPetItems
import com.ralvero.app.data.remote.purchasePetItem
import com.ralvero.app.data.remote.resetPetEquipment
import com.ralvero.app.data.remote.searchMembers
import com.ralvero.app.data.remote.tryOnPetItems
import com.ralvero.app.data.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ShopViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val apiClient: QcmApiClient,
) : ViewModel() {
    /**
     * Every method replaces the whole value, mostly through copy, and the UI only sees the
     * read-only view below.
     */
    private val _state = MutableStateFlow(ShopUiState())
    val state: StateFlow<ShopUiState> = _state.asStateFlow()

    /**
     * Reloads wallet, pet and items; [message] is the result of the action that asked for the
     * reload, and stays shown through it.
     */
    fun load(message: String? = null) {
        viewModelScope.launch {
            // The old data stays visible while loading; the caller's message is set here so it
            // shows during the reload as well as after it.
            _state.value = _state.value.copy(isLoading = true, error = null, message = message)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                // A blank token replaces the whole state, so wallet, pet and item lists are
                // discarded along with any try-on.
                _state.value = ShopUiState(error = "登录状态已失效，请重新登录")
                return@launch
            }
            // Each request falls back to an empty value on failure
            val wallet = apiClient.getWallet(token).getOrNull()
            // The four requests run one after another in this coroutine, and one failing does not
            // stop the rest.
            val activePet = apiClient.getActivePet(token).getOrNull()
            val items = apiClient.listPetItems(token).getOrElse { emptyList() }
            // The call with true fills ownedItems, which confirmEquipment checks trial items
            // against; savedEquippedItems maps slot to item id.
            val owned = apiClient.listPetItems(token, true).getOrElse { emptyList() }
            // A new state object rather than a copy, so every reload clears the try-on session,
            // trial items and gift recipients.
            _state.value = ShopUiState(
                wallet = wallet,
                pet = activePet,
                items = items,
                ownedItems = owned,
                savedEquippedItems = activePet?.equippedItems.orEmpty(),
                message = message,
            )
        }
    }

    fun purchase(itemId: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, message = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(isLoading = false, error = "登录状态已失效，请重新登录")
                return@launch
            }
            // isLoading stays set on success because load runs next and replaces the state.
            apiClient.purchasePetItem(token, itemId)
                .onSuccess {
                    _state.value = _state.value.copy(message = it)
                    load(it)
                }
                .onFailure {
                    _state.value = _state.value.copy(isLoading = false, error = it.message ?: "购买失败")
                }
        }
    }

    fun tryOn(item: RemotePetItem) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, message = null)
            val token = authRepository.getAccessToken()
            // The pet id is blank when no active pet was loaded, and try-on needs it for the
            // request.
            val petId = _state.value.pet?.id.orEmpty()
            if (token.isBlank() || petId.isBlank()) {
                _state.value = _state.value.copy(isLoading = false, error = "无法试装：登录或宠物状态无效")
                return@launch
            }
            val currentTryOn = _state.value.trialEquippedItems
            val slot = item.slotType
            // The trial map holds slot to item objects, while the saved map holds slot to item
            // ids.
            val nextTryOn = currentTryOn.toMutableMap()
            // Trying on the item already in its slot takes it off again
            if (nextTryOn[slot]?.id == item.id) {
                nextTryOn.remove(slot)
            } else {
                nextTryOn[slot] = item
            }
            val saved = _state.value.savedEquippedItems
            val equippedMap = saved.toMutableMap()
            // Trial items override saved ones per slot; for example saved {A→"s1", B→"s2"} plus
            // trial {A→t1} gives {A→t1.id, B→"s2"}.
            nextTryOn.forEach { (slotType, trialItem) -> equippedMap[slotType] = trialItem.id }
            // associateBy keeps the last entry for a repeated id, so an owned entry wins over its
            // catalogue copy.
            val allItems = (_state.value.items + _state.value.ownedItems).associateBy { it.id }
            // Ids found in neither list are dropped, so the server receives only items the screen
            // has loaded.
            val equippedList = equippedMap.values.mapNotNull { allItems[it] }
            // The full outfit is sent, not just the changed item; the new trial map is stored only
            // on success, so a failed try-on keeps the previous one.
            apiClient.tryOnPetItems(token, petId, equippedList)
                .onSuccess {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        tryOnSession = it,
                        trialEquippedItems = nextTryOn,
                        message = if (nextTryOn.isEmpty()) "已还原到当前穿戴" else "已试装 ${item.name}，确认后保存",
                    )
                }
                .onFailure {
                    _state.value = _state.value.copy(isLoading = false, error = it.message ?: "试装失败")
                }
        }
    }

    /**
     * Local only: no server call is made and savedEquippedItems is untouched, so the next tryOn
     * starts again from the saved outfit.
     */
    fun cancelTryOn() {
        _state.value = _state.value.copy(
            tryOnSession = null,
            trialEquippedItems = emptyMap(),
            message = "已取消试装，恢复当前穿戴",
            error = null,
        )
    }

    fun confirmEquipment() {
        viewModelScope.launch {
            // A session id exists only after a successful tryOn; cancelTryOn and confirm clear it.
            val session = _state.value.tryOnSession?.sessionId.orEmpty()
            val token = authRepository.getAccessToken()
            if (token.isBlank() || session.isBlank()) {
                _state.value = _state.value.copy(error = "暂无可确认的试装")
                return@launch
            }
            // Only trial items are checked, against ownedItems as of the last load; items already
            // in the saved outfit are not checked.
            val unowned = _state.value.trialEquippedItems.values.filter { item ->
                _state.value.ownedItems.none { it.id == item.id }
            }
            // Any unowned item blocks the whole save and lists every such name, without a server
            // call.
            if (unowned.isNotEmpty()) {
                _state.value = _state.value.copy(
                    error = "尚未拥有：${unowned.joinToString("、") { it.name }}，请先购买/解锁"
                )
                return@launch
            }
            _state.value = _state.value.copy(isLoading = true, error = null, message = null)
            apiClient.confirmPetEquipment(token, session)
                .onSuccess {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        message = it,
                        tryOnSession = null,
                        trialEquippedItems = emptyMap(),
                    )
                    // The trial overlay is cleared before the reload, so it is gone even if the
                    // reload's requests fail.
                    load(it)
                }
                .onFailure {
                    _state.value = _state.value.copy(isLoading = false, error = it.message ?: "保存装扮失败")
                }
        }
    }

    fun resetEquipment() {
        viewModelScope.launch {
            val token = authRepository.getAccessToken()
            val petId = _state.value.pet?.id.orEmpty()
            if (token.isBlank() || petId.isBlank()) {
                _state.value = _state.value.copy(error = "无法恢复：登录或萌伴状态无效")
                return@launch
            }
            _state.value = _state.value.copy(isLoading = true, error = null, message = null)
            // On success the reload drops trialEquippedItems as well, since load builds a fresh
            // state.
            apiClient.resetPetEquipment(token, petId)
                .onSuccess {
                    _state.value = _state.value.copy(isLoading = false, tryOnSession = null, message = it)
                    load(it)
                }
                .onFailure {
                    _state.value = _state.value.copy(isLoading = false, error = it.message ?: "恢复默认装扮失败")
                }
        }
    }

    fun searchGiftRecipients(query: String) {
        viewModelScope.launch {
            val keyword = query.trim()
            // The length is checked on the trimmed query before the token is read, so a
            // one-character input shows a hint and leaves recipients and error as they were.
            if (keyword.length < 2) {
                _state.value = _state.value.copy(
                    message = "请输入至少2个字符搜索接收成员",
                )
                return@launch
            }
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(error = "登录状态已失效，请重新登录")
                return@launch
            }
            apiClient.searchMembers(token, keyword)
                .onSuccess {
                    // Results replace the previous recipient list, and an empty result gets its
                    // own message.
                    _state.value = _state.value.copy(
                        giftRecipients = it,
                        message = if (it.isEmpty()) "没有找到可赠送成员" else "请选择接收成员",
                        error = null,
                    )
                }
                .onFailure {
                    _state.value = _state.value.copy(error = it.message ?: "成员搜索失败")
                }
        }
    }

    fun giftItem(itemId: String, receiverUserId: String, message: String = "") {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null, message = null)
            val token = authRepository.getAccessToken()
            if (token.isBlank()) {
                _state.value = _state.value.copy(isLoading = false, error = "登录状态已失效，请重新登录")
                return@launch
            }
            // The optional message is passed as given, including the empty default.
            apiClient.giftPetItem(token, itemId, receiverUserId, message)
                .onSuccess {
                    // Clearing recipients here ends the gift picker at once, before load finishes.
                    _state.value = _state.value.copy(
                        isLoading = false,
                        giftRecipients = emptyList(),
                        message = it,
                    )
                    load(it)
                }
                .onFailure {
                    _state.value = _state.value.copy(isLoading = false, error = it.message ?: "赠送失败")
                }
        }
    }
}
