/*
 * Handles clicks in the 27-slot matchmaking menu for one server player: slot 11 toggles that
 * player's place in RandomBattlesPlugin.matchmakingQueue, and slot 15 hands over to the
 * player-select menu. A click on any menu slot, 0 through 26, is consumed and answered by
 * resending the menu contents. Other slot indexes fall through to the base handling.
 */
package com.example.randombattles

import net.minecraft.class_1277
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1707
import net.minecraft.class_1713
import net.minecraft.class_2561
import net.minecraft.class_2649
import net.minecraft.class_3222
import net.minecraft.class_3917

class MatchmakingScreenHandler(
    syncId: Int,
    playerInventory: class_1661,
    val guiInventory: class_1277,
    val serverPlayer: class_3222
) : class_1707(class_3917.field_17326, syncId, playerInventory, guiInventory, 3) {

    /**
     * The slot numbers here must match where MatchmakingScreenHandlerFactory places its items;
     * other menu slots hold filler and only trigger the resend.
     */
    override fun method_7593(slotIndex: Int, button: Int, actionType: class_1713, player: class_1657) {
        if (slotIndex in 0 until 27) {
            when (slotIndex) {
                11 -> {
                    serverPlayer.method_7346()
                    // Queue membership is checked at click time, not taken from the item shown, so
                    // a menu built before the queue changed still toggles correctly.
                    if (RandomBattlesPlugin.matchmakingQueue.contains(serverPlayer)) {
                        RandomBattlesPlugin.matchmakingQueue.remove(serverPlayer)
                        serverPlayer.method_43496(
                            class_2561.method_43470("You have left the matchmaking queue.")
                        )
                    } else {
                        // Joining goes through queuePlayer rather than a direct add to the queue,
                        // so whatever it does on joining also happens here.
                        RandomBattlesPlugin.queuePlayer(serverPlayer)
                    }
                }

                15 -> {
                    serverPlayer.method_7346()
                    RandomBattlesPlugin.openPlayerSelectMenu(serverPlayer)
                }
            }

            // Resend the menu contents so the client drops any item it picked up from the menu
            serverPlayer.field_13987.method_14364(
                class_2649(
                    this.field_7763,
                    this.method_37422(),
                    this.method_7602(),
                    this.method_34255()
                )
            )
            // Returning skips super for menu slots, so the base click handling never runs on the
            // menu's items.
            return
        }

        super.method_7593(slotIndex, button, actionType, player)
    }

    /**
     * Returns true for every player.
     */
    override fun method_7597(player: class_1657): Boolean = true
}
