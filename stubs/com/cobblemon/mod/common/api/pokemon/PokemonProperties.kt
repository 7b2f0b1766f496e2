// Stand-in for Cobblemon 1.6's PokemonSpecies (the species list) and PokemonProperties (parse, then create()).
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species

object PokemonSpecies {
    /**
     * Only these eighteen species exist in this stub, so getByName gives null for any other, while
     * Cobblemon's PokemonSpecies holds every loaded species.
     */
    private val species = listOf(
        "pikachu", "charizard", "venusaur", "blastoise", "snorlax", "dragonite", "garchomp", "rotom", "corviknight",
        "greattusk", "ironvaliant", "gholdengo", "kingambit", "toxapex", "volcarona", "gengar", "scizor", "blissey"
    ).map { Species(it) }

    @JvmStatic
    fun getByName(name: String) = species.firstOrNull { it.name == name }
}

class PokemonProperties private constructor(private val speciesName: String?, private val values: Map<String, String>) {
    fun create(): Pokemon {
        val species = PokemonSpecies.getByName(speciesName ?: "") ?: throw IllegalArgumentException("Unknown species: $speciesName")
        val heldItem = values["helditem"]
        if (heldItem != null && heldItem.substringBefore(':', "minecraft") !in LOADED_NAMESPACES) {
            throw IllegalArgumentException("Unknown item: $heldItem")
        }
        val perfectStats = STATS.shuffled().take(values["min_perfect_ivs"]?.toInt() ?: 0)
        return Pokemon(
            species = species,
            form = values["form"],
            level = values["level"]?.toInt() ?: 1,
            ability = values["ability"],
            heldItem = heldItem,
            moves = values["moves"]?.split(",") ?: emptyList(),
            shiny = values["shiny"] == "yes",
            nature = values["nature"] ?: "hardy",
            ivs = STATS.associateWith { if (it in perfectStats) 31 else (0..31).random() },
            evs = STATS.associateWith { values["${it}_ev"]?.toInt() ?: 0 }
        )
    }

    companion object {
        private val LOADED_NAMESPACES = setOf("minecraft", "cobblemon")
        private val STATS = listOf("hp", "attack", "defence", "special_attack", "special_defence", "speed")

        fun parse(string: String): PokemonProperties {
            val (pairs, words) = string.trim().split(Regex("\\s+")).partition { "=" in it }
            return PokemonProperties(words.firstOrNull()?.lowercase(), pairs.associate { it.substringBefore("=").lowercase() to it.substringAfter("=") })
        }
    }
}
