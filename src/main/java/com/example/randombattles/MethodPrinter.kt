/*
 * Prints, by reflection, every public method of Pokemon, inherited ones included, with its
 * parameter and return type names. It then prints every field Pokemon declares itself, of any
 * visibility, with its type name.
 */
package com.example.randombattles

import com.cobblemon.mod.common.pokemon.Pokemon

object MethodPrinter {
    @JvmStatic
    fun main(args: Array<String>) {
        println("--- Pokemon Methods ---")
        Pokemon::class.java.methods.forEach { m ->
            println("${m.name}(${m.parameterTypes.map { it.simpleName }.joinToString(", ")}) : ${m.returnType.simpleName}")
        }
        println("--- Pokemon Fields ---")
        Pokemon::class.java.declaredFields.forEach { f ->
            println("${f.name} : ${f.type.simpleName}")
        }
        println("--- End ---")
    }
}
