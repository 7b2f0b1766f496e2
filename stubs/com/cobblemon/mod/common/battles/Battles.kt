// Stand-in for Cobblemon 1.6's battles: BattleFormat, BattleBuilder.pvp1v1, PokemonBattle and BattleRegistry.
// A battle is not played out: it holds its two sides until a win or a flee ends it.
package com.cobblemon.mod.common.battles

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.events.BattleFledEvent
import com.cobblemon.mod.common.api.events.BattleVictoryEvent
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor
import net.minecraft.class_2561
import net.minecraft.class_3222
import java.util.UUID

class BattleFormat {
    val ruleSet: MutableSet<String> = mutableSetOf()

    companion object {
        val GEN_9_SINGLES = BattleFormat()
    }
}

class PokemonBattle(val format: BattleFormat, val actors: List<PlayerBattleActor>) {
    /** The side of [winner] wins. */
    fun end(winner: UUID) {
        val (winners, losers) = actors.partition { winner in it.playerUUIDs }
        CobblemonEvents.BATTLE_VICTORY.post(BattleVictoryEvent(winners, losers))
        BattleRegistry.closeBattle(this)
    }

    fun flee() {
        CobblemonEvents.BATTLE_FLED.post(BattleFledEvent(this))
        BattleRegistry.closeBattle(this)
    }
}

object BattleBuilder {
    /** Starts a battle of the two players' current parties; the leading Pokémon are taken in party order. */
    fun pvp1v1(player1: class_3222, player2: class_3222, leadingPokemonPlayer1: UUID?, leadingPokemonPlayer2: UUID?, battleFormat: BattleFormat): PokemonBattle {
        val actors = listOf(player1, player2).map { PlayerBattleActor(it, Cobblemon.storage.getParty(it).toList()) }
        val battle = PokemonBattle(battleFormat, actors)
        BattleRegistry.startBattle(battle)
        for (actor in actors) {
            for (opponent in actors - actor) opponent.pokemon.forEach { Cobblemon.storage.markSeen(actor.player.method_5667(), it.species) }
        }
        return battle
    }
}

object BattleRegistry {
    private val battles = mutableListOf<PokemonBattle>()

    fun startBattle(battle: PokemonBattle) {
        battles += battle
        val names = battle.actors.joinToString(" vs ") { it.player.method_5477().string }
        battle.actors.forEach { it.player.method_43496(class_2561.method_43470("Battle started: $names")) }
    }

    fun getBattleByParticipatingPlayerId(playerId: UUID) = battles.firstOrNull { battle -> battle.actors.any { playerId in it.playerUUIDs } }

    fun closeBattle(battle: PokemonBattle) {
        if (battles.remove(battle)) battle.actors.forEach { it.player.method_43496(class_2561.method_43470("Battle ended.")) }
    }
}
