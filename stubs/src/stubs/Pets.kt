package stubs

import java.time.LocalDate

// Pets and shop: active pet, avatars, interactions, catalogue and owned items, orders, try-on sessions,
// equipment, gifts, wallet and ledger, appearance contest; member search; admin rare pets and coin adjustments.

private val INTERACTIONS = mapOf("PET_HEAD" to 2, "GREET" to 1, "STUDY_TOGETHER" to 3, "COMPANION_CHECKIN" to 5)
private const val DAILY_INTERACTIONS = 10

fun healthState(health: Int) = when {
    health >= 70 -> "HEALTHY"; health >= 50 -> "TIRED"; health >= 30 -> "WEAK"; health >= 10 -> "SICK"; else -> "SERIOUSLY_SICK"
}

/** Adds experience to a pet; every 100 points make a level. */
fun Pet.gain(exp: Int, healthDelta: Int = 0) {
    this.exp += exp
    while (this.exp >= 100) { this.exp -= 100; level++ }
    health = (health + healthDelta).coerceIn(0, 100)
}

fun State.petJson(p: Pet): org.json.JSONObject {
    val sp = species[p.speciesId]
    val today = LocalDate.now().toString()
    return obj("id" to p.id, "speciesId" to p.speciesId, "speciesCode" to sp?.code, "speciesName" to sp?.name, "level" to p.level,
        "exp" to p.exp, "health" to p.health, "healthState" to healthState(p.health), "status" to if (p.selected) "ACTIVE" else "IDLE",
        "name" to p.name, "description" to (sp?.description ?: ""), "intimacy" to p.intimacy,
        "todayInteractionCount" to p.interactions.count { it.createdAt.startsWith(today) }, "checkedInToday" to (p.checkedInOn == today),
        "recentInteractions" to p.interactions.takeLast(10).reversed().map { obj("actionType" to it.actionType, "intimacyDelta" to it.intimacyDelta, "createdAt" to it.createdAt) },
        "equippedItems" to p.equipped)
}

fun State.memberJson(u: User): org.json.JSONObject {
    val pet = activePet(u.id)
    return obj("id" to u.id, "displayName" to u.displayName, "role" to u.role, "identityType" to u.identityType, "status" to u.status,
        "collegeName" to collegeName(u.collegeId), "className" to className(u), "petName" to pet?.name, "petLevel" to pet?.level,
        "createdAt" to u.createdAt)
}

/** Up to 20 active users whose name or account contains [query] (a blank query matches everyone). */
private fun State.searchUsers(query: String, filter: (User) -> Boolean) = users.values.filter { u ->
    u.status == "ACTIVE" && filter(u) && (u.displayName.contains(query, true) || u.account.contains(query, true))
}.take(20)

private fun State.requirePet(user: User): Pet = activePet(user.id) ?: notFound("还没有萌伴")
private fun State.owns(userId: String, itemId: String) = owned[userId].orEmpty().any { it.itemId == itemId }

private fun itemJson(i: Item, status: String, acquired: Owned? = null) = obj(
    "id" to i.id, "itemId" to i.id, "itemType" to i.itemType, "slotType" to i.slotType, "name" to i.name, "rarity" to i.rarity,
    "price" to i.price, "currencyType" to "COIN", "ownershipType" to "PERMANENT", "status" to status,
    "acquiredAt" to acquired?.acquiredAt, "source" to acquired?.source)

fun shopRoutes() {
    route("GET", "/v1/pets/me") { st.petJson(st.requirePet(me)) }

    route("GET", "/v1/pets/me/avatars") {
        st.pets.values.filter { it.ownerId == me.id }.map { p ->
            val sp = st.species[p.speciesId]
            obj("petId" to p.id, "speciesId" to p.speciesId, "speciesCode" to sp?.code, "speciesName" to sp?.name,
                "imageUrl" to "", "rarity" to sp?.rarity, "selected" to p.selected, "name" to p.name)
        }
    }

    route("POST", "/v1/pets/me/avatar") {
        val pet = st.pets[need("petId", "萌伴")]?.takeIf { it.ownerId == me.id } ?: notFound("萌伴不存在")
        st.pets.values.filter { it.ownerId == me.id }.forEach { it.selected = it.id == pet.id }
        msg("已切换为 ${pet.name}")
    }

    route("POST", "/v1/pets/me/interactions") {
        val pet = st.requirePet(me)
        val action = need("actionType", "互动类型").uppercase()
        val delta = INTERACTIONS[action] ?: badRequest("INVALID_ACTION", "不支持的互动")
        val today = LocalDate.now().toString()
        if (action == "COMPANION_CHECKIN") {
            if (pet.checkedInOn == today) conflict("ALREADY_CHECKED_IN", "今天已经陪伴打卡过了")
            pet.checkedInOn = today
        }
        if (pet.interactions.count { it.createdAt.startsWith(today) } >= DAILY_INTERACTIONS) conflict("DAILY_LIMIT_REACHED", "今天的互动次数已用完，明天再来吧")
        pet.intimacy += delta
        pet.gain(if (action == "STUDY_TOGETHER") 5 else 1, if (action == "COMPANION_CHECKIN") 3 else 0)
        pet.interactions += Interaction(action, delta)
        msg("${pet.name} 亲密度 +$delta", st.petJson(pet))
    }

    route("GET", "/v1/pet-items") {
        val user = me
        if (q("scope") == "owned") st.owned[user.id].orEmpty().mapNotNull { o -> st.items[o.itemId]?.let { itemJson(it, "OWNED", o) } }
        else st.items.values.map { itemJson(it, if (st.owns(user.id, it.id)) "OWNED" else "ACTIVE") }
    }

    route("GET", "/v1/wallets/me") {
        val user = me
        obj("coinBalance" to st.balance(user.id), "currencyType" to "COIN",
            "ledger" to st.ledger.filter { it.userId == user.id }.asReversed().take(50).map {
                obj("id" to it.id, "amount" to it.amount, "title" to it.title, "balanceAfter" to it.balanceAfter, "createdAt" to it.createdAt)
            })
    }

    route("POST", "/v1/shop-orders") {
        val user = me
        val key = "order:${user.id}:${s("clientRequestId")}"
        (st.idempotent[key] as? Reply)?.let { return@route it }
        val item = st.items[need("itemId", "商品")] ?: notFound("商品不存在")
        if (st.owns(user.id, item.id)) conflict("ITEM_ALREADY_OWNED", "你已拥有「${item.name}」")
        if (st.balance(user.id) < item.price) conflict("INSUFFICIENT_BALANCE", "金币不足：需要 ${item.price}，当前余额 ${st.balance(user.id)}")
        st.addCoins(user.id, -item.price, "购买 ${item.name}")
        st.owned.getOrPut(user.id) { mutableListOf() } += Owned(item.id)
        val orderNo = "QCM" + now().iso().filter { it.isDigit() } + (1000..9999).random()
        val reply = msg("购买成功", obj("orderNo" to orderNo, "itemId" to item.id, "coinBalance" to st.balance(user.id)))
        if (s("clientRequestId").isNotEmpty()) st.idempotent[key] = reply
        reply
    }

    route("POST", "/v1/pets/me/try-on") {
        val user = me
        val pet = st.pets[need("petId", "萌伴")]?.takeIf { it.ownerId == user.id } ?: notFound("萌伴不存在")
        val slots = linkedMapOf<String, String>()
        body.optJSONArray("items").objects().forEach { x ->
            val item = st.items[x.optString("itemId")] ?: notFound("装扮不存在")
            val slot = x.optString("slotType").ifEmpty { item.slotType }
            if (slot in slots) badRequest("SLOT_CONFLICT", "同一部位只能试穿一件装扮")
            slots[slot] = item.id
        }
        st.tryOns.values.filter { it.userId == user.id && it.status == "OPEN" }.forEach { it.status = "REPLACED" }
        val session = TryOn(newId("try"), user.id, pet.id, slots, now().plusMinutes(30))
        st.tryOns[session.id] = session
        obj("sessionId" to session.id, "petId" to pet.id, "expiresAt" to session.expiresAt.iso(), "equippedItems" to slots)
    }

    route("POST", "/v1/pets/me/try-on/{sessionId}/confirm") {
        val user = me
        val session = st.tryOns[p("sessionId")]?.takeIf { it.userId == user.id } ?: notFound("试装会话不存在")
        if (session.status != "OPEN") conflict("TRY_ON_CLOSED", "试装会话已结束，请重新试装")
        if (session.expiresAt < now()) { session.status = "EXPIRED"; conflict("TRY_ON_EXPIRED", "试装已过期，请重新试装") }
        val missing = session.items.values.filter { !st.owns(user.id, it) }.mapNotNull { st.items[it]?.name }
        if (missing.isNotEmpty()) conflict("ITEM_NOT_OWNED", "尚未拥有：${missing.joinToString("、")}，请先购买/解锁")
        val pet = st.pets.getValue(session.petId)
        pet.equipped.clear(); pet.equipped.putAll(session.items)
        session.status = "CONFIRMED"
        msg("装扮已保存")
    }

    route("POST", "/v1/pets/me/equipment/reset") {
        val pet = st.pets[need("petId", "萌伴")]?.takeIf { it.ownerId == me.id } ?: notFound("萌伴不存在")
        pet.equipped.clear()
        st.tryOns.values.filter { it.userId == me.id && it.status == "OPEN" }.forEach { it.status = "CANCELLED" }
        msg("已恢复默认装扮")
    }

    route("POST", "/v1/pet-item-gifts") {
        val user = me
        val item = st.items[need("itemId", "装扮")] ?: notFound("装扮不存在")
        val receiver = st.users[need("receiverUserId", "接收成员")]?.takeIf { it.status == "ACTIVE" } ?: notFound("接收成员不存在")
        if (receiver.id == user.id) badRequest("INVALID_RECEIVER", "不能赠送给自己")
        if (!st.owns(user.id, item.id)) conflict("ITEM_NOT_OWNED", "你的衣柜里没有「${item.name}」")
        if (st.owns(receiver.id, item.id)) conflict("ITEM_ALREADY_OWNED", "${receiver.displayName} 已拥有「${item.name}」")
        // The item moves from the giver's wardrobe (taken off first if worn) to the recipient's; nothing is charged.
        st.owned.getValue(user.id).removeAll { it.itemId == item.id }
        st.pets.values.filter { it.ownerId == user.id }.forEach { pet -> pet.equipped.values.removeAll { it == item.id } }
        st.owned.getOrPut(receiver.id) { mutableListOf() } += Owned(item.id, source = "GIFT")
        val note = s("message")
        st.notify(receiver.id, "收到一份礼物", "${user.displayName} 送给你「${item.name}」${if (note.isNotEmpty()) "：$note" else ""}", "GIFT")
        msg("已将「${item.name}」赠送给 ${receiver.displayName}")
    }

    route("GET", "/v1/members") {
        val user = me
        st.searchUsers(q("q")) { it.id != user.id }.map { st.memberJson(it) }
    }

    route("GET", "/v1/members/{userId}") { me; st.memberJson(st.users[p("userId")]?.takeIf { it.status == "ACTIVE" } ?: notFound("成员不存在")) }

    route("GET", "/v1/pets/appearance-ranking") {
        val user = me
        val seasonKey = LocalDate.now().toString().take(7)
        val votes = st.appearanceVotes.groupingBy { it.second }.eachCount()
        val candidates = st.appearanceEntries.mapNotNull { (userId, entryId) ->
            val pet = st.activePet(userId) ?: return@mapNotNull null
            st.exposures[entryId] = (st.exposures[entryId] ?: 0) + 1
            val sp = st.species[pet.speciesId]
            obj("entryId" to entryId, "petId" to pet.id, "displayName" to "${st.users[userId]?.displayName ?: "成员"}的${pet.name}",
                "speciesCode" to sp?.code, "speciesName" to sp?.name, "voteCount" to (votes[entryId] ?: 0),
                "exposureCount" to st.exposures[entryId], "equippedItems" to pet.equipped, "isMine" to (userId == user.id))
        }.sortedByDescending { it.getInt("voteCount") }
        obj("seasonKey" to seasonKey, "participating" to (user.id in st.appearanceEntries),
            "fairnessNotice" to "每人每天可为每位参赛萌伴投 1 票，不能为自己投票；展示顺序按票数排列。", "candidates" to candidates)
    }

    route("PUT", "/v1/pets/me/appearance-participation") {
        val user = me
        st.requirePet(user)
        if (body.optBoolean("enabled")) {
            if (user.id in st.appearanceEntries) conflict("ALREADY_PARTICIPATING", "已经报名参加颜值榜")
            st.appearanceEntries[user.id] = newId("entry")
            msg("已报名参加萌伴颜值榜")
        } else {
            st.appearanceEntries.remove(user.id) ?: conflict("NOT_PARTICIPATING", "尚未报名颜值榜")
            msg("已退出萌伴颜值榜")
        }
    }

    route("POST", "/v1/pets/appearance-votes") {
        val user = me
        val entryId = need("entryId", "参赛萌伴")
        val owner = st.appearanceEntries.entries.firstOrNull { it.value == entryId }?.key ?: notFound("参赛萌伴不存在")
        if (owner == user.id) conflict("SELF_VOTE", "不能给自己的萌伴投票")
        val today = LocalDate.now().toString()
        if (st.appearanceVotes.any { it.first == user.id && it.second == entryId && it.third == today }) conflict("ALREADY_VOTED", "今天已经为它投过票了")
        st.appearanceVotes += Triple(user.id, entryId, today)
        msg("投票成功")
    }

    // ---- admin: pet assets -------------------------------------------------------------------------------------

    route("GET", "/v1/admin/pet-grant-targets") {
        if (me.role !in ADMIN_ROLES) forbidden()
        st.searchUsers(q("q")) { it.role == "STUDENT" }.map { st.memberJson(it) }
    }

    route("GET", "/v1/admin/rare-pets") {
        if (me.role !in ADMIN_ROLES) forbidden()
        st.species.values.filter { it.rare }.map { obj("id" to it.id, "name" to it.name, "description" to it.description, "rarity" to it.rarity, "code" to it.code) }
    }

    route("POST", "/v1/admin/rare-pets/grants") {
        val admin = me
        if (admin.role !in PERMANENT_ADMINS) forbidden("当前角色无法授予稀有萌伴")
        val target = st.users[need("userId", "成员")]?.takeIf { it.role == "STUDENT" } ?: notFound("学生不存在")
        val species = st.species[need("speciesId", "稀有萌伴")]?.takeIf { it.rare } ?: notFound("稀有萌伴不存在")
        val existing = st.pets.values.firstOrNull { it.ownerId == target.id && it.speciesId == species.id }
        val action = s("action").uppercase().ifEmpty { "GRANT" }
        val message = when (action) {
            "GRANT" -> {
                if (existing != null) conflict("ALREADY_OWNED", "${target.displayName} 已拥有${species.name}")
                val pet = Pet(newId("pet"), target.id, species.id, species.name, 1, 0, 100, 0, st.activePet(target.id) == null)
                st.pets[pet.id] = pet
                st.notify(target.id, "获得稀有萌伴", "学校授予你稀有萌伴「${species.name}」，快去萌伴页看看吧", "PET")
                "已向 ${target.displayName} 授予${species.name}"
            }
            "REVOKE" -> {
                existing ?: conflict("NOT_OWNED", "${target.displayName} 没有${species.name}")
                st.pets.remove(existing.id)
                if (existing.selected) st.pets.values.firstOrNull { it.ownerId == target.id }?.selected = true
                "已收回 ${target.displayName} 的${species.name}"
            }
            else -> badRequest("INVALID_ACTION", "不支持的操作")
        }
        st.audit(admin, "PET", "RARE_PET_$action", "USER", target.id, species.name)
        msg(message)
    }

    route("POST", "/v1/admin/wallet-adjustments") {
        val admin = me
        if (admin.role !in PERMANENT_ADMINS) forbidden("当前角色无法调整金币")
        val target = st.users[need("userId", "成员")]?.takeIf { it.status == "ACTIVE" } ?: notFound("成员不存在")
        val amount = body.optInt("amount", 0)
        if (amount <= 0) badRequest("VALIDATION_FAILED", "金额必须大于 0")
        val reason = s("reason")
        if (reason.length < 2) badRequest("VALIDATION_FAILED", "请填写至少 2 个字的调整原因")
        val action = s("action").uppercase()
        val delta = when (action) { "ADD" -> amount; "DEDUCT" -> -amount; else -> badRequest("INVALID_ACTION", "不支持的操作") }
        st.addCoins(target.id, delta, "管理员${if (delta > 0) "发放" else "扣除"}：$reason")
        st.audit(admin, "WALLET", "WALLET_$action", "USER", target.id, "$amount 金币：$reason")
        msg("已为 ${target.displayName} ${if (delta > 0) "增加" else "扣除"} $amount 金币，当前余额 ${st.balance(target.id)}")
    }
}
