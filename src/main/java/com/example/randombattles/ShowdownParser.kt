/*
 * Loads random-battle set data and item-name mappings from JSON files in a config directory, then
 * builds teams of Cobblemon Pokémon from that data. loadSets must run before getRandomTeam: it
 * creates the directory, calls loadItemMappings to fill itemMappings, extracts the bundled set
 * file if absent, fills randomSets, then merges custom_sets.json on top. getRandomTeam reads both
 * shared maps, picks up to six distinct base species, and picks a role, ability, item and up to
 * four moves for each. It turns each pick into a properties string and passes it to createPokemon,
 * which parses it and creates the Pokémon through reflection, retrying without the held item when
 * that fails.
 */
package com.example.randombattles

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.pokemon.Pokemon
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.slf4j.LoggerFactory
import java.io.File
import java.io.FileReader

object ShowdownParser {
    private val logger = LoggerFactory.getLogger("cobblemon-random-battles")

    /**
     * Keys are species names as written in the JSON (for example "Pikachu"), and values hold an
     * optional "level" and "roles"; a custom entry with the same key replaces the bundled one.
     */
    val randomSets = mutableMapOf<String, JsonObject>()
    /**
     * Keys are lowercased on load, but getRandomTeam looks them up after stripping every
     * non-alphanumeric character, so a file key containing spaces or punctuation never matches.
     */
    val itemMappings = mutableMapOf<String, String>()

    /**
     * Tries three spellings through reflection: as given, with underscores removed, and with
     * underscores replaced by spaces. Any exception, such as a missing class or method, returns
     * true, so species are accepted whenever the lookup cannot run.
     */
    fun isSpeciesRegistered(cleanName: String): Boolean {
        return try {
            val pokemonSpeciesClass = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies")
            val getByNameMethod = pokemonSpeciesClass.getMethod("getByName", String::class.java)

            if (getByNameMethod.invoke(null, cleanName) != null) return true
            if (getByNameMethod.invoke(null, cleanName.replace("_", "")) != null) return true
            if (getByNameMethod.invoke(null, cleanName.replace("_", " ")) != null) return true

            false
        } catch (e: Exception) {
            true
        }
    }

    /**
     * The default file is written only when absent, so edits to an existing file are kept; the
     * file is read in both cases.
     */
    fun loadItemMappings(configDir: File) {
        val mappingFile = File(configDir, "item_mappings.json")
        if (!mappingFile.exists()) {
            logger.info("Generating default item_mappings.json...")
            val defaultMappings = mutableMapOf<String, String>()

            // Standard Mega Stones (formulaic)
            val simpleMegas = listOf(
                "abomasite", "absolite", "aerodactylite", "aggronite", "alakazite",
                "altarianite", "ampharosite", "audinite", "banettite", "beedrillite",
                "blastoisinite", "blazikenite", "cameruptite", "diancite", "galladite",
                "garchompite", "gardevoirite", "gyaradosite", "heracronite", "houndoominite",
                "latiasite", "latiosite", "lopunnite", "lucarionite", "manectrite",
                "mawileite", "medichamite", "metagrossite", "pidgeotite", "pinsirite",
                "sablenite", "salamencite", "sceptilite", "scizorite", "sharpedonite",
                "slowbronite", "steelixite", "swampertite", "tyranitarite", "venusaurite"
            )
            for (mega in simpleMegas) {
                // Simple stones keep their name under the mega_showdown namespace, e.g.
                // "abomasite" becomes "mega_showdown:abomasite".
                defaultMappings[mega] = "mega_showdown:$mega"
            }

            // Irregular Megas
            defaultMappings["charizarditex"] = "mega_showdown:charizardite_x"
            defaultMappings["charizarditey"] = "mega_showdown:charizardite_y"
            defaultMappings["mewtwonitex"] = "mega_showdown:mewtwonite_x"
            defaultMappings["mewtwonitey"] = "mega_showdown:mewtwonite_y"

            // Z-Crystals
            val zCrystals = listOf(
                "normalium", "firium", "waterium", "electrium", "grassium",
                "icium", "fightinium", "poisonium", "groundium", "flyinium",
                "psychium", "buginium", "rockium", "ghostium", "dragonium",
                "darkinium", "steelium", "fairium", "aloraichium", "decidium",
                "eevium", "incinium", "kommonium", "lunalium", "lycanium",
                "marshadium", "mewnium", "mimikium", "pikanium", "pikashunium",
                "primarium", "snorlium", "solganium", "tapunium", "ultranecrozium"
            )
            for (z in zCrystals) {
                // The key appends "z" and the id appends "_z": "firium" gives key "firiumz" and
                // value "mega_showdown:firium_z", which matches "Firium Z" after getRandomTeam
                // strips spaces.
                defaultMappings["${z}z"] = "mega_showdown:${z}_z"
            }

            // Arceus Plates
            val plates = listOf(
                "dracoplate", "dreadplate", "earthplate", "fistplate", "flameplate",
                "icicleplate", "insectplate", "ironplate", "meadowplate", "mindplate",
                "pixieplate", "toxicplate", "skyplate", "spookyplate", "stoneplate",
                "zapplate", "splashplate"
            )
            for (p in plates) {
                defaultMappings[p] = "minecraft:iron_ingot" // Placeholder that looks like a held item
            }

            // A failed write is only logged; the read below then fails on the missing file and is
            // logged too, leaving itemMappings unchanged.
            try {
                val gson = GsonBuilder().setPrettyPrinting().create()
                mappingFile.writeText(gson.toJson(defaultMappings))
            } catch (e: Exception) {
                logger.error("Failed to write default item mappings", e)
            }
        }

        try {
            val json = JsonParser.parseReader(FileReader(mappingFile)).asJsonObject
            // Clearing happens only after parsing succeeds, so a malformed file keeps the previous
            // mappings; a non-string value throws mid-loop and leaves the map partly filled.
            itemMappings.clear()
            for ((key, value) in json.entrySet()) {
                itemMappings[key.lowercase()] = value.asString
            }
            logger.info("Loaded ${itemMappings.size} item mappings.")
        } catch (e: Exception) {
            logger.error("Error loading item mappings", e)
        }
    }

    /**
     * The path is relative to the working directory. Everything sits in one try, so the first
     * failure skips all later steps; a malformed pokemon_sets.json also stops custom sets from
     * loading.
     */
    fun loadSets() {
        logger.info("Attempting to load Showdown sets...")
        try {
            val configDir = File("config/cobblemon-random-battles")
            if (!configDir.exists()) {
                configDir.mkdirs()
            }

            loadItemMappings(configDir)

            val pokemonSetsFile = File(configDir, "pokemon_sets.json")
            if (!pokemonSetsFile.exists()) {
                logger.info("Extracting default gen9randombattle.json from resources to pokemon_sets.json...")
                // When the bundled resource is missing, pokemon_sets.json stays absent and the
                // block below is skipped.
                val stream = ShowdownParser::class.java.getResourceAsStream("/data/randombattles/gen9randombattle.json")
                if (stream != null) {
                    pokemonSetsFile.writeText(stream.bufferedReader().use { it.readText() })
                } else {
                    logger.error("Could not find gen9randombattle.json in resources to extract!")
                }
            }

            // randomSets is cleared only when this file exists; otherwise earlier contents stay
            // and custom sets merge onto them.
            if (pokemonSetsFile.exists()) {
                val setsJson = JsonParser.parseReader(FileReader(pokemonSetsFile)).asJsonObject
                randomSets.clear()
                for ((key, value) in setsJson.entrySet()) {
                    // A value that is not a JSON object throws and aborts the rest of the load.
                    randomSets[key] = value.asJsonObject
                }
                logger.info("Successfully parsed ${randomSets.size} Showdown sets from pokemon_sets.json.")
            }

            val customSetsFile = File(configDir, "custom_sets.json")
            if (!customSetsFile.exists()) {
                // On the first run the example is written but not loaded, so it only joins the
                // pool on a later call to loadSets.
                val example = """
                {
                  "Pikachu": {
                    "level": 100,
                    "roles": {
                      "Special Sweeper": {
                        "abilities": ["Static", "Lightning Rod"],
                        "items": ["Light Ball"],
                        "moves": ["Thunderbolt", "Volt Switch", "Surf", "Grass Knot"]
                      }
                    }
                  }
                }
                """.trimIndent()
                customSetsFile.writeText(example)
            } else {
                val setsJson = JsonParser.parseReader(FileReader(customSetsFile)).asJsonObject
                var customCount = 0
                for ((key, value) in setsJson.entrySet()) {
                    // customCount counts entries in the file, not new keys, so the pool grows by
                    // less when custom keys overwrite bundled ones.
                    randomSets[key] = value.asJsonObject
                    customCount++
                }
                logger.info("Loaded $customCount custom sets! Total pool size is now ${randomSets.size}.")
            }

        } catch (e: Exception) {
            logger.error("Error parsing sets", e)
        }
    }

    private fun createPokemon(propsString: String): Pokemon? {
        return try {
            val props = PokemonProperties.parse(propsString)
            // Look up the zero-argument create() reflectively
            val createMethod = props.javaClass.methods.firstOrNull {
                it.name == "create" && it.parameterCount == 0
            }
            // Returns null without logging or retrying when no zero-argument create exists or its
            // result is not a Pokemon; only exceptions reach the fallback.
            if (createMethod != null) {
                createMethod.invoke(props) as? Pokemon
            } else {
                null
            }
        } catch (e: Exception) {
            if (propsString.contains("helditem=")) {
                // Removes the space and the whole token, e.g. "pikachu level=100
                // helditem=cobblemon:light_ball ability=static" becomes "pikachu level=100
                // ability=static".
                val fallbackPropsString = propsString.replace(Regex(" helditem=\\S+"), "")
                try {
                    val props = PokemonProperties.parse(fallbackPropsString)
                    val createMethod = props.javaClass.methods.firstOrNull {
                        it.name == "create" && it.parameterCount == 0
                    }
                    if (createMethod != null) {
                        createMethod.invoke(props) as? Pokemon
                    } else {
                        null
                    }
                } catch (e2: Exception) {
                    logger.error("Fallback parsing also failed for: $fallbackPropsString", e2)
                    null
                }
            } else {
                logger.error("Failed to parse or create pokemon from: $propsString", e)
                null
            }
        }
    }

    fun getRandomTeam(): List<Pokemon> {
        val team = mutableListOf<Pokemon>()
        if (randomSets.isEmpty()) {
            // Used only when no sets are loaded; the team is shorter than six when any creation
            // fails.
            val fallback = listOf(
                "pikachu level=100",
                "charizard level=100",
                "venusaur level=100",
                "blastoise level=100",
                "snorlax level=100",
                "dragonite level=100"
            )
            for (propString in fallback) {
                val pokemon = createPokemon(propString)
                if (pokemon != null) team.add(pokemon)
            }
            return team
        }

        // Hyphens in these names are part of the species, not a form marker. They stay whole as
        // the base species and lose the hyphen in the properties string, e.g. "ho-oh" becomes
        // "hooh".
        val specialNames = listOf("ho-oh", "porygon-z", "ting-lu", "chi-yu", "chien-pao", "wo-chien", "jangmo-o", "hakamo-o", "kommo-o")

        // Shuffling randomizes the choice. The loop stops at six, so the team has at most six
        // members, and fewer when too few distinct registered species exist.
        val shuffledKeys = randomSets.keys.shuffled()
        val selectedKeys = mutableListOf<String>()

        val usedBaseSpecies = mutableSetOf<String>()

        for (key in shuffledKeys) {
            // Normalizes the key, e.g. "Mr. Mime" becomes "mrmime" and "Type: Null" becomes
            // "typenull".
            val cleanKey = key.lowercase().replace(".", "").replace(":", "").replace(" ", "")

            if (cleanKey == "arceus" || cleanKey.startsWith("arceus-")) continue

            // The base species is the text before the first hyphen, so "rotom-wash" counts as
            // "rotom" and only one Rotom form can join a team.
            val baseSpecies = if (specialNames.contains(cleanKey)) cleanKey else cleanKey.split("-").first()

            if (!isSpeciesRegistered(baseSpecies)) {
                continue
            }

            if (!usedBaseSpecies.contains(baseSpecies)) {
                usedBaseSpecies.add(baseSpecies)
                selectedKeys.add(key)
            }

            if (selectedKeys.size == 6) break
        }

        for (speciesKey in selectedKeys) {
            val speciesData = randomSets[speciesKey] ?: continue
            // Defaults to level 100 when the set gives none.
            val level = speciesData.get("level")?.asInt ?: 100

            val cleanKey = speciesKey.lowercase().replace(".", "").replace(":", "").replace(" ", "")

            val roles = speciesData.getAsJsonObject("roles")?.entrySet()?.toList()
            // Without roles, the cleaned key is used as is, with only a level.
            if (roles.isNullOrEmpty()) {
                val pokemon = createPokemon("$cleanKey level=$level")
                if (pokemon != null) team.add(pokemon)
                continue
            }

            // Picks one role uniformly.
            val randomRoleEntry = roles.random()
            val roleObj = randomRoleEntry.value.asJsonObject

            val abilities = roleObj.getAsJsonArray("abilities")
            val items = roleObj.getAsJsonArray("items")
            val movesPool = roleObj.getAsJsonArray("moves")

            var ability: String? = null
            if (abilities != null && abilities.size() > 0) {
                ability = abilities[(0 until abilities.size()).random()].asString
            }

            var item: String? = null
            if (items != null && items.size() > 0) {
                item = items[(0 until items.size()).random()].asString
            }

            val selectedMoves = mutableListOf<String>()
            if (movesPool != null) {
                // Shuffles and keeps the first four, so fewer moves are used when the pool is
                // smaller.
                val pool = movesPool.map { it.asString }.toMutableList()
                pool.shuffle()
                selectedMoves.addAll(pool.take(4))
            }

            var propsString = ""
            if (specialNames.contains(cleanKey)) {
                propsString = "${cleanKey.replace("-", "")} level=$level"
            } else if (cleanKey.contains("-")) {
                // Splits only at the first hyphen, e.g. "tauros-paldea-aqua" becomes "tauros
                // form=paldea_aqua level=100".
                val parts = cleanKey.split("-", limit = 2)
                propsString = "${parts[0]} form=${parts[1].replace("-", "_")} level=$level"
            } else {
                propsString = "$cleanKey level=$level"
            }

            if (ability != null) {
                // "Lightning Rod" becomes "lightningrod".
                val cleanAbility = ability.lowercase().replace(" ", "").replace("-", "")
                propsString += " ability=$cleanAbility"
            }

            if (item != null) {
                // "Choice Scarf" is looked up as "choicescarf"; if unmapped it becomes
                // "cobblemon:choice_scarf", and "King's Rock" becomes "cobblemon:kings_rock".
                val lookupKey = item.lowercase().replace(Regex("[^a-z0-9]"), "")
                val mappedItem = itemMappings[lookupKey]
                if (mappedItem != null) {
                    propsString += " helditem=$mappedItem"
                } else {
                    val cleanItem = item.lowercase().replace(" ", "_").replace("-", "_").replace("'", "")
                    propsString += " helditem=cobblemon:$cleanItem"
                }
            }

            // Every member gets the same IV floor and EV spread, whatever its role.
            propsString += " min_perfect_ivs=6"
            propsString += " hp_ev=85 attack_ev=85 defence_ev=85 special_attack_ev=85 special_defence_ev=85 speed_ev=85"

            // Tries a getConfig getter first, then a public static config field. It keeps 8192
            // when both fail.
            var shinyRate = 8192
            try {
                val configMethod = Cobblemon::class.java.getMethod("getConfig")
                val configObj = configMethod.invoke(null)
                val shinyRateMethod = configObj.javaClass.getMethod("getShinyRate")
                shinyRate = shinyRateMethod.invoke(configObj) as Int
            } catch (e: Exception) {
                try {
                    val configField = Cobblemon::class.java.getField("config")
                    val configObj = configField.get(null)
                    val shinyRateField = configObj.javaClass.getField("shinyRate")
                    shinyRate = shinyRateField.getInt(configObj)
                } catch (e: Exception) {}
            }

            // Shiny with chance about 1 in shinyRate, e.g. 1 in 8192 by default; a rate of zero or
            // less makes every member shiny.
            if (Math.random() * shinyRate < 1.0) {
                propsString += " shiny=yes"
            }

            propsString += " nature=hardy"

            if (selectedMoves.isNotEmpty()) {
                // "Volt Switch" becomes "voltswitch", and moves are joined with commas and no
                // spaces.
                val cleanedMoves = selectedMoves.map { it.lowercase().replace(" ", "").replace("-", "") }
                propsString += " moves=${cleanedMoves.joinToString(",")}"
            }

            val pokemon = createPokemon(propsString)
            // Failed creations are dropped, so the team can be shorter than the number of selected
            // keys.
            if (pokemon != null) {
                team.add(pokemon)
            }
        }
        return team
    }
}
