// Stand-in for a Minecraft 1.21.1 dedicated server with Fabric Loader, doing the host's part and no more:
// it initializes fabric.mod.json's "main" entrypoint, builds the commands, and passes on what players type
// and click, battle endings, leaving and stop. It prints what each player would see, a line each.
// Input, a line each: join NAME [X Z [SPECIES...]] | NAME /COMMAND | NAME click SLOT | NAME party
//                     | NAME wins | NAME flees | leave NAME | stop
package net.minecraft.server

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.battles.BattleRegistry
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.minecraft.class_1713
import net.minecraft.class_2170
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3324
import net.minecraft.class_5250
import java.io.PrintStream
import java.util.UUID

class MinecraftServer(private val out: PrintStream = System.out) {
    private val playerManager = class_3324()
    private val commandManager: class_2170

    init {
        // Unlike a real server, which leaves mod loading to Fabric Loader, this stub reads
        // fabric.mod.json and runs each "main" entrypoint's onInitialize itself.
        val modJson = JsonParser.parseReader(javaClass.getResourceAsStream("/fabric.mod.json")!!.reader()).asJsonObject
        for (entrypoint in modJson.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            (Class.forName(entrypoint.asString).getDeclaredConstructor().newInstance() as ModInitializer).onInitialize()
        }
        commandManager = class_2170()
    }

    fun method_3760() = playerManager
    fun method_3734() = commandManager

    fun handle(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        if (words[0] == "stop") return stop()
        if (words[0] == "join") return join(words[1], words.getOrNull(2)?.toDouble() ?: 0.0, words.getOrNull(3)?.toDouble() ?: 0.0, words.drop(4))
        val action = if (words[0] == "leave") "leave" else words.getOrNull(1) ?: ""
        val name = if (action == "leave") words.getOrNull(1) else words[0]
        val player = playerManager.method_14571().firstOrNull { it.method_5477().string == name } ?: return out.println("no such player online: $line")
        when {
            action == "leave" -> {
                ServerPlayConnectionEvents.DISCONNECT.listeners.forEach { it.onPlayDisconnect(player.field_13987, this) }
                playerManager.players.remove(player)
                out.println("$name left")
            }
            action.startsWith("/") -> commandManager.method_44252(player.method_5671(), line.trim().substringAfter(' '))
            action == "click" -> player.screen?.method_7593(words[2].toInt(), 0, class_1713.field_7790, player)
            action == "party" -> {
                Cobblemon.storage.getParty(player).forEach {
                    show(player, "party: ${it.species.name}${it.form?.let { form -> "-$form" } ?: ""} Lv${it.level}${it.heldItem?.let { item -> " @$item" } ?: ""} ${it.moves}")
                }
                show(player, "pokedex: ${Cobblemon.storage.pokedex(player.method_5667()).size} species")
            }
            action == "wins" || action == "flees" -> {
                val battle = BattleRegistry.getBattleByParticipatingPlayerId(player.method_5667()) ?: return show(player, "error: not in a battle")
                if (action == "wins") battle.end(player.method_5667()) else battle.flee()
            }
            else -> out.println("unknown input: $line")
        }
    }

    /**
     * No ServerPlayConnectionEvents.JOIN listener is fired here, whereas Fabric fires JOIN when a
     * player joins a real server.
     */
    private fun join(name: String, x: Double, z: Double, species: List<String>) {
        val player = class_3222(this, GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()), name), x, z)
        playerManager.players += player
        out.println("$name joined")
        species.forEach { Cobblemon.storage.getParty(player).add(PokemonProperties.parse(it).create()) }
    }

    fun stop() {
        // Only SERVER_STOPPING listeners run here, and nothing is saved or shut down, whereas a
        // real Fabric server also fires SERVER_STOPPED once shutdown finishes.
        ServerLifecycleEvents.SERVER_STOPPING.listeners.forEach { it.onServerStopping(this) }
        out.println("server stopped")
    }

    /** What the player sees: each line, with the command of each clickable part beside it. */
    fun show(player: class_3222, text: class_2561) = show(player, render(text))

    fun show(player: class_3222, text: String) {
        text.replace(Regex("§."), "").lines().filter { it.isNotBlank() }.forEach { out.println("${player.method_5477().string}: ${it.trim()}") }
    }

    private fun render(text: class_2561): String = (text as class_5250).let { part ->
        part.content + (part.style.clickEvent?.let { " <${it.value}>" } ?: "") + part.siblings.joinToString("") { render(it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = MinecraftServer()
            for (line in generateSequence(::readLine).filter { it.isNotBlank() }) {
                runCatching { server.handle(line) }.onFailure { println("bad input: $line (${it.message})") }
                if (line.trim() == "stop") return
            }
            server.stop()
        }
    }
}
