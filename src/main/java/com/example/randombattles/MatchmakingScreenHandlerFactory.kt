/*
 * Builds the 27-slot matchmaking menu for one server player and wraps it in a
 * MatchmakingScreenHandler. Every slot is first filled with gray glass panes named with a single
 * space. Slot 11 then shows either a barrier labelled for leaving the queue or a diamond sword
 * labelled for joining it, and slot 15 always shows a player head for challenging someone. The
 * handler reacts to those same two slot numbers.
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
import net.minecraft.class_9334

class MatchmakingScreenHandlerFactory internal constructor(private val player: class_3222) : class_3908 {
    override fun createMenu(syncId: Int, inv: class_1661, playerEntity: class_1657): class_1703 {
        val inventory = class_1277(27)

        val glassPane = class_1799(class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", "gray_stained_glass_pane")))
        glassPane.method_57379(class_9334.field_49631, class_2561.method_43470(" "))
        // The pane is placed through method_7972 for each of the 27 slots, then slots 11 and 15
        // are overwritten below.
        for (i in 0 until 27) inventory.method_5447(i, glassPane.method_7972())

        // The queue is read once, when the menu is built; if it changes while the menu is open,
        // slot 11's label is stale, but the handler checks the queue again on click.
        val isQueued = RandomBattlesPlugin.matchmakingQueue.contains(player)
        if (isQueued) {
            val leaveItem = class_1799(class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", "barrier")))
            // The section-sign codes are standard Minecraft text formatting: §c and §a set colours
            // and §l makes the text bold.
            leaveItem.method_57379(class_9334.field_49631, class_2561.method_43470("§c§lLeave Matchmaking Queue"))
            inventory.method_5447(11, leaveItem)
        } else {
            val pvpItem = class_1799(class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", "diamond_sword")))
            pvpItem.method_57379(class_9334.field_49631, class_2561.method_43470("§a§lQueue for Random Player"))
            // The second component set here holds two lore lines that describe the item.
            pvpItem.method_57379(
                class_9334.field_49632, class_9290(
                    listOf(
                        class_2561.method_43470("§7Join the queue to battle"),
                        class_2561.method_43470("§7a random opponent!")
                    )
                )
            )
            inventory.method_5447(11, pvpItem)
        }

        val challengeItem = class_1799(class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", "player_head")))
        challengeItem.method_57379(class_9334.field_49631, class_2561.method_43470("§e§lChallenge Specific Player"))
        challengeItem.method_57379(
            class_9334.field_49632, class_9290(
                listOf(
                    class_2561.method_43470("§7Click to open the player list,"),
                    class_2561.method_43470("§7then select someone to challenge!")
                )
            )
        )
        // Slot 15 is filled whether or not the player is queued.
        inventory.method_5447(15, challengeItem)

        return MatchmakingScreenHandler(syncId, inv, inventory, player)
    }

    /**
     * Fixed title text, set apart by dark-grey arrow marks.
     */
    override fun method_5476(): class_2561 = class_2561.method_43470("§8» §6Random Battles §8«")
}
