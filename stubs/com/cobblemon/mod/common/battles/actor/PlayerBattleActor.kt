// Stand-in for Cobblemon 1.6's PlayerBattleActor: one player's side of a battle.
package com.cobblemon.mod.common.battles.actor

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_3222

class PlayerBattleActor(val player: class_3222, val pokemon: List<Pokemon>) {
    val playerUUIDs = listOf(player.method_5667())
}
