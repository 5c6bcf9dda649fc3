/*
 * Shows the duel-center data carried by an OpenZaGuiPayload and turns button presses into
 * ZaGuiActionPayload messages sent with ClientPlayNetworking.send. method_25426 builds the
 * buttons. It asks content for the open tab's fixed rows and list, cuts the list to the current
 * page, stores the result in shown and adds one button per row action. method_25394 then draws the
 * title, the status line, the text of shown and the page label. The two share shown, page and
 * pageCount, so drawing reflects the last build. Every state change (tab, page, target, or a
 * payload passed to applyPayload) goes through rebuild, which runs method_37066 and then
 * method_25426 again.
 */
package com.syvavik.client

import com.cobblemon.mod.common.client.CobblemonResources
import com.cobblemon.mod.common.client.gui.CobblemonRenderable
import com.cobblemon.mod.common.client.gui.interact.battleRequest.BattleRequestButton
import com.cobblemon.mod.common.client.gui.interact.battleRequest.BattleRequestNavigationButton
import com.cobblemon.mod.common.client.render.drawScaledText
import com.syvavik.network.OpenZaGuiPayload
import com.syvavik.network.ZaGuiActionPayload
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_5250

/**
 * The duel-center screen. Four tabs; each shows a few fixed rows, then a list paged LINES rows at a
 * time. A row is a line of text with buttons beside it. Without a payload it only says it has no
 * data. The children are rebuilt whenever the tab, page, target or payload changes, so the buttons
 * always match what is shown; a new payload keeps the tab, the page (cut back if the list shrank)
 * and the target.
 */
class SyvaVikScreen(private var payload: OpenZaGuiPayload? = null) :
    class_437(class_2561.method_43471("syvavik.ui.title")), CobblemonRenderable {
    /**
     * The order here sets the tab buttons from left to right, and each lowercased name forms the
     * label key, so LEADERBOARD gives syvavik.ui.tab.leaderboard.
     */
    private enum class Tab { DUEL, PLAYERS, LEADERBOARD, RULES }

    /**
     * A row's buttons sit to the right of its text, one per label and action pair, in argument
     * order; a row may have none.
     */
    private class Row(val text: class_5250, vararg val buttons: Pair<class_5250, () -> Unit>)

    private var tab = Tab.DUEL
    private var page = 0
    /**
     * Set on each build and read when drawing, so the page label always uses the count the buttons
     * were built from.
     */
    private var pageCount = 1
    /** The chosen online player; blank until one is picked, and the server answers a blank name with a prompt. */
    private var target = ""
    /**
     * Fixed rows come first; row i's text and its buttons share the y ROW_TOP + i * ROW_HEIGHT,
     * which keeps drawn text and buttons aligned.
     */
    private var shown: List<Row> = emptyList()

    /**
     * Tab, page and target are kept; method_25426 then cuts page back if the new list has fewer
     * pages.
     */
    fun applyPayload(payload: OpenZaGuiPayload) {
        this.payload = payload
        rebuild()
    }

    private fun rebuild() {
        method_37066()
        method_25426()
    }

    override fun method_25421(): Boolean = false

    override fun method_25426() {
        // Without a payload not even the tab buttons are added, and method_25394 draws only the
        // title and the no-data line.
        val p = payload ?: return
        // The layout is a band 300 wide, centred on the screen: tabs at left + 0, 76, 152 and 228,
        // row buttons from left + 150, and the page buttons at left and left + 295.
        val left = field_22789 / 2 - 150
        Tab.entries.forEachIndexed { i, t ->
            method_37063(BattleRequestButton(left + i * 76, 18, tr("syvavik.ui.tab.${t.name.lowercase()}")) {
                tab = t
                page = 0
                rebuild()
            })
        }
        val (fixed, list) = content(p)
        // Example: the DUEL tab has six fixed rows, so it pages 10 - 6 = 4 challenges at a time; 9
        // challenges give (9 + 3) / 4 = 3 pages, and the third shows drop(8).take(4), which is one
        // row. maxOf keeps one page for an empty list.
        val perPage = LINES - fixed.size
        pageCount = maxOf(1, (list.size + perPage - 1) / perPage)
        // If a refreshed payload shrank the list, say from 3 pages to 1, a current page of 2 falls
        // back to 0.
        page = page.coerceAtMost(pageCount - 1)
        shown = fixed + list.drop(page * perPage).take(perPage)
        shown.forEachIndexed { i, row ->
            row.buttons.forEachIndexed { j, (label, onPress) ->
                method_37063(BattleRequestButton(left + 150 + j * 76, ROW_TOP + i * ROW_HEIGHT, label) { onPress() })
            }
        }
        // Paging buttons and the page label appear only when there is more than one page.
        if (pageCount > 1) {
            // mod wraps in both directions: with 3 pages, stepping back from 0 gives 2 and
            // stepping forward from 2 gives 0.
            val turn = { step: Int -> page = (page + step).mod(pageCount); rebuild() }
            method_37063(BattleRequestNavigationButton(left, NAV_TOP, 14, false) { turn(-1) })
            method_37063(BattleRequestNavigationButton(left + 295, NAV_TOP, 14, true) { turn(1) })
        }
    }

    override fun method_25394(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        // First, so the background and the buttons go under the text.
        super.method_25394(context, mouseX, mouseY, delta)
        val left = field_22789 / 2 - 150
        text(context, method_25440().method_27661(), field_22789 / 2, 4, true)
        val p = payload
        if (p == null) {
            text(context, tr("syvavik.ui.no_data"), field_22789 / 2, 40, true)
        } else {
            // A blank status draws nothing; the status sits at y 38, between the tabs at y 18 and
            // the first row at ROW_TOP.
            if (p.statusMessage.isNotBlank()) {
                text(context, tr(if (p.statusIsError) "syvavik.ui.status.error" else "syvavik.ui.status", p.statusMessage), left, 38)
            }
            shown.forEachIndexed { i, row -> text(context, row.text, left, ROW_TOP + i * ROW_HEIGHT) }
            if (pageCount > 1) text(context, tr("syvavik.ui.page", page + 1, pageCount), field_22789 / 2, NAV_TOP, true)
        }
    }

    /** The fixed rows and the paged list of the open tab. */
    private fun content(p: OpenZaGuiPayload): Pair<List<Row>, List<Row>> = when (tab) {
        // listOfNotNull drops the draw-offer row when incomingDrawRequest is null, which turns six
        // fixed rows into seven when an offer exists and shrinks the challenge page to three. The
        // draw button is offered only while inZaBattle is true.
        Tab.DUEL -> listOfNotNull(
            Row(tr("syvavik.ui.duel.rank", p.playerRank, p.playerPoints)),
            Row(tr("syvavik.ui.duel.record", p.recordWins, p.recordLosses, p.recordBattles)),
            Row(tr("syvavik.ui.duel.streaks", p.winStreak, p.lossStreak)),
            Row(tr("syvavik.ui.duel.accepting", onOff(p.acceptingChallenges)), tr("syvavik.ui.duel.toggle") to { send("toggle") }),
            if (p.inZaBattle) Row(tr("syvavik.ui.duel.in_battle"), tr("syvavik.ui.duel.draw") to { send("draw") })
            else Row(tr("syvavik.ui.duel.no_battle")),
            p.incomingDrawRequest?.let {
                // Accepting a draw sends no target, while each challenge row sends its sender's
                // name with accept_request.
                Row(tr("syvavik.ui.duel.draw_offer", it.requesterName, it.secondsRemaining), tr("syvavik.ui.duel.accept_draw") to { send("accept_draw") })
            },
            Row(tr("syvavik.ui.duel.challenges", p.incomingChallenges.size)),
        ) to p.incomingChallenges.map { c ->
            Row(tr("syvavik.ui.duel.challenge", c.senderName, c.duelType, c.secondsRemaining),
                tr("syvavik.ui.duel.accept", c.senderName) to { send("accept_request", c.senderName) })
        }

        Tab.PLAYERS -> {
            // If any step of this chain is null, self is null and no name is filtered out of the
            // online list.
            val self = class_310.method_1551()?.field_1724?.method_7334()?.name
            // The one fixed row shows the target, or the none text while it is blank, and both
            // challenge buttons send the target as it is, blank included.
            listOf(
                Row(tr("syvavik.ui.players.target", target.ifBlank { tr("syvavik.ui.none") }),
                    tr("syvavik.ui.players.single") to { send("challenge_single", target) },
                    tr("syvavik.ui.players.double") to { send("challenge_double", target) }),
            ) to p.onlinePlayers.filter { it != self }.map { name ->
                Row(class_2561.method_43470(name), tr("syvavik.ui.players.choose", name) to {
                    // Choosing only stores the name and rebuilds so the target row shows it;
                    // nothing is sent until a challenge button is pressed.
                    target = name
                    rebuild()
                })
            }
        }

        // The numbers shown come from list order, so the payload's order is the ranking displayed;
        // an offline entry passes an empty string where an online one passes the online text.
        Tab.LEADERBOARD -> emptyList<Row>() to p.leaderboard.mapIndexed { i, e ->
            Row(tr("syvavik.ui.leaderboard.entry", i + 1, e.name, e.rank, e.points, e.wins, e.losses, e.battles,
                if (e.online) tr("syvavik.ui.leaderboard.online") else ""))
        }

        // Rules have no fixed rows, so the whole list pages ten at a time, and every names call
        // adds a heading plus one row per six names.
        Tab.RULES -> emptyList<Row>() to buildList {
            add(Row(tr("syvavik.ui.rules.battle", p.battleRules)))
            names("syvavik.ui.rules.banned_species", p.bannedSpecies)
            names("syvavik.ui.rules.banned_moves", p.bannedMoves)
            names("syvavik.ui.rules.banned_abilities", p.bannedAbilities)
            names("syvavik.ui.rules.banned_items", p.bannedItems)
            add(Row(tr("syvavik.ui.rules.categories", p.limitedCategories.size)))
            p.limitedCategories.forEach { c ->
                add(Row(tr("syvavik.ui.rules.category", c.id, c.allowed)))
                names("syvavik.ui.rules.shared", c.sharedWith)
                names("syvavik.ui.rules.pokemon", c.pokemon)
            }
            add(Row(tr("syvavik.ui.rules.restricted_groups", p.restrictedGroups)))
            add(Row(tr("syvavik.ui.rules.legendary_ban_list", onOff(p.useLegendaryBanList))))
            add(Row(tr("syvavik.ui.rules.gimmicks", onOff(p.allowDynamax), onOff(p.allowTerastallize), onOff(p.allowZMoves), onOff(p.allowMegaEvolution))))
            add(Row(tr("syvavik.ui.rules.range", p.duelRangeBlocks)))
            add(Row(tr("syvavik.ui.rules.cooldown", p.rematchCooldownMinutes)))
            add(Row(tr("syvavik.ui.rules.shiny", p.shinyRolls, p.shinyRate)))
            add(Row(tr("syvavik.ui.rules.rewards", p.winnerRewardCount, p.loserRewardCount, onOff(p.loserConsolationEnabled))))
            add(Row(tr("syvavik.ui.rules.rank_bonus", p.rankBonusDivisor)))
        }
    }

    /** A heading with the count, then the names six to a row. */
    private fun MutableList<Row>.names(key: String, values: List<String>) {
        add(Row(tr(key, values.size)))
        // Example: 13 names give a heading carrying 13, then rows of 6, 6 and 1 names, each
        // indented by two spaces; an empty list gives the heading alone.
        values.chunked(6).forEach { add(Row(class_2561.method_43470("  " + it.joinToString(", ")))) }
    }

    private fun send(action: String, target: String = "") = ClientPlayNetworking.send(ZaGuiActionPayload(action, target))

    private fun tr(key: String, vararg args: Any): class_5250 = class_2561.method_43469(key, *args)

    private fun onOff(value: Boolean): class_5250 = tr(if (value) "syvavik.ui.on" else "syvavik.ui.off")

    /**
     * All screen text goes through here, in Cobblemon's large default font with a shadow; x is the
     * left edge unless centered is set.
     */
    private fun text(context: class_332, text: class_5250, x: Int, y: Int, centered: Boolean = false) =
        drawScaledText(context, font = CobblemonResources.DEFAULT_LARGE, text = text, x = x, y = y, centered = centered, shadow = true)

    private companion object {
        const val LINES = 10
        const val ROW_TOP = 56
        const val ROW_HEIGHT = 16
        // NAV_TOP is 56 + 10 * 16 + 4 = 220, just below the last of the LINES row slots.
        const val NAV_TOP = ROW_TOP + LINES * ROW_HEIGHT + 4
    }
}
