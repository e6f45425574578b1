/*
 * Immutable snapshot of the shop screen's data: remote wallet, pet, item lists, gift recipients
 * and try-on session, along with a loading flag and optional message or error text.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteMemberProfile
import com.ralvero.app.data.remote.RemotePetItem
import com.ralvero.app.data.remote.RemotePetProfile
import com.ralvero.app.data.remote.RemoteTryOnSession
import com.ralvero.app.data.remote.RemoteWalletSnapshot

/**
 * Every field has a default, so ShopUiState() is an idle, empty state. savedEquippedItems stores
 * plain strings, while trialEquippedItems stores full RemotePetItem objects under its keys.
 */
data class ShopUiState(
    val isLoading: Boolean = false,
    val wallet: RemoteWalletSnapshot? = null,
    val pet: RemotePetProfile? = null,
    val items: List<RemotePetItem> = emptyList(),
    val ownedItems: List<RemotePetItem> = emptyList(),
    val giftRecipients: List<RemoteMemberProfile> = emptyList(),
    val tryOnSession: RemoteTryOnSession? = null,
    val savedEquippedItems: Map<String, String> = emptyMap(),
    val trialEquippedItems: Map<String, RemotePetItem> = emptyMap(),
    val message: String? = null,
    val error: String? = null
)
