// Stand-in for Cobblemon 1.6's CobblemonEvents and the events that the mod subscribes to.
package com.cobblemon.mod.common.api.events

import com.cobblemon.mod.common.battles.PokemonBattle
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor
import java.util.UUID

class EventObservable<T> {
    private val handlers = mutableListOf<(T) -> Unit>()

    fun subscribe(handler: (T) -> Unit) {
        handlers += handler
    }

    fun post(event: T): T {
        handlers.forEach { it(event) }
        return event
    }
}

/**
 * Carries only the two sides in this stub; Cobblemon's event also carries the battle itself.
 */
class BattleVictoryEvent(val winners: List<PlayerBattleActor>, val losers: List<PlayerBattleActor>)

class BattleFledEvent(val battle: PokemonBattle)

class PokedexDataChangedEvent(val playerUUID: UUID) {
    var isCanceled = false
        private set

    fun cancel() {
        isCanceled = true
    }
}

object CobblemonEvents {
    val POKEDEX_DATA_CHANGED_PRE = EventObservable<PokedexDataChangedEvent>()
    val BATTLE_VICTORY = EventObservable<BattleVictoryEvent>()
    val BATTLE_FLED = EventObservable<BattleFledEvent>()
}
