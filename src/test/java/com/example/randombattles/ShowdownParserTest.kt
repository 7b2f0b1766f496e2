package com.example.randombattles

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.class_2960
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** Random teams from the shipped Showdown sets, built through the Cobblemon stand-ins. */
class ShowdownParserTest {
    private val configDir = File("config/cobblemon-random-battles")

    /**
     * One role named Any at level 70, whose only item is the one given.
     */
    private fun set(item: String) = JsonParser.parseString(
        """{"level": 70, "roles": {"Any": {"abilities": ["Levitate"], "items": ["$item"], "moves": ["Hydro Pump", "Will-O-Wisp"]}}}"""
    ).asJsonObject

    /**
     * For example, Rotom-Wash becomes rotomwash.
     */
    private fun clean(name: String) = name.lowercase().replace(" ", "").replace("-", "")

    @Test
    fun `loadSets writes the config files from defaults and resources, and joins custom sets on the next load`() {
        // Deleting the folder makes loadSets write every file afresh.
        configDir.deleteRecursively()
        ShowdownParser.loadSets()
        assertEquals(setOf("item_mappings.json", "pokemon_sets.json", "custom_sets.json"), configDir.list()!!.toSet())
        assertEquals("mega_showdown:charizardite_x", ShowdownParser.itemMappings["charizarditex"])
        assertEquals(13, ShowdownParser.randomSets.size)
        ShowdownParser.loadSets()
        // The custom_sets.json written by the first load is read on this one, adding one set.
        assertEquals(14, ShowdownParser.randomSets.size)
        assertTrue("Pikachu" in ShowdownParser.randomSets)
    }

    @Test
    fun `a random team is six different species, each built from one role of its set`() {
        ShowdownParser.loadSets()
        repeat(2) {
            val team = ShowdownParser.getRandomTeam()
            assertEquals(6, team.size)
            assertEquals(6, team.map { it.species.name }.toSet().size)
            for (pokemon in team) {
                // Finds the key that matches species plus form after cleaning; Rotom-Wash cleans
                // to rotomwash, which equals rotom plus wash.
                val key = ShowdownParser.randomSets.keys.single { clean(it) == pokemon.species.name + (pokemon.form ?: "") }
                val set = ShowdownParser.randomSets.getValue(key)
                assertEquals(set.get("level").asInt, pokemon.level)
                // Exactly one role must hold all the moves, the ability and the held item. Items
                // are compared as cobblemon: plus the name lowercased, with spaces and hyphens
                // turned into underscores, so Choice Scarf is matched as cobblemon:choice_scarf.
                val role = set.getAsJsonObject("roles").entrySet().map { it.value as JsonObject }.single { role ->
                    role.getAsJsonArray("moves").map { clean(it.asString) }.containsAll(pokemon.moves) &&
                        pokemon.ability in role.getAsJsonArray("abilities").map { clean(it.asString) } &&
                        pokemon.heldItem in role.getAsJsonArray("items").map { "cobblemon:" + it.asString.lowercase().replace(" ", "_").replace("-", "_") }
                }
                // A role with five moves gives four, and one with two gives two.
                assertEquals(minOf(4, role.getAsJsonArray("moves").size()), pokemon.moves.size)
            }
        }
    }

    @Test
    fun `forms are read from hyphens, Arceus and unknown species are skipped, and an item that can't be made is dropped`() {
        ShowdownParser.randomSets.clear()
        // Charizardite X maps to a mega_showdown item, a namespace that the PokemonProperties stub
        // rejects, so charizard must come back without an item.
        listOf("Rotom-Wash" to "Leftovers", "Arceus" to "Leftovers", "Missingno" to "Leftovers", "Charizard" to "Charizardite X")
            .forEach { (name, item) -> ShowdownParser.randomSets[name] = set(item) }
        val team = ShowdownParser.getRandomTeam().associateBy { it.species.name }
        // With only four sets, two of them usable, the team has just two members.
        assertEquals(setOf("rotom", "charizard"), team.keys)
        assertEquals("wash", team.getValue("rotom").form)
        assertEquals("cobblemon:leftovers", team.getValue("rotom").heldItem)
        assertEquals(70, team.getValue("charizard").level)
        assertNull(team.getValue("charizard").heldItem)
    }

    @Test
    fun `with no sets loaded the fallback team is given, and a species id is read from it`() {
        ShowdownParser.randomSets.clear()
        val team = ShowdownParser.getRandomTeam()
        assertEquals(listOf("pikachu", "charizard", "venusaur", "blastoise", "snorlax", "dragonite"), team.map { it.species.name })
        assertTrue(team.all { it.level == 100 })
        assertEquals(class_2960.method_60655("cobblemon", "pikachu"), RandomBattlesPlugin.getSpeciesId(team[0]))
    }
}
