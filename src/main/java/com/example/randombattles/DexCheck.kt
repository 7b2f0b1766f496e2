/*
 * Prints, by reflection, the name, parameter type names and return type of each public method of
 * Pokemon whose lowercased name contains "dex", "register" or "life".
 */
package com.example.randombattles

import com.cobblemon.mod.common.pokemon.Pokemon

object DexCheck {
    @JvmStatic
    fun main(args: Array<String>) {
        // Class.methods returns public methods only, inherited ones included, in no guaranteed
        // order.
        val methods = Pokemon::class.java.methods
        println("--- Pokemon Methods containing 'dex' or 'register' ---")
        methods.forEach { m ->
            if (m.name.lowercase().contains("dex") || m.name.lowercase().contains("register") || m.name.lowercase().contains("life")) {
                println("${m.name}(${m.parameterTypes.map { it.simpleName }.joinToString(", ")}) : ${m.returnType.simpleName}")
            }
        }
    }
}
