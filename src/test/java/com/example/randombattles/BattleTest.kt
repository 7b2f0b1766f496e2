/*
 * Runs random battles end to end on the server shared with ServerTest. Players join with parties
 * of their own and meet either by challenge and accept or through the menu queue. The battle then
 * ends by a win, a flee, a disconnect or a server stop, and assertRestored checks the parties, the
 * messages and the registry. Server, storage and BattleRegistry outlive each test, so every test
 * here uses player names of its own.
 */
package com.example.randombattles

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.battles.BattleRegistry
import com.example.randombattles.ServerTest.Companion.run
import com.example.randombattles.ServerTest.Companion.server
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Random battles through the stand-in server: parties swapped for random teams and given back. */
class BattleTest {
    /**
     * single fails the test when no joined player, or more than one, carries that name.
     */
    private fun player(name: String) = server.method_3760().method_14571().single { it.method_5477().string == name }
    /**
     * Gives species names in party order, so list comparisons also check the order.
     */
    private fun party(name: String) = Cobblemon.storage.getParty(player(name)).map { it.species.name }

    /** Two players with parties of their own agree to a random battle. */
    private fun battle(first: String, second: String): List<String> {
        run("join $first 0 0 pikachu charizard", "join $second 3 3 snorlax")
        return run("$first /randombattle challenge $second", "$second /randombattle accept $first")
    }

    /**
     * names[0] must be the player who joined with pikachu and charizard and names[1] the one with
     * snorlax, the order that battle() uses.
     */
    private fun assertRestored(seen: List<String>, vararg names: String) {
        assertEquals(listOf("pikachu", "charizard"), party(names[0]))
        assertEquals(listOf("snorlax"), party(names[1]))
        names.forEach { assertTrue("$it: Your original team has been restored!" in seen) }
        // The lookup matches either participant, so checking the first player alone shows that the
        // pair's battle is gone.
        assertNull(BattleRegistry.getBattleByParticipatingPlayerId(player(names[0]).method_5667()))
    }

    @Test
    fun `accepting a challenge swaps both parties for random teams and starts the battle`() {
        run("join Ada", "join Bo")
        assertTrue("Ada: error: You don't have a pending challenge from that player." in run("Ada /randombattle accept Bo"))
        val seen = battle("Amy", "Bob")
        assertTrue("Bob: Battle started: Amy vs Bob" in seen)
        for (name in listOf("Amy", "Bob")) {
            assertEquals(6, party(name).toSet().size)
            // Each species must be the start of some set key once that key is lowercased with
            // spaces removed; for example the key Rotom-Wash becomes rotom-wash, which starts with
            // rotom.
            assertTrue(party(name).all { species -> ShowdownParser.randomSets.keys.any { it.lowercase().replace(" ", "").startsWith(species) } })
        }
        assertNotNull(BattleRegistry.getBattleByParticipatingPlayerId(player("Amy").method_5667()))
        run("Amy wins")
    }

    @Test
    fun `two players queued from the menu are matched, and a second click or leaving the server leaves the queue`() {
        run("join Quin 0 0 pikachu charizard", "join Quee 3 3 snorlax")
        val left = run("Quin /randombattle menu", "Quin click 11", "Quin /randombattle menu", "Quin click 11")
        assertTrue("Quin: slot 11: Leave Matchmaking Queue (minecraft:barrier)" in left)
        assertTrue("Quin: You have left the matchmaking queue." in left)
        // Quit queues and then leaves the server; if leaving kept Quit queued, Quin's next click
        // could be matched with Quit instead of Quee.
        run("join Quit", "Quit /randombattle menu", "Quit click 11", "leave Quit")
        val seen = run("Quin /randombattle menu", "Quin click 11", "Quee /randombattle menu", "Quee click 11")
        assertTrue("Quee: Battle started: Quin vs Quee" in seen)
        assertRestored(run("Quee wins"), "Quin", "Quee")
    }

    @Test
    fun `a win gives both parties back in their order`() {
        battle("Wes", "Wyn")
        assertRestored(run("Wyn wins"), "Wes", "Wyn")
    }

    @Test
    fun `a flee gives both parties back`() {
        battle("Flo", "Fay")
        assertRestored(run("Flo flees"), "Flo", "Fay")
    }

    @Test
    fun `a player leaving mid-battle gets their party back, and so does the told opponent`() {
        battle("Lee", "Lou")
        val seen = run("leave Lou")
        assertTrue("Lee: Your opponent disconnected. The battle has ended and your team has been restored." in seen)
        // Lou rejoins with no species, so the party comes back from storage, and rejoining lets
        // player() find Lou for assertRestored.
        run("join Lou 3 3")
        assertRestored(seen, "Lee", "Lou")
    }

    @Test
    fun `the server stopping mid-battle closes it and gives both parties back`() {
        battle("Sal", "Sid")
        assertRestored(run("stop"), "Sal", "Sid")
    }

    @Test
    fun `a random battle leaves the Pokedex unchanged, while the same change outside one is kept`() {
        battle("Dex", "Dot")
        // pvp1v1 marks each opponent's species as seen, so an empty Pokédex means the change was
        // cancelled while the battle ran.
        assertEquals(0, Cobblemon.storage.pokedex(player("Dex").method_5667()).size)
        run("Dex wins")
        // After the win, the same kind of change made with Dot's restored lead is no longer
        // cancelled.
        Cobblemon.storage.markSeen(player("Dex").method_5667(), Cobblemon.storage.getParty(player("Dot")).first().species)
        assertEquals(1, Cobblemon.storage.pokedex(player("Dex").method_5667()).size)
    }
}
