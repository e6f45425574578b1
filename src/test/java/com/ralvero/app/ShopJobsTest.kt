/*
 * Each test opens the coin shop through openShop, which signs in, taps the home shortcut and waits
 * until both the balance and the current-pet summary have loaded. Item cards are then operated
 * through clickAfter, which picks the button that follows a card's label in tree order. Results
 * are checked on screen and then on the server: wallet reads the coin balance and owned lists the
 * owned item ids. In the seeded data, student01 starts with 500 coins and one owned, worn item,
 * while student02 has 80.
 */
package com.ralvero.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ralvero.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The coin shop (SHOP1-SHOP8), opened from the student home's 长理币小铺 shortcut. */
@RunWith(RobolectricTestRunner::class)
class ShopJobsTest : AppTestSupport() {

    private fun openShop(account: String = "student01"): MainActivity = launch().apply {
        loginAs(account)
        waitFor("校园成长 · 首页")
        tap("长理币小铺")
        // Partial matches are used because the balance and pet level differ between accounts.
        waitUntil("shop loaded") { hasContaining(" 长理币") && hasContaining("当前萌伴 ") }
    }

    @Test
    fun shop1_shop2_shop8_categoriesBuyWardrobeAndLedger() {
        val a = openShop()
        a.waitFor("500 长理币")
        a.waitFor("当前萌伴 小星 · Lv.3")
        a.waitFor("衣柜 1 件 · 已穿戴 1 件")
        a.tap("帽子")
        a.waitUntil("hats only") { has("学士帽") && has("星星发箍") && !has("校园卫衣") }
        a.tap("全部")
        // The purchase costs 120 coins, so 500 − 120 gives the 380 waited for next and the -120
        // line in the ledger.
        a.clickAfter("学士帽", "购买")
        a.waitFor("380 长理币")
        // The purchase's message outlives the reload that follows it.
        assertTrue(a.hasContaining("购买完成："))
        a.tap("衣柜")
        a.waitUntil("wardrobe") { has("学士帽") && has("圆框眼镜") && !has("校园卫衣") }
        // Scrolls the first horizontally scrollable node 600 px to the right before 流水 is tapped;
        // idle lets the scroll and recomposition settle.
        a.nodes().first { it.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange) != null }
            .config[SemanticsActions.ScrollBy].action!!.invoke(600f, 0f); idle()
        a.tap("流水")
        a.waitUntil("ledger") { has("购买 学士帽") && has("-120") && has("开学礼包") }
        assertEquals(380, wallet("student01"))
        assertTrue("item-1" in owned("student01"))
    }

    @Test
    fun shop2_insufficientBalanceIsRefused() {
        val a = openShop("student02")
        a.waitFor("80 长理币")
        // The card is found by its rarity label; the item costs 300 against a balance of 80, which
        // the refusal message states.
        a.clickAfter("神话稀有 · 彩虹光环", "购买")
        a.waitFor("金币不足：需要 300，当前余额 80")
        // The refusal leaves the balance unchanged both on screen and on the server, and grants no
        // item.
        assertTrue(a.has("80 长理币"))
        assertEquals(80, wallet("student02"))
        assertTrue("item-6" !in owned("student02"))
    }

    @Test
    fun shop3_shop4_shop5_tryOnCancelAndConfirmOwnedOutfit() {
        val a = openShop()
        a.clickAfter("学士帽", "试穿")
        a.waitFor("试穿中：学士帽")
        a.waitFor("已试装 学士帽，确认后保存")
        a.tap("确认装扮")
        // A try-on of an item that isn't owned can't be saved, so confirming shows this message
        // instead.
        a.waitFor("尚未拥有：学士帽，请先购买/解锁")
        a.tap("取消试穿")
        // Cancelling the try-on returns the preview to what is currently worn.
        a.waitUntil("try-on cancelled") { has("当前穿戴") && has("已取消试装，恢复当前穿戴") }
        a.clickAfter("学士帽", "购买")
        a.waitFor("380 长理币")
        a.clickAfter("学士帽", "试穿")
        a.waitFor("试穿中：学士帽")
        a.tap("确认装扮")
        // After buying, two items are owned and both worn: the new hat and the glasses already on.
        a.waitFor("衣柜 2 件 · 已穿戴 2 件")
        assertTrue(a.has("装扮已保存"))
        val equipped = serverGet("/v1/pets/me", serverLogin("student01")).getJSONObject("data").getJSONObject("equippedItems")
        // The hat goes into the HEAD slot while the seeded glasses stay in GLASSES.
        assertEquals(listOf("item-1", "item-5"), listOf(equipped.getString("HEAD"), equipped.getString("GLASSES")))
    }

    @Test
    fun shop6_resetEquipmentThroughItsConfirmDialog() {
        val a = openShop()
        a.tap("衣柜")
        a.waitFor("已拥有 1 件，已穿戴 1 件")
        a.tap("重置装扮")
        a.waitFor("将卸下所有已装备装扮，衣柜物品不会被删除。确定继续吗？")
        a.tap("确认重置")
        a.waitFor("已拥有 1 件，已穿戴 0 件")
        assertTrue(a.has("已恢复默认装扮"))
        // After a reset, the pet's equippedItems object on the server has no entries.
        assertEquals(0, serverGet("/v1/pets/me", serverLogin("student01")).getJSONObject("data").getJSONObject("equippedItems").length())
    }

    @Test
    fun shop7_giftMovesTheWornItemToTheRecipient() {
        val a = openShop()
        a.tap("衣柜")
        a.clickAfter("圆框眼镜", "赠送")
        a.waitFor("赠送 圆框眼镜")
        a.type("搜索可接收物品的成员", "王晓")
        a.tap("搜索")
        a.waitFor("王晓雨")
        a.type("赠送留言（可选）", "生日快乐")
        // The anchor here is the recipient's name, so the 赠送 picked is the button in that
        // recipient's row, not the dialog's title.
        a.clickAfter("王晓雨", "赠送")
        a.waitFor("衣柜 0 件 · 已穿戴 0 件")
        assertTrue(a.has("已将「圆框眼镜」赠送给 王晓雨") && a.has("500 长理币"))
        // A gift moves the item without any change in coins.
        assertEquals(500, wallet("student01"))
        assertTrue("item-5" !in owned("student01") && "item-5" in owned("student03"))
        val notices = serverGet("/v1/notifications", serverLogin("student03")).getJSONArray("data")
        // The recipient gets a notification holding the sender's name, the item and the message
        // typed above.
        assertTrue(notices.toString().contains("张同学 送给你「圆框眼镜」：生日快乐"))
    }

    /** The first clickable [text] after the node that shows [anchor] (an item card's own button). */
    private fun MainActivity.clickAfter(anchor: String, text: String) {
        // Waiting first makes sure the anchor is in the tree; nodes come in tree order, so
        // dropping all nodes before the anchor and taking the first clickable node with text
        // leaves the button inside that card.
        waitFor(anchor)
        val all = nodes()
        all.drop(all.indexOfFirst { n -> n.texts().contains(anchor) })
            .first { n -> n.texts().contains(text) && n.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke(); idle()
    }

    private fun wallet(account: String) = serverGet("/v1/wallets/me", serverLogin(account)).getJSONObject("data").getInt("coinBalance")

    private fun owned(account: String): List<String> =
        serverGet("/v1/pet-items?scope=owned", serverLogin(account)).getJSONArray("data").let { d -> List(d.length()) { d.getJSONObject(it).getString("itemId") } }
}
