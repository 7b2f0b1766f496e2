// Stand-in for Cobblemon 1.6's Cobblemon object, its config, its party storage and each player's Pokédex.
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.PokedexDataChangedEvent
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.class_3222
import java.util.UUID

object Cobblemon {
    val storage = PokemonStoreManager()

    @JvmField
    var config = CobblemonConfig()
}

class CobblemonConfig {
    @JvmField
    var shinyRate = 8192
}

/** A player's party: up to six Pokémon, in order. */
class PlayerPartyStore : Iterable<Pokemon> {
    private val pokemon = mutableListOf<Pokemon>()
    override fun iterator() = pokemon.toList().iterator()
    fun add(pokemon: Pokemon) = this.pokemon.size < 6 && this.pokemon.add(pokemon)
    fun remove(pokemon: Pokemon) = this.pokemon.remove(pokemon)
}

/** Parties kept by player UUID: loaded on first use, saved and unloaded when the player disconnects. */
class PokemonStoreManager {
    private val loaded = mutableMapOf<UUID, PlayerPartyStore>()
    private val saved = mutableMapOf<UUID, List<Pokemon>>()
    private val pokedex = mutableMapOf<UUID, MutableSet<Species>>()

    fun getParty(player: class_3222) = loaded.getOrPut(player.method_5667()) {
        PlayerPartyStore().apply { saved[player.method_5667()]?.forEach { add(it) } }
    }

    /** Saves and unloads the player's party, and closes their battle, as Cobblemon does when a player leaves. */
    fun onPlayerDisconnect(player: class_3222) {
        BattleRegistry.getBattleByParticipatingPlayerId(player.method_5667())?.let { BattleRegistry.closeBattle(it) }
        loaded.remove(player.method_5667())?.let { saved[player.method_5667()] = it.toList() }
    }

    fun pokedex(playerUUID: UUID): Set<Species> = pokedex.getOrPut(playerUUID) { mutableSetOf() }

    /** Marks a species as seen, unless a POKEDEX_DATA_CHANGED_PRE handler cancels the change. */
    fun markSeen(playerUUID: UUID, species: Species) {
        if (!CobblemonEvents.POKEDEX_DATA_CHANGED_PRE.post(PokedexDataChangedEvent(playerUUID)).isCanceled) {
            pokedex.getOrPut(playerUUID) { mutableSetOf() }.add(species)
        }
    }
}
