/*
 * Builds the 54-slot player-select menu. It fills every slot with black glass panes, then places
 * one head for each other listed player, in list order from slot 0. Each head stores that player's
 * profile, and PlayerSelectScreenHandler reads the challenge target's name back from it on click.
 */
package com.example.randombattles

import net.minecraft.class_1277
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1703
import net.minecraft.class_1799
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_3908
import net.minecraft.class_7923
import net.minecraft.class_9290
import net.minecraft.class_9296
import net.minecraft.class_9334

class PlayerSelectScreenHandlerFactory internal constructor(private val player: class_3222) : class_3908 {
    override fun createMenu(syncId: Int, inv: class_1661, playerEntity: class_1657): class_1703 {
        val inventory = class_1277(54)
        val glassPane = class_1799(class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", "black_stained_glass_pane")))
        glassPane.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
        for (i in 0 until 54) inventory.method_5447(i, glassPane.method_7972())

        // The player list is read once, so players who join later appear only when the menu is
        // rebuilt.
        val players = player.field_13995.method_3760().method_14571()
        var slot = 0
        for (p in players) {
            // The viewer is left out by comparing method_5667 values, so slots fill only with
            // other players.
            if (p.method_5667() == player.method_5667()) continue
            val head = class_1799(class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", "player_head")))
            head.method_57379(class_9334.field_49631, class_2561.method_43470("§e§lChallenge ${p.method_5477().string}"))
            head.method_57379(
                class_9334.field_49632, class_9290(
                    listOf(
                        class_2561.method_43470("§7Click to send a challenge!")
                    )
                )
            )
            // This profile component is what the click handler reads; a head without it would do
            // nothing when clicked.
            head.method_57379(class_9334.field_49617, class_9296(p.method_7334()))
            inventory.method_5447(slot++, head)
            // The post-increment leaves slot at 54 after the head in slot 53 is placed. For
            // example, with 60 other players, slots 0 through 53 are filled and the last 6 players
            // are left out.
            if (slot >= 54) break
        }

        return PlayerSelectScreenHandler(syncId, inv, inventory, player)
    }

    override fun method_5476(): class_2561 = class_2561.method_43470("§8» §eSelect Player §8«")
}
