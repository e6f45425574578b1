package com.ralvero.app.data.remote

/**
 * The coin balance with its ledger, newest entry first; an empty instance is an empty wallet.
 */
data class RemoteWalletSnapshot(
    val coinBalance: Int = 0,
    val ledger: List<RemoteWalletLedgerEntry> = emptyList(),
)

/**
 * One coin movement: amount is signed (purchases and gifts negative, rewards positive).
 */
data class RemoteWalletLedgerEntry(
    val id: String,
    val amount: Int,
    val title: String,
    val createdAt: String,
)
