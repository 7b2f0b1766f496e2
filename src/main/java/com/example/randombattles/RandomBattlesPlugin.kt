/*
 * Runs random-team battles between two players on a Fabric server with Cobblemon. A player reaches
 * startPvPBattle either through the matchmaking queue or through the challenge and accept
 * commands. That method saves each party into snapshots, swaps in teams from ShowdownParser and
 * starts a singles battle through reflection. Shared companion maps hold the state: snapshots
 * marks who has a swapped team, activePvPBattles links the two sides, and pendingChallenges holds
 * unanswered challenges. Victory, flee, disconnect and server-stop events all lead back to
 * restoreParty, which puts the saved team back and clears those entries, so isInBattle stays true
 * from the swap until that restore.
 */
package com.example.randombattles

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.battles.BattleBuilder
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor
import com.cobblemon.mod.common.pokemon.Pokemon
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.minecraft.class_124
import net.minecraft.class_2170
import net.minecraft.class_2186
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_3222
import net.minecraft.class_3417
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.lang.reflect.Method
import java.util.UUID

/**
 * Mod entry point whose onInitialize registers the listeners and the command tree; all shared
 * state lives in the companion object, so event callbacks and command handlers read and write the
 * same maps.
 */
class RandomBattlesPlugin : ModInitializer {
    companion object {
        val logger: Logger = LoggerFactory.getLogger("cobblemon-random-battles")
        /**
         * Only set, to true, in the server-stopping hook; once set, every later restoreParty call
         * also forces the Cobblemon storage unload, even when isDisconnecting is false.
         */
        var isStopping: Boolean = false
        
        // Map of Player UUID to Team Snapshot and Player instance
        val snapshots = mutableMapOf<UUID, Pair<class_3222, List<Pokemon>>>()
        /**
         * Holds player instances in join order; queuePlayer pairs them from the front, and the
         * disconnect handler removes entries by UUID.
         */
        val matchmakingQueue = mutableListOf<class_3222>()
        
        // Active 1v1 matches
        val activePvPBattles = mutableMapOf<UUID, UUID>() // PlayerA UUID -> PlayerB UUID
        
        // Pending PvP challenges (Target UUID -> Challenger UUID)
        val pendingChallenges = mutableMapOf<UUID, UUID>()

        /**
         * Extracts a species ID from a Pokemon's species via reflection,
         * using the first method named 'getResourceIdentifier' or 'getId'.
         */
        fun getSpeciesId(pokemon: Pokemon): Any {
            // Matches on either name, taking whichever comes first in the reflected method array,
            // whose order the JVM does not specify; first throws NoSuchElementException if neither
            // exists.
            val resourceIdentifierMethod = pokemon.species.javaClass.methods.first {
                it.name == "getResourceIdentifier" || it.name == "getId"
            }
            // The !! turns a null result from the reflected getter into a NullPointerException for
            // the caller.
            return resourceIdentifierMethod.invoke(pokemon.species)!!
        }

        fun isInBattle(uuid: UUID): Boolean {
            // A snapshot entry alone counts as being in battle, so a player is blocked from the
            // moment their team is swapped, before the battle is registered, until restoreParty
            // removes it; activePvPBattles is checked on both keys and values.
            return snapshots.containsKey(uuid) || activePvPBattles.containsKey(uuid) || activePvPBattles.values.contains(uuid)
        }

        fun queuePlayer(player: class_3222) {
            // All checks and maps use this UUID rather than the player object.
            val uuid = player.method_5667()
            if (isInBattle(uuid)) {
                player.method_43496(class_2561.method_43470("§cYou cannot queue for matchmaking while in a battle!"))
                return
            }
            // List.contains compares with equals on the player objects, so a duplicate is caught
            // only when the same player value is already queued.
            if (matchmakingQueue.contains(player)) {
                player.method_43496(class_2561.method_43470("You are already in the matchmaking queue!"))
                return
            }
            matchmakingQueue.add(player)
            player.method_43496(class_2561.method_43470("You have joined the Random Battles matchmaking queue!"))
            logger.info("${player.method_5477().string} joined matchmaking queue. Total: ${matchmakingQueue.size}")

            // Try to match
            while (matchmakingQueue.size >= 2) {
                val p1 = matchmakingQueue.removeAt(0)
                val p2 = matchmakingQueue.removeAt(0)
                if (isInBattle(p1.method_5667())) {
                    if (!isInBattle(p2.method_5667())) {
                        matchmakingQueue.add(0, p2)
                    }
                    continue
                }
                if (isInBattle(p2.method_5667())) {
                    matchmakingQueue.add(0, p1)
                    continue
                }
                // Each pass consumes two entries, so a queue of [A, B, C] with all free starts one
                // battle and leaves C queued.
                startPvPBattle(p1, p2)
            }
        }

        fun startPvPBattle(player1: class_3222, player2: class_3222) {
            // Any exception thrown below, including reflection failures and a rethrown argument
            // mismatch, lands in the final catch, which notifies both players and restores both
            // parties.
            try {
                // 1. Snapshot current teams
                val storage = Cobblemon.storage
                
                // Find getParty(Player)
                val getPartyMethod = storage.javaClass.methods.first { it.name == "getParty" && it.parameterCount == 1 }

                // The same getParty lookup serves both players; it is the first public method with
                // that name and one parameter.
                val party1 = getPartyMethod.invoke(storage, player1)
                val party2 = getPartyMethod.invoke(storage, player2)

                val team1Pokemon = (party1 as Iterable<*>).mapNotNull { it as? Pokemon }
                // Snapshots are written before any party is changed, so the catch block can always
                // find something to restore; they also make isInBattle true for both players at
                // once, which blocks the queue and challenge commands for them.
                snapshots[player1.method_5667()] = Pair(player1, team1Pokemon)
                // mapNotNull with a safe cast keeps only Pokemon entries, so empty or non-Pokemon
                // slots are not recorded.
                val team2Pokemon = (party2 as Iterable<*>).mapNotNull { it as? Pokemon }
                snapshots[player2.method_5667()] = Pair(player2, team2Pokemon)

                // 2. Generate random teams via Showdown parser
                val randomTeam1 = ShowdownParser.getRandomTeam()
                // Each player gets an independently generated team.
                val randomTeam2 = ShowdownParser.getRandomTeam()

                // 3. Temporarily clear both parties and assign random teams
                val removeMethod = party1.javaClass.methods.firstOrNull {
                    it.name == "remove" && it.parameterTypes.size == 1 && it.parameterTypes[0] == Pokemon::class.java
                }

                // toList copies the party first so removal does not iterate the collection it is
                // changing; the same reflected remove method is used for both parties.
                party1.toList().forEach { removeMethod?.invoke(party1, it) }
                party2.toList().forEach { removeMethod?.invoke(party2, it) }

                // The add method is looked up separately per party and is the first public
                // one-parameter method with that name.
                val add1 = party1.javaClass.methods.firstOrNull { it.name == "add" && it.parameterCount == 1 }
                val add2 = party2.javaClass.methods.firstOrNull { it.name == "add" && it.parameterCount == 1 }

                // Random teams are added in the order ShowdownParser returned them.
                randomTeam1.forEach { add1?.invoke(party1, it) }
                randomTeam2.forEach { add2?.invoke(party2, it) }

                // 4. Initialize Battle Format
                val companionField = BattleFormat::class.java.getField("Companion")
                // The Companion field is static, so get(null) returns the companion object that
                // holds the format getters.
                val companionObj = companionField.get(null)
                // The GEN_9_SINGLES property is read through its generated getter on the
                // companion.
                val singlesGetter = companionObj.javaClass.methods.first { it.name == "getGEN_9_SINGLES" }
                val singlesFormat = singlesGetter.invoke(companionObj)

                // The format's rule set is fetched and type-checked but left unchanged
                val rulesGetter = singlesFormat.javaClass.methods.first { it.name == "getRuleSet" }
                // The cast throws ClassCastException if the rule set is not a MutableSet, which
                // would abort the start through the outer catch.
                rulesGetter.invoke(singlesFormat) as MutableSet<*>

                // 5. Start Battle via reflection
                val battleBuilderClass = BattleBuilder::class.java
                val instanceField = battleBuilderClass.getField("INSTANCE")
                // INSTANCE is the static field holding the BattleBuilder object instance, which is
                // needed as the receiver for invoke.
                val builderInstance = instanceField.get(null)

                // Search for the five-parameter pvp1v1 method
                val pvpMethod = battleBuilderClass.methods.firstOrNull { method ->
                    method.name == "pvp1v1" && method.parameterCount == 5
                }

                // If no five-parameter pvp1v1 exists, no battle starts and both players are
                // restored right away.
                if (pvpMethod != null) {
                    try {
                        // Arguments are passed as the two players, two freshly generated UUIDs and
                        // the singles format, in that order; a mismatch with the real signature
                        // raises IllegalArgumentException.
                        pvpMethod.invoke(
                            builderInstance,
                            player1,
                            player2,
                            UUID.randomUUID(),
                            UUID.randomUUID(),
                            singlesFormat
                        )
                        // Register match
                        activePvPBattles[player1.method_5667()] = player2.method_5667()
                        // The pair is stored in both directions so either player's UUID finds the
                        // opponent; it is recorded only after invoke returns without throwing.
                        activePvPBattles[player2.method_5667()] = player1.method_5667()
                    } catch (e: IllegalArgumentException) {
                        // Logs the expected parameter type names to show the mismatch, then
                        // rethrows so the outer catch still restores both parties.
                        logger.error("Type mismatch! pvpMethod expects: ${pvpMethod.parameterTypes.joinToString { it.simpleName }}")
                        throw e
                    }
                } else {
                    // Only player1 receives this message, though both parties are restored.
                    player1.method_43496(class_2561.method_43470("Error: Could not invoke pvp1v1 method for singles battle."))
                    listOf(player1, player2).forEach { restoreParty(it.method_5667()) }
                }
            } catch (e: Exception) {
                logger.error("Failed to start PVP challenge battle", e)
                player1.method_43496(class_2561.method_43470("An error occurred while starting the battle."))
                player2.method_43496(class_2561.method_43470("An error occurred while starting the battle."))
                // restoreParty returns quietly for any player whose snapshot was never written, so
                // this is also harmless when the failure came before the snapshots.
                listOf(player1, player2).forEach { restoreParty(it.method_5667()) }
            }
        }

        fun openMenu(player: class_3222) {
            player.method_17355(MatchmakingScreenHandlerFactory(player))
        }

        fun openPlayerSelectMenu(player: class_3222) {
            player.method_17355(PlayerSelectScreenHandlerFactory(player))
        }

        /**
         * Undoes startPvPBattle for one player. It swaps the temporary team for the snapshot,
         * drops the snapshot and both activePvPBattles entries, then saves player data. It also
         * forces a Cobblemon storage unload when the server is stopping or isDisconnecting is
         * true.
         */
        fun restoreParty(uuid: UUID, isDisconnecting: Boolean = false) {
            try {
                logger.info("[RandomBattles] restoreParty called for UUID: $uuid, isDisconnecting: $isDisconnecting")
                val snapshotData = snapshots.get(uuid)
                // A missing snapshot makes the call a no-op, so calling it twice, or for players
                // who were never in a random battle, changes nothing.
                if (snapshotData == null) {
                    logger.info("[RandomBattles] No snapshot found for UUID: $uuid")
                    return
                }
                
                val server = snapshotData.first.field_13995
                val player = if (server != null) {
                    // Prefers the player instance the server's player list returns for this UUID,
                    // falling back to the stored instance when the server field or that lookup is
                    // null.
                    server.method_3760()?.method_14602(uuid) ?: snapshotData.first
                } else {
                    snapshotData.first
                }
                
                val snapshot = snapshotData.second

                logger.info("[RandomBattles] Found snapshot for player: ${player.method_5477().string} with ${snapshot.size} pokemon")

                val storage = Cobblemon.storage
                val getPartyMethod = storage.javaClass.methods.first { it.name == "getParty" && it.parameterCount == 1 }
                // The party is fetched for the resolved player, not necessarily the instance
                // stored in the snapshot.
                val party = getPartyMethod.invoke(storage, player)

                val removeMethod = party.javaClass.methods.firstOrNull {
                    it.name == "remove" && it.parameterTypes.size == 1 && it.parameterTypes[0] == Pokemon::class.java
                }

                // Clear temporary team
                val currentTeam = (party as Iterable<*>).toList()
                // The current contents are copied before removal so the loop does not iterate the
                // party it is emptying.
                logger.info("[RandomBattles] Removing ${currentTeam.size} temporary pokemon from party for ${player.method_5477().string}")
                currentTeam.forEach { removeMethod?.invoke(party, it) }

                // Restore original team
                val addMethod = party.javaClass.methods.firstOrNull { it.name == "add" && it.parameterCount == 1 }
                logger.info("[RandomBattles] Restoring ${snapshot.size} original pokemon to party for ${player.method_5477().string}")
                // Snapshot members are re-added one by one in the order they were recorded.
                snapshot.forEach { addMethod?.invoke(party, it) }

                // Cleanup snapshot
                snapshots.remove(uuid)
                // Both directions of the match are removed, but only this player's snapshot; the
                // opponent's snapshot stays, so their own restoreParty call still finds it.
                val opponentUuid = activePvPBattles.remove(uuid)
                if (opponentUuid != null) {
                    activePvPBattles.remove(opponentUuid)
                }

                player.method_43496(class_2561.method_43470("Your original team has been restored!"))

                // Save player data to disk
                try {
                    val playerManager = player.field_13995.method_3760()
                    logger.info("[RandomBattles] Attempting to save player data for ${player.method_5477().string}")
                    
                    // Look for savePlayerData method in PlayerManager or its superclasses
                    var savePlayerDataMethod: Method? = null
                    // Walks up the class chain because declaredMethods lists only methods declared
                    // on that exact class, including non-public ones, and not inherited ones.
                    var clazz: Class<*>? = playerManager.javaClass
                    while (clazz != null) {
                        // Accepts either method name, as long as it has one parameter that the
                        // player's class can be passed to.
                        savePlayerDataMethod = clazz.declaredMethods.firstOrNull { 
                            (it.name == "savePlayerData" || it.name == "method_14577") && it.parameterCount == 1 && it.parameterTypes[0].isAssignableFrom(player.javaClass)
                        }
                        if (savePlayerDataMethod != null) {
                            break
                        }
                        clazz = clazz.superclass
                    }
                    
                    if (savePlayerDataMethod != null) {
                        logger.info("[RandomBattles] Found savePlayerData method: ${savePlayerDataMethod.name}. Invoking...")
                        // Needed because a method found through declaredMethods may not be public.
                        savePlayerDataMethod.isAccessible = true
                        // Any failure here is caught just below, so the storage unload step still
                        // runs.
                        savePlayerDataMethod.invoke(playerManager, player)
                        logger.info("[RandomBattles] Successfully saved player data for ${player.method_5477().string}")
                    } else {
                        logger.error("[RandomBattles] Could not find savePlayerData or method_14577 method on PlayerManager")
                    }
                } catch (e: Exception) {
                    logger.error("[RandomBattles] Failed to save player data for ${player.method_5477().string} after party restoration", e)
                }

                // Force Cobblemon to save/unload the player's storage
                if (isStopping || isDisconnecting) {
                    // Runs only on server stop or disconnect, so an ordinary victory or flee
                    // leaves the player's storage loaded.
                    try {
                        logger.info("[RandomBattles] Forcing Cobblemon storage save/unload for ${player.method_5477().string}")
                        val cobblemonStorage = Cobblemon.storage
                        // first throws if no matching method exists, which is logged by the catch
                        // below without undoing the restore.
                        val onPlayerDisconnectMethod = cobblemonStorage.javaClass.methods.first { 
                            it.name == "onPlayerDisconnect" && it.parameterCount == 1 && it.parameterTypes[0].isAssignableFrom(player.javaClass)
                        }
                        onPlayerDisconnectMethod.isAccessible = true
                        onPlayerDisconnectMethod.invoke(cobblemonStorage, player)
                        logger.info("[RandomBattles] Successfully forced Cobblemon storage save/unload for ${player.method_5477().string}")
                    } catch (e: Exception) {
                        logger.error("[RandomBattles] Failed to force Cobblemon storage unload for ${player.method_5477().string}", e)
                    }
                }
            } catch (e: Exception) {
                // An exception before snapshots.remove leaves the snapshot in place, so the player
                // still counts as in battle and a later call can retry.
                logger.error("[RandomBattles] Failed to restore party for $uuid", e)
            }
        }
    }

    override fun onInitialize() {
        logger.info("Initializing Cobblemon Random Battles Plugin...")

        // Preload database
        ShowdownParser.loadSets()

        ServerLifecycleEvents.SERVER_STOPPING.register { server ->
            logger.info("[RandomBattles] Server is stopping. Closing all active random battles...")
            // Set before the loop so every restoreParty call made during shutdown performs the
            // storage unload.
            isStopping = true
            // Copied to a list because restoreParty removes entries from snapshots while this loop
            // runs.
            val activeUuids = snapshots.keys.toList()
            for (uuid in activeUuids) {
                try {
                    // Battles are closed before restoring, so the temporary team is not swapped
                    // out of a battle that is still open.
                    val battle = BattleRegistry.getBattleByParticipatingPlayerId(uuid)
                    if (battle != null) {
                        logger.info("[RandomBattles] Found active battle for $uuid. Force-closing it...")
                        try {
                            val registryClass = BattleRegistry::class.java
                            val registryInstance = registryClass.getField("INSTANCE").get(null)
                            // closeBattle is taken as the first public method with that name,
                            // invoked on the registry's static INSTANCE.
                            val closeMethod = registryClass.methods.first { it.name == "closeBattle" }
                            closeMethod.invoke(registryInstance, battle)
                            logger.info("[RandomBattles] Successfully closed battle for $uuid")
                        } catch (e: Exception) {
                            logger.error("[RandomBattles] Failed to invoke closeBattle for $uuid", e)
                        }
                    }
                    // Restores the party whether or not a battle was found, with isDisconnecting
                    // set to true.
                    restoreParty(uuid, true)
                } catch (e: Exception) {
                    logger.error("[RandomBattles] Failed to close/restore party for $uuid during server stop", e)
                }
            }
            // Short delay to let battle cleanups finish
            if (activeUuids.isNotEmpty()) {
                try {
                    logger.info("[RandomBattles] Sleeping for 250ms to let battle cleanups finish...")
                    // Blocks the stopping thread for 250 ms, and only when at least one snapshot
                    // existed.
                    Thread.sleep(250)
                } catch (e: Exception) {
                    // ignore
                }
            }
        }

        // Block Pokedex data changes while in battle
        CobblemonEvents.POKEDEX_DATA_CHANGED_PRE.subscribe { event ->
            if (isInBattle(event.playerUUID)) {
                // Cancelling the pre-change event keeps the temporary team from altering Pokedex
                // data, for as long as isInBattle holds, snapshot phase included.
                event.cancel()
            }
        }

        // Listen for victory to restore parties
        CobblemonEvents.BATTLE_VICTORY.subscribe { event ->
            val actors = event.winners + event.losers
            // Winners and losers are combined, so every player UUID on every player actor is
            // restored; non-random battles pass through harmlessly because restoreParty ignores
            // UUIDs without a snapshot.
            for (actor in actors) {
                if (actor is PlayerBattleActor) {
                    val getUuidsMethod = actor.javaClass.getMethod("getPlayerUUIDs")
                    val uuids = getUuidsMethod.invoke(actor) as Iterable<*>
                    for (uuid in uuids) {
                        if (uuid is UUID) {
                            restoreParty(uuid)
                        }
                    }
                }
            }
        }

        // Listen for flee to restore parties immediately
        CobblemonEvents.BATTLE_FLED.subscribe { event ->
            val battle = event.battle
            // Actors are read through a reflected getActors call and handled the same way as in
            // the victory listener.
            val actorsMethod = battle.javaClass.getMethod("getActors")
            val actors = actorsMethod.invoke(battle) as Iterable<*>
            for (actor in actors) {
                if (actor is PlayerBattleActor) {
                    val getUuidsMethod = actor.javaClass.getMethod("getPlayerUUIDs")
                    val uuids = getUuidsMethod.invoke(actor) as Iterable<*>
                    for (uuid in uuids) {
                        if (uuid is UUID) {
                            restoreParty(uuid)
                        }
                    }
                }
            }
        }

        // Handle player disconnect (cleanup snapshots and active battle records)
        ServerPlayConnectionEvents.DISCONNECT.register { handler, server ->
            val playerUuid = handler.field_14140.method_5667()

            // Read before restoreParty, because that call removes both activePvPBattles entries.
            val opponentUuid = activePvPBattles[playerUuid]
            // Passing true forces the storage unload for the leaving player.
            if (snapshots.containsKey(playerUuid)) {
                // 1. Save and forcefully unload temporary battle party
                restoreParty(playerUuid, true)
            }
            
            // 2. Notify opponent if they are in an active PVP battle
            if (opponentUuid != null && snapshots.containsKey(opponentUuid)) {
                // Restore opponent too!
                restoreParty(opponentUuid, false)
                
                // The lookup may return null if the opponent is not online, in which case no
                // message is sent.
                val opponentPlayer = server.method_3760().method_14602(opponentUuid)
                opponentPlayer?.method_43496(
                    class_2561.method_43470("Your opponent disconnected. The battle has ended and your team has been restored.")
                )
            }
            
            // Clears challenges aimed at this player and, with the next line, challenges this
            // player sent.
            pendingChallenges.remove(playerUuid)
            pendingChallenges.entries.removeIf { it.value == playerUuid }
            // Queue entries are matched by UUID, so any stored instance for this player is
            // dropped.
            matchmakingQueue.removeIf { it.method_5667() == playerUuid }
        }

        // Register Commands
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            dispatcher.register(
                class_2170.method_9247("randombattle")
                    .then(
                        class_2170.method_9247("challenge")
                            .then(
                                class_2170.method_9244("target", class_2186.method_9305())
                                    .executes { context ->
                                        val player = context.source.method_9207()
                                        // The target is resolved by the entity argument from the
                                        // typed name or selector.
                                        val target = class_2186.method_9315(context, "target")
                                        
                                        // Comparing UUIDs rejects a self-challenge before any
                                        // other check.
                                        if (player.method_5667() == target.method_5667()) {
                                            context.source.method_9213(class_2561.method_43470("You cannot challenge yourself!"))
                                            return@executes 0
                                        }
                                        
                                        if (isInBattle(player.method_5667())) {
                                            context.source.method_9213(class_2561.method_43470("You cannot send challenges while in a battle!"))
                                            return@executes 0
                                        }
                                        
                                        if (isInBattle(target.method_5667())) {
                                            context.source.method_9213(class_2561.method_43470("That player is currently in a battle!"))
                                            return@executes 0
                                        }
                                        
                                        // Compares the value against 20.0 * 20.0, so the threshold
                                        // is 400.
                                        if (player.method_5858(target) > 20.0 * 20.0) {
                                            context.source.method_9213(class_2561.method_43470("That player is too far away to challenge!"))
                                            return@executes 0
                                        }
                                        
                                        // Keyed by target, so each target holds at most one
                                        // pending challenge; a newer challenger replaces an
                                        // earlier one, whose accept then fails the match check.
                                        pendingChallenges[target.method_5667()] = player.method_5667()
                                        player.method_43496(class_2561.method_43470("§8[§6⚔§8] §eChallenge sent to ${target.method_5477().string}!"))
                                        
                                        // Clicking runs the accept command with the challenger's
                                        // name, which the accept branch resolves back through its
                                        // own entity argument.
                                        val acceptBtn = class_2561.method_43470("[ ACCEPT ]")
                                            .method_27694 { style ->
                                                style.method_10977(class_124.field_1060)
                                                    .method_10982(true)
                                                    .method_10958(class_2558(class_2558.class_2559.field_11750, "/randombattle accept ${player.method_5477().string}"))
                                                    .method_10949(class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Click to accept the battle")))
                                            }
                                        
                                        // Builds the decline button the same way, with a click
                                        // that runs the decline command.
                                        val declineBtn = class_2561.method_43470("[ DECLINE ]")
                                            .method_27694 { style ->
                                                style.method_10977(class_124.field_1061)
                                                    .method_10982(true)
                                                    .method_10958(class_2558(class_2558.class_2559.field_11750, "/randombattle decline ${player.method_5477().string}"))
                                                    .method_10949(class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Click to decline the battle")))
                                            }
                                        
                                        // method_27661 starts from a copy of the header text, and
                                        // the title, prompt, button row and footer are appended in
                                        // display order.
                                        val message = class_2561.method_43470("\n§8=========================================\n")
                                            .method_27661()
                                            .method_10852(class_2561.method_43470("          §6§l⚔ Random Battle Challenge ⚔\n\n"))
                                            .method_10852(class_2561.method_43470("      §e${player.method_5477().string} has challenged you!\n\n"))
                                            .method_10852(class_2561.method_43470("            ").method_10852(acceptBtn).method_10852(class_2561.method_43470("   ")).method_10852(declineBtn).method_10852(class_2561.method_43470("\n")))
                                            .method_10852(class_2561.method_43470("§8=========================================\n"))
                                            
                                        target.method_43496(message)
                                        target.method_5783(class_3417.field_14622.comp_349(), 1.0f, 1.0f)
                                        
                                        // Returns 1 once the challenge is stored and shown; each
                                        // rejection above returns 0.
                                        1
                                    }
                            )
                    )
                    .then(
                        class_2170.method_9247("accept")
                            .then(
                                class_2170.method_9244("challenger", class_2186.method_9305())
                                    .executes { context ->
                                        val target = context.source.method_9207()
                                        val challenger = class_2186.method_9315(context, "challenger")
                                        
                                        // Both sides are re-checked, since either may have entered
                                        // a battle after the challenge was sent.
                                        if (isInBattle(target.method_5667())) {
                                            context.source.method_9213(class_2561.method_43470("You cannot accept challenges while in a battle!"))
                                            return@executes 0
                                        }
                                        
                                        if (isInBattle(challenger.method_5667())) {
                                            context.source.method_9213(class_2561.method_43470("That player is currently in a battle!"))
                                            return@executes 0
                                        }
                                        
                                        // Accepts only when the stored challenger for this target
                                        // is exactly the named player.
                                        if (pendingChallenges[target.method_5667()] == challenger.method_5667()) {
                                            // Removed before the distance check, so an accept that
                                            // fails for distance still uses up the challenge and a
                                            // new one must be sent.
                                            pendingChallenges.remove(target.method_5667())
                                            
                                            // Validate distance once more
                                            if (target.method_5858(challenger) > 20.0 * 20.0) {
                                                context.source.method_9213(class_2561.method_43470("You are too far away from the challenger to accept!"))
                                                challenger.method_43496(class_2561.method_43470("${target.method_5477().string} accepted your challenge, but they are too far away!"))
                                                return@executes 0
                                            }
                                            
                                            logger.info("Starting direct PVP challenge between ${challenger.method_5477().string} and ${target.method_5477().string}")
                                            // The challenger is passed as player1, so it is the
                                            // one who receives the message if pvp1v1 is not found.
                                            startPvPBattle(challenger, target)
                                        } else {
                                            context.source.method_9213(class_2561.method_43470("You don't have a pending challenge from that player."))
                                        }
                                        
                                        // Returns 1 even when no matching challenge existed; only
                                        // the in-battle and distance rejections return 0.
                                        1
                                    }
                            )
                    )
                    .then(
                        class_2170.method_9247("decline")
                            .then(
                                class_2170.method_9244("challenger", class_2186.method_9305())
                                    .executes { context ->
                                        val target = context.source.method_9207()
                                        val challenger = class_2186.method_9315(context, "challenger")
                                        
                                        // Needs the same exact challenger match as accept; a
                                        // decline for any other name leaves the pending challenge
                                        // untouched.
                                        if (pendingChallenges[target.method_5667()] == challenger.method_5667()) {
                                            pendingChallenges.remove(target.method_5667())
                                            target.method_43496(class_2561.method_43470("§8[§6⚔§8] §cChallenge declined."))
                                            challenger.method_43496(class_2561.method_43470("§8[§6⚔§8] §c${target.method_5477().string} declined your battle challenge."))
                                        } else {
                                            context.source.method_9213(class_2561.method_43470("You don't have a pending challenge from that player."))
                                        }
                                        
                                        1
                                    }
                            )
                    )
                    .then(
                        class_2170.method_9247("menu")
                            .executes { context ->
                                val player = context.source.method_9207()
                                // Uses the same isInBattle rule, so the menu is unavailable from
                                // team swap until restore.
                                if (isInBattle(player.method_5667())) {
                                    context.source.method_9213(class_2561.method_43470("You cannot open the menu while in a battle!"))
                                    return@executes 0
                                }
                                openMenu(player)
                                1
                            }
                    )
            )
        }
    }
}
