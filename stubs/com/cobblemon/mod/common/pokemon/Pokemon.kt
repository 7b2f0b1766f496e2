// Stand-in for Cobblemon 1.6's Pokemon and Species: what PokemonProperties.create() sets.
package com.cobblemon.mod.common.pokemon

import net.minecraft.class_2960

class Species(val name: String) {
    val resourceIdentifier = class_2960.method_60655("cobblemon", name)
}

class Pokemon(
    val species: Species,
    val form: String?,
    val level: Int,
    val ability: String?,
    val heldItem: String?,
    val moves: List<String>,
    val shiny: Boolean,
    val nature: String,
    val ivs: Map<String, Int>,
    val evs: Map<String, Int>
)
