/*
 * Renders the pet shop as one lazy list: a wallet summary, a pinned pet preview, category chips
 * and status banners, followed by catalogue items, the owned wardrobe or the wallet ledger.
 * ShopScreen collects ShopViewModel.state and holds the chosen category, the gift dialog fields,
 * the reset dialog flag and the motion mode as local Compose state. It derives the visible items
 * and the previewed outfit from those values. User actions go back to the view model as load,
 * purchase, tryOn, giftItem, searchGiftRecipients and resetEquipment, either through lambdas or by
 * passing the model itself to child composables. Category strings act as keys in several places,
 * so the tab list and every comparison against it must stay in step.
 */
package com.ralvero.app.ui.shop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.DryCleaning
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel

import com.ralvero.app.data.remote.RemoteMemberProfile
import com.ralvero.app.data.remote.RemotePetItem
import com.ralvero.app.ui.pet.PetMotionMode
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.textPrimary
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.ShopViewModel
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import com.ralvero.app.data.remote.RemoteWalletLedgerEntry
import com.ralvero.app.ui.pet.AnimatedPetStage
import com.ralvero.app.ui.theme.brandMintFill
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.softPink
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textTertiary
import com.ralvero.app.viewmodel.ShopUiState

/**
 * Entry composable for the shop. The opt-ins are needed for stickyHeader and the Material 3 top
 * app bar. All local state below is held with remember, so it lasts only while this composable
 * stays in composition.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ShopScreen(
    onBack: () -> Unit,
    model: ShopViewModel = hiltViewModel(),
) {
    // Recomposes on every new ShopUiState from the view model; the derived values below are keyed
    // on its fields.
    val uiState by model.state.collectAsState()
    // The selected string is compared literally in visibleItems, in the wardrobe and ledger
    // branches and in ShopItemRow, so it must match one entry of categories exactly.
    var selectedCategory by remember { mutableStateOf("全部") }
    // A non-null item opens GiftItemDialog, and setting it back to null closes it.
    var giftItem by remember { mutableStateOf<RemotePetItem?>(null) }
    var giftQuery by remember { mutableStateOf("") }
    var giftMessage by remember { mutableStateOf("") }
    var showResetConfirm by remember { mutableStateOf(false) }
    var motionMode by remember { mutableStateOf(PetMotionMode.STANDARD) }
    // Order here is the chip order. The first entry falls to the else branch of visibleItems, the
    // wardrobe entry switches to owned items, and the ledger entry replaces the item list with
    // wallet entries.
    val categories = listOf("全部", "帽子", "衣服", "配饰", "背景", "特效", "衣柜", "流水")
    // Owned ids as a set for the membership check in each row, rebuilt only when ownedItems
    // changes.
    val ownedItemIds = remember(uiState.ownedItems) { uiState.ownedItems.map { it.id }.toSet() }
    // Trial items override the saved ones for the preview.
    val previewEquipped = remember(uiState.savedEquippedItems, uiState.trialEquippedItems) {
        // Example: saved {HAT: a1, BODY: b2} with trial {HAT: item c3} gives {HAT: c3, BODY: b2}.
        // A trial slot missing from the saved map is added to the result.
        uiState.savedEquippedItems.toMutableMap().apply {
            uiState.trialEquippedItems.forEach { (slot, item) -> put(slot, item.id) }
        }.toMap()
    }

    // The view model is called only from the confirm button; both dismiss paths just clear the
    // flag.
    if (showResetConfirm) {
        AlertDialog(
            onDismissRequest = { showResetConfirm = false },
            title = { Text("重置装扮") },
            text = { Text("将卸下所有已装备装扮，衣柜物品不会被删除。确定继续吗？") },
            confirmButton = {
                Button(
                    onClick = {
                        showResetConfirm = false
                        model.resetEquipment()
                    },
                ) {
                    Text("确认重置")
                }
            },
            dismissButton = {
                TextButton(onClick = { showResetConfirm = false }) {
                    Text("取消")
                }
            },
        )
    }
    // Matching is case-insensitive through uppercase, so a slot of "head" lands under hats. A slot
    // type outside every list appears only under the first tab. The block is keyed on ownedItems
    // as well because the wardrobe tab returns that list directly.
    val visibleItems = remember(selectedCategory, uiState.items, uiState.ownedItems) {
        when (selectedCategory) {
            "帽子" -> uiState.items.filter { it.slotType.uppercase() in listOf("HAT", "HEAD") }
            "衣服" -> uiState.items.filter { it.slotType.uppercase() in listOf("BODY", "CLOTHES", "SKIN") }
            "背景" -> uiState.items.filter { it.slotType.uppercase() in listOf("BACKGROUND", "SCENE") }
            "特效" -> uiState.items.filter { it.slotType.uppercase() in listOf("EFFECT", "HALO") }
            "配饰" -> uiState.items.filter { it.slotType.uppercase() in listOf("FACE", "GLASSES", "MASK", "ACCESSORY", "JEWELRY", "HAND", "BACK") }
            "衣柜" -> uiState.ownedItems
            "流水" -> emptyList()
            else -> uiState.items
        }
    }

    // Runs load once when the screen enters composition; the Unit key stops recompositions from
    // repeating it.
    LaunchedEffect(Unit) { model.load() }

    // The dialog works on the captured item. Gifting and dismissing both clear the item, query and
    // message, so the next dialog starts empty. The gift lambda does not wait for any result from
    // giftItem before closing.
    giftItem?.let { item ->
        GiftItemDialog(
            item = item,
            query = giftQuery,
            message = giftMessage,
            recipients = uiState.giftRecipients,
            onQueryChange = { giftQuery = it },
            onMessageChange = { giftMessage = it },
            onSearch = { model.searchGiftRecipients(giftQuery) },
            onGift = { profile ->
                model.giftItem(item.id, profile.id, giftMessage)
                giftItem = null
                giftQuery = ""
                giftMessage = ""
            },
            onDismiss = {
                giftItem = null
                giftQuery = ""
                giftMessage = ""
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("长理币小铺") },
                navigationIcon = { BackNavigationIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = brandGreen,
                    navigationIconContentColor = cardWhite,
                    titleContentColor = cardWhite,
                ),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // List order is summary, pinned preview, tabs, then loading and banners, then the
            // tab's content and the footer. Items carry no keys, so they are identified by
            // position.
            item { ShopHeader(uiState) }
            // Sticky, so the preview stays pinned at the top while the catalogue scrolls beneath
            // it and tried-on items stay in view.
            stickyHeader {
                PreviewHeader(
                    previewEquipped = previewEquipped,
                    uiState = uiState,
                    motionMode = motionMode,
                    onMotionModeChange = { motionMode = it },
                    model = model,
                )
            }
            item {
                CategoryTabs(
                    categories = categories,
                    selectedCategory = selectedCategory,
                    onCategorySelected = { selectedCategory = it },
                )
            }
            // The loading, message and error rows are independent, so more than one can appear at
            // once.
            if (uiState.isLoading) item { LoadingCard() }
            uiState.message?.let { item { MessageBanner(it) } }
            uiState.error?.let { item { ErrorBanner(it) } }
            // Reset controls appear only in the wardrobe tab.
            if (selectedCategory == "衣柜") {
                item {
                    WardrobeActions(
                        uiState = uiState,
                        onResetClick = { showResetConfirm = true },
                    )
                }
            }
            if (selectedCategory == "流水") {
                // A null wallet counts as an empty ledger. Unlike the item branch below, this
                // empty line is shown whether or not loading is in progress.
                val ledger = uiState.wallet?.ledger.orEmpty()
                if (ledger.isEmpty()) item { EmptyShopLine("暂无撒币或购买流水。") }
                // Adds one lazy item per entry, in the ledger's own order.
                ledger.forEach { entry -> item { LedgerRow(entry) } }
            } else {
                // The empty notice waits for loading to finish, so a load in progress shows only
                // the spinner.
                if (!uiState.isLoading && visibleItems.isEmpty()) {
                    item { EmptyShopLine("当前分类暂无装扮。") }
                }
                visibleItems.forEach { shopItem ->
                    item {
                        ShopItemRow(
                            item = shopItem,
                            ownedItemIds = ownedItemIds,
                            model = model,
                            selectedCategory = selectedCategory,
                            uiState = uiState,
                            onGiftClick = { giftItem = it },
                        )
                    }
                }
            }
            item { ShopFooter() }
        }
    }
}

/**
 * Maps a slot type, ignoring case, to the tile icon. The groups follow the hat, clothes,
 * background and effect tabs. Every other slot, the accessory group included, gets the last icon.
 */
internal fun itemIcon(item: RemotePetItem): ImageVector {
    return when (item.slotType.uppercase()) {
        "HAT", "HEAD" -> Icons.Filled.Checkroom
        "BODY", "CLOTHES", "SKIN" -> Icons.Filled.DryCleaning
        "BACKGROUND", "SCENE" -> Icons.Filled.Landscape
        "EFFECT", "HALO" -> Icons.Filled.AutoAwesome
        else -> Icons.Filled.Diamond
    }
}

/**
 * Draws one item card. owned decides the buttons: an unowned item shows purchase and try-on, and
 * an owned one shows try-on and gift. trial changes only the try-on label. The caller supplies all
 * three actions.
 */
@Composable
internal fun PetItemCard(
    item: RemotePetItem,
    owned: Boolean,
    trial: Boolean,
    onPurchase: () -> Unit,
    onTryOn: () -> Unit,
    onGift: () -> Unit,
) {
    // Only RARE, EPIC and LEGENDARY count as rare, ignoring case. This flag switches the card,
    // title, body, tile, icon and price colors together and adds a prefix to the name.
    val rare = item.rarity.equals("RARE", true) || item.rarity.equals("EPIC", true) || item.rarity.equals("LEGENDARY", true)
    val background = if (rare) Color(0xFF111111) else cardWhite
    val titleColor = if (rare) Color(0xFFFFD166) else textPrimary
    val bodyColor = if (rare) Color.White.copy(alpha = 0.76f) else textSecondary
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = background),
        shape = androidx.compose.material3.MaterialTheme.shapes.medium,
        border = CardDefaults.outlinedCardBorder(enabled = false),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(
                modifier = Modifier.size(52.dp),
                shape = androidx.compose.material3.MaterialTheme.shapes.medium,
                color = if (rare) Color(0x33FFD166) else androidx.compose.material3.MaterialTheme.colorScheme.primaryContainer,
            ) {
                petItemIcon(item, rare)
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                val name = item.name
                Text(
                    text = if (rare) "神话稀有 · $name" else name,
                    color = titleColor,
                    style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "${slotLabel(item.slotType)} · ${rarityLabel(item.rarity)}",
                    color = bodyColor,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
                // Owned items show a fixed owned label instead of a price. The currency check is
                // exact and case-sensitive: COIN shows the coin name, and any other code is shown
                // as is, so price 30 with GEM reads "30 GEM".
                Text(
                    text = if (owned) "已拥有" else "${item.price} ${if (item.currencyType == "COIN") "长理币" else item.currencyType} · ${if (rare) "稀有饰品可购买" else "基础饰品"}",
                    color = if (rare) Color(0xFFFFD166) else brandGreen,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
                if (!owned) {
                    FilledTonalButton(
                        onClick = onPurchase,
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                    ) {
                        Text("购买")
                    }
                }
                OutlinedButton(
                    onClick = onTryOn,
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                ) {
                    // The label follows the trial flag, but pressing the button always calls
                    // onTryOn, whatever the flag.
                    Text(if (trial) "已试穿" else "试穿")
                }
                if (owned) {
                    TextButton(
                        onClick = onGift,
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                    ) {
                        Text("赠送")
                    }
                }
            }
        }
    }
}

/**
 * Picks a recipient for gifting an owned item. There is no confirm button: each listed member has
 * its own gift button, and the caller's onGift does the transfer. The caller owns the query and
 * message text; this dialog only shows them and reports edits.
 */
@Composable
private fun GiftItemDialog(
    item: RemotePetItem,
    query: String,
    message: String,
    recipients: List<RemoteMemberProfile>,
    onQueryChange: (String) -> Unit,
    onMessageChange: (String) -> Unit,
    onSearch: () -> Unit,
    onGift: (RemoteMemberProfile) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("赠送 ${item.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "赠送后该物品会从你的衣柜转移给接收成员；如已装备，会先自动卸下。",
                    color = textSecondary,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An edit that would go past 40 characters is dropped whole, so pasting beyond
                    // the limit leaves the earlier text unchanged.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { if (it.length <= 40) onQueryChange(it) },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("搜索可接收物品的成员") },
                        singleLine = true,
                    )
                    // Search needs at least two characters after trimming; " a " trims to "a" and
                    // the button stays disabled.
                    TextButton(onClick = onSearch, enabled = query.trim().length >= 2) {
                        Text("搜索")
                    }
                }
                // Follows the same drop-whole rule as the query, with an 80-character limit.
                OutlinedTextField(
                    value = message,
                    onValueChange = { if (it.length <= 80) onMessageChange(it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("赠送留言（可选）") },
                    singleLine = true,
                )
                // Only the first five recipients are listed; any further results are not shown.
                recipients.take(5).forEach { profile ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(profile.displayName, fontWeight = FontWeight.SemiBold)
                            // Falls back from class name to college name, then to a generic member
                            // label when both are null.
                            Text(
                                profile.className ?: profile.collegeName ?: "成员",
                                color = textSecondary,
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            )
                        }
                        FilledTonalButton(onClick = { onGift(profile) }) {
                            Text("赠送")
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}

@Composable
internal fun EmptyShopLine(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        color = textSecondary,
        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
    )
}

/**
 * Gives a display label for a rarity, ignoring case. Any unknown or blank value gets the basic
 * label, which matches PetItemCard's rare test treating such values as not rare.
 */
private fun rarityLabel(rarity: String): String {
    return when (rarity.uppercase()) {
        "RARE" -> "稀有"
        "EPIC" -> "史诗"
        "LEGENDARY" -> "传说"
        else -> "基础"
    }
}

/**
 * Gives a display label for a slot, ignoring case. FACE and GLASSES share one label. An unlisted
 * slot is shown as its raw string, so "BODY" stays "BODY", and only a blank slot gets the generic
 * decoration label.
 */
private fun slotLabel(slot: String): String {
    return when (slot.uppercase()) {
        "HAT", "HEAD" -> "帽子"
        "FACE", "GLASSES" -> "眼镜"
        "MASK" -> "面具"
        "JEWELRY" -> "首饰"
        else -> slot.ifBlank { "装饰" }
    }
}

@Composable
private fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
    }
}

/**
 * Wallet and pet summary card at the top of the list.
 */
@Composable
private fun LazyItemScope.ShopHeader(uiState: ShopUiState) {
    // rememberUpdatedState hands over one State object whose value follows the latest uiState, so
    // the card reads current values through it. The result is invoked with this item scope.
    ShopHeaderCard(rememberUpdatedState(uiState)).invoke(this)
}

/**
 * Body of the header card: coin balance, active pet and wardrobe size.
 */
internal class ShopHeaderCardBody(
    private val state: State<ShopUiState>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Reading state.value inside invoke makes this body recompose when the wrapped ShopUiState
        // changes.
        val uiState = state.value
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A missing wallet shows a balance of 0.
            Text(
                text = "${uiState.wallet?.coinBalance ?: 0} 长理币",
                color = brandGreen,
                style = androidx.compose.material3.MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            // A blank pet name uses a default label. With no pet at all, a no-active-pet line
            // replaces the whole text.
            Text(
                text = uiState.pet?.let { pet -> "当前萌伴 ${pet.name.ifBlank { "校园萌伴" }} · Lv.${pet.level}" } ?: "暂无出战萌伴",
                color = textPrimary,
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            )
            // Counts saved equipment only; items that are just being tried on are not included.
            Text(
                text = "衣柜 ${uiState.ownedItems.size} 件 · 已穿戴 ${uiState.savedEquippedItems.size} 件",
                color = textSecondary,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Sticky preview of the saved outfit with the trial items on top, the motion toggle and, while
 * something is tried on, the confirm and cancel buttons.
 */
@Composable
private fun PreviewHeader(
    previewEquipped: Map<String, String>,
    uiState: ShopUiState,
    motionMode: PetMotionMode,
    onMotionModeChange: (PetMotionMode) -> Unit,
    model: ShopViewModel,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With no pet, the species code is empty and health defaults to HEALTHY. The stage
            // receives the merged preview map and does not react to clicks here.
            AnimatedPetStage(
                speciesCode = uiState.pet?.speciesCode.orEmpty(),
                modifier = Modifier.fillMaxWidth(),
                height = 220.dp,
                equipped = previewEquipped,
                health = uiState.pet?.healthState ?: "HEALTHY",
                mode = motionMode,
                clickable = false,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Trial item names are joined in the map's iteration order and cut to one line
                // with an ellipsis.
                Text(
                    text = if (uiState.trialEquippedItems.isEmpty()) "当前穿戴" else "试穿中：${uiState.trialEquippedItems.values.joinToString("、") { it.name }}",
                    color = textSecondary,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The toggle sends OFF to STANDARD and any other mode to OFF.
                IconButton(onClick = { onMotionModeChange(if (motionMode == PetMotionMode.OFF) PetMotionMode.STANDARD else PetMotionMode.OFF) }) {
                    // Passes a State that follows the latest motionMode.
                    ShopScreenMotionIcon(rememberUpdatedState(motionMode)).invoke()
                }
            }
            // Confirm and cancel appear only while at least one item is being tried on. Confirm is
            // disabled during loading; cancel stays enabled.
            if (uiState.trialEquippedItems.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = ShopScreenConfirmEquipment(model), enabled = !uiState.isLoading) { Text("确认装扮") }
                    OutlinedButton(onClick = ShopScreenCancelTryOn(model)) { Text("取消试穿") }
                }
            }
        }
    }
}

@Composable
private fun CategoryTabs(
    categories: List<String>,
    selectedCategory: String,
    onCategorySelected: (String) -> Unit,
) {
    // Selection is plain string equality with selectedCategory. Clicking the current chip reports
    // the same category again.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        categories.forEach { category ->
            item {
                FilterChip(
                    selected = category == selectedCategory,
                    onClick = { onCategorySelected(category) },
                    label = { Text(category) },
                )
            }
        }
    }
}

/**
 * Shows an inline spinner row, which ShopScreen adds while uiState.isLoading is true.
 */
@Composable
internal fun LoadingCard() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = brandGreen)
        Spacer(modifier = Modifier.width(8.dp))
        Text("加载中…", color = textSecondary, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
    }
}

/**
 * The message and error banners differ only in fill and text colors; ShopScreen shows each one
 * when its field is non-null.
 */
@Composable
private fun MessageBanner(text: String) {
    Surface(modifier = Modifier.fillMaxWidth(), color = brandMintFill, shape = androidx.compose.material3.MaterialTheme.shapes.small) {
        Text(text, modifier = Modifier.padding(12.dp), color = successGreen, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun ErrorBanner(text: String) {
    Surface(modifier = Modifier.fillMaxWidth(), color = softPink, shape = androidx.compose.material3.MaterialTheme.shapes.small) {
        Text(text, modifier = Modifier.padding(12.dp), color = errorRed, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
    }
}

/**
 * Wardrobe tab actions: what is owned and worn, and the reset (confirmed by the caller's dialog).
 */
@Composable
private fun WardrobeActions(
    uiState: ShopUiState,
    onResetClick: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "已拥有 ${uiState.ownedItems.size} 件，已穿戴 ${uiState.savedEquippedItems.size} 件",
            color = textSecondary,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f),
        )
        // Enabled only when nothing is loading and at least one item is saved as equipped. Items
        // that are only being tried on do not enable it.
        OutlinedButton(onClick = onResetClick, enabled = !uiState.isLoading && uiState.savedEquippedItems.isNotEmpty()) {
            Text("重置装扮")
        }
    }
}

/**
 * Shows one wallet ledger entry: its title, a truncated time and a signed amount.
 */
@Composable
private fun LedgerRow(entry: RemoteWalletLedgerEntry) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(entry.title, color = textPrimary, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
            // Keeps at most the first 16 characters of createdAt; a shorter string is shown whole.
            Text(entry.createdAt.take(16), color = textTertiary, style = androidx.compose.material3.MaterialTheme.typography.labelSmall)
        }
        // A positive amount gets a leading plus and the success color. Zero shows as 0, also in
        // the success color. A negative amount keeps its minus sign and uses the error color.
        Text(
            text = if (entry.amount > 0) "+${entry.amount}" else entry.amount.toString(),
            color = if (entry.amount >= 0) successGreen else errorRed,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Joins a catalogue (or wardrobe) item to [PetItemCard]: everything in the wardrobe tab is owned.
 */
@Composable
private fun ShopItemRow(
    item: RemotePetItem,
    ownedItemIds: Set<String>,
    model: ShopViewModel,
    selectedCategory: String,
    uiState: ShopUiState,
    onGiftClick: (RemotePetItem) -> Unit,
) {
    // trial matches by id against every tried-on item, so it holds whichever slot the item was
    // tried in. Purchase and try-on go straight to the view model; gift only opens ShopScreen's
    // dialog.
    PetItemCard(
        item = item,
        owned = selectedCategory == "衣柜" || item.id in ownedItemIds,
        trial = uiState.trialEquippedItems.values.any { it.id == item.id },
        onPurchase = { model.purchase(item.id) },
        onTryOn = { model.tryOn(item) },
        onGift = { onGiftClick(item) },
    )
}

/**
 * Static hint at the end of the list, shown in every tab.
 */
@Composable
private fun ShopFooter() {
    Text(
        text = "长理币来自每日任务与成长奖励；试穿不扣币，确认装扮前需先购买。",
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        color = textTertiary,
        style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
    )
}

/**
 * The slot icon inside the item card's tile, gold on rare items.
 */
@Composable
private fun petItemIcon(item: RemotePetItem, rare: Boolean) {
    // contentDescription reuses the slot label, so unlisted slots are described by their raw slot
    // string.
    Icon(
        imageVector = itemIcon(item),
        contentDescription = slotLabel(item.slotType),
        modifier = Modifier.padding(12.dp),
        tint = if (rare) Color(0xFFFFD166) else brandGreen,
    )
}
