package com.example.randombattles

import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** The mod as the stand-in server loads it: what players type and click, and what they see. */
class ServerTest {
    companion object {
        private val out = ByteArrayOutputStream()
        /**
         * Autoflush puts every printed line in the buffer before run reads it.
         */
        val server = MinecraftServer(PrintStream(out, true))

        /** Feeds the lines to the server and gives back what was printed meanwhile. */
        fun run(vararg lines: String): List<String> {
            out.reset()
            lines.forEach(server::handle)
            // Output that ends in a newline gives a final empty string, which is why some checks
            // skip empty lines.
            return out.toString().lines()
        }
    }

    @Test
    fun `the entrypoint from fabric mod json is initialized and its commands answer`() {
        val seen = run("join Sam", "Sam /randombattle", "Sam /nosuch", "Sam /randombattle decline Sam")
        // The bare root literal has no command, so the dispatcher rejects it just as it rejects an
        // unregistered one.
        assertTrue("Sam: error: Unknown or incomplete command: randombattle" in seen)
        assertTrue("Sam: error: Unknown or incomplete command: nosuch" in seen)
        assertTrue("Sam: error: You don't have a pending challenge from that player." in seen)
    }

    @Test
    fun `a challenge reaches a player nearby, not yourself, a far player or nobody`() {
        val seen = run(
            "join Ann 0 0", "join Ben 5 5", "join Far 21 0", "Ann /randombattle challenge Ben",
            "Ann /randombattle challenge Ann", "Ann /randombattle challenge Far", "Ann /randombattle challenge Nobody"
        )
        assertTrue("Ann: [⚔] Challenge sent to Ben!" in seen)
        assertTrue("Ben: Ann has challenged you!" in seen)
        assertTrue("Ben: [ ACCEPT ] </randombattle accept Ann>   [ DECLINE ] </randombattle decline Ann>" in seen)
        assertTrue("Ben: sound: minecraft:block.note_block.pling" in seen)
        assertTrue("Ann: error: You cannot challenge yourself!" in seen)
        assertTrue("Ann: error: That player is too far away to challenge!" in seen)
        assertTrue("Ann: error: No player was found" in seen)
        assertTrue(seen.none { it.startsWith("Far:") })
    }

    @Test
    fun `a decline tells both players, and needs a pending challenge`() {
        // The second decline finds the challenge already used up by the first.
        val seen = run("join Cal", "join Dee", "Cal /randombattle challenge Dee", "Dee /randombattle decline Cal", "Dee /randombattle decline Cal")
        assertTrue("Dee: [⚔] Challenge declined." in seen)
        assertTrue("Cal: [⚔] Dee declined your battle challenge." in seen)
        assertEquals("Dee: error: You don't have a pending challenge from that player.", seen.last { it.isNotEmpty() })
    }

    @Test
    fun `the menu holds the queue item and the challenge item`() {
        val seen = run("join Eve", "Eve /randombattle menu")
        assertTrue("Eve: menu: » Random Battles «" in seen)
        assertTrue("Eve: slot 11: Queue for Random Player (minecraft:diamond_sword)" in seen)
        assertTrue("Eve: slot 15: Challenge Specific Player (minecraft:player_head)" in seen)
    }

    @Test
    fun `the player list shows each other player, and a click on a head challenges them`() {
        val seen = run("join Gus", "join Hal", "Gus /randombattle menu", "Gus click 15")
        // Maps each player named on the Select Player screen to its slot; a line such as Gus: slot
        // 10: Challenge Hal (minecraft:player_head) gives Hal to 10.
        val heads = seen.dropWhile { it != "Gus: menu: » Select Player «" }.filter { it.startsWith("Gus: slot ") }.associate { it.substringAfter("Challenge ").substringBefore(" (") to it.substringAfter("slot ").substringBefore(":") }
        // Every player still joined from earlier tests counts too, not just Hal.
        val others = server.method_3760().method_14571().map { it.method_5477().string } - "Gus"
        assertEquals(others.toSet(), heads.keys)
        assertTrue("Hal: Gus has challenged you!" in run("Gus click ${heads["Hal"]}"))
    }
}
