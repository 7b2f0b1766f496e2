/*
 * Handles clicks in the 54-slot player-select menu. Clicking a menu slot whose stack carries a
 * profile component with a name calls serverPlayer.method_7346() and runs "randombattle challenge
 * <name>" with serverPlayer.method_5671() through the server's method_3734().method_44252. Filler
 * panes carry no profile, so clicking them only resends the menu contents. Clicks outside slots 0
 * through 53 fall through to the base handling.
 */
package com.example.randombattles

import net.minecraft.class_1277
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1707
import net.minecraft.class_1713
import net.minecraft.class_2649
import net.minecraft.class_3222
import net.minecraft.class_3917
import net.minecraft.class_9334

class PlayerSelectScreenHandler(
    syncId: Int,
    playerInventory: class_1661,
    val guiInventory: class_1277,
    val serverPlayer: class_3222
) : class_1707(class_3917.field_17327, syncId, playerInventory, guiInventory, 6) {

    override fun method_7593(slotIndex: Int, button: Int, actionType: class_1713, player: class_1657) {
        if (slotIndex in 0 until 54) {
            val stack = guiInventory.method_5438(slotIndex)
            if (!stack.method_7960()) {
                // Only heads from PlayerSelectScreenHandlerFactory carry this component; a profile
                // whose name is absent is skipped like filler.
                val profile = stack.method_57824(class_9334.field_49617)
                if (profile != null && profile.comp_2410().isPresent) {
                    // The name comes from the profile as it was when the menu was built, so that
                    // player may have left by the time of the click.
                    val targetName = profile.comp_2410().get()
                    serverPlayer.method_7346()
                    serverPlayer.field_13995.method_3734().method_44252(
                        serverPlayer.method_5671(),
                        "randombattle challenge $targetName"
                    )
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
            // Returning skips super, so the base click handling never moves the menu's items.
            return
        }

        super.method_7593(slotIndex, button, actionType, player)
    }

    /**
     * Returns true for every player.
     */
    override fun method_7597(player: class_1657): Boolean = true
}
