// Stand-in for Minecraft 1.21.1 in Fabric's intermediary names: only the classes and members that the mod
// calls, doing their plain work; a player's screen, chat and sounds go to the stand-in server's output.
package net.minecraft

import com.mojang.authlib.GameProfile
import com.mojang.brigadier.ArgumentType
import com.mojang.brigadier.CommandContext
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.CommandSyntaxException
import com.mojang.brigadier.LiteralArgumentBuilder
import com.mojang.brigadier.RequiredArgumentBuilder
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.minecraft.server.MinecraftServer
import java.util.Optional
import java.util.UUID

/** Formatting */
enum class class_124 { field_1060, field_1061 }

/** Identifier */
data class class_2960(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"

    companion object {
        fun method_60655(namespace: String, path: String) = class_2960(namespace, path)
    }
}

/** Text */
interface class_2561 {
    val string: String
    fun method_27661(): class_5250

    companion object {
        fun method_43470(string: String) = class_5250(string)
    }
}

/** MutableText */
class class_5250(val content: String) : class_2561 {
    var style = class_2583()
    val siblings = mutableListOf<class_2561>()
    override val string: String get() = content + siblings.joinToString("") { it.string }
    override fun method_27661() = class_5250(content).also { it.style = style; it.siblings += siblings }
    fun method_27694(styleUpdater: (class_2583) -> class_2583) = apply { style = styleUpdater(style) }
    fun method_10852(text: class_2561) = apply { siblings += text }
}

/** Style */
data class class_2583(val color: class_124? = null, val bold: Boolean = false, val clickEvent: class_2558? = null, val hoverEvent: class_2568? = null) {
    fun method_10977(color: class_124) = copy(color = color)
    fun method_10982(bold: Boolean) = copy(bold = bold)
    fun method_10958(clickEvent: class_2558) = copy(clickEvent = clickEvent)
    fun method_10949(hoverEvent: class_2568) = copy(hoverEvent = hoverEvent)
}

/** ClickEvent */
class class_2558(val action: class_2559, val value: String) {
    enum class class_2559 { field_11750 }
}

/** HoverEvent */
class class_2568(val action: class_5247, val value: class_2561) {
    enum class class_5247 { field_24342 }
}

/** Item */
class class_1792(val id: class_2960)

/** Registry: the stand-in makes the item for any identifier asked for */
class class_2378 {
    /**
     * Minecraft's item registry gives its default, air, for an unknown identifier, whereas this
     * stub makes an item carrying whatever identifier was asked for.
     */
    fun method_10223(id: class_2960) = class_1792(id)
}

/** Registries */
object class_7923 {
    val field_41178 = class_2378()
}

/** ComponentType */
class class_9331<T>

/** DataComponentTypes */
object class_9334 {
    val field_49631 = class_9331<class_2561>()
    val field_49632 = class_9331<class_9290>()
    val field_49617 = class_9331<class_9296>()
}

/** LoreComponent */
class class_9290(val lines: List<class_2561>)

/** ProfileComponent */
class class_9296(private val profile: GameProfile) {
    fun comp_2410(): Optional<String> = Optional.ofNullable(profile.name)
}

/** ItemStack */
class class_1799(val item: class_1792) {
    private val components = mutableMapOf<class_9331<*>, Any?>()
    fun <T> method_57379(type: class_9331<T>, value: T?) { components[type] = value }
    @Suppress("UNCHECKED_CAST")
    fun <T> method_57824(type: class_9331<T>) = components[type] as T?
    fun method_7972() = class_1799(item).also { it.components += components }
    fun method_7960() = item.id.path == "air"
}

private fun emptyStack() = class_1799(class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", "air")))

/** SimpleInventory */
class class_1277(size: Int) {
    val stacks = MutableList(size) { emptyStack() }
    fun method_5447(slot: Int, stack: class_1799) { stacks[slot] = stack }
    fun method_5438(slot: Int) = stacks[slot]
}

/** PlayerInventory */
class class_1661

/** SlotActionType */
enum class class_1713 { field_7790 }

/** ScreenHandlerType */
enum class class_3917 { field_17326, field_17327 }

/** ScreenHandler */
abstract class class_1703(val field_7763: Int) {
    private var revision = 0
    open fun method_7593(slotIndex: Int, button: Int, actionType: class_1713, player: class_1657) {}
    abstract fun method_7597(player: class_1657): Boolean
    abstract fun method_7602(): List<class_1799>
    /**
     * The revision counts up without wrapping here; Minecraft's ScreenHandler keeps it within 0 to
     * 32767.
     */
    fun method_37422() = ++revision
    fun method_34255() = emptyStack()
}

/** GenericContainerScreenHandler */
open class class_1707(val type: class_3917, syncId: Int, playerInventory: class_1661, private val inventory: class_1277, val rows: Int) : class_1703(syncId) {
    override fun method_7597(player: class_1657) = true
    override fun method_7602(): List<class_1799> = inventory.stacks
}

/** NamedScreenHandlerFactory */
interface class_3908 {
    fun createMenu(syncId: Int, inv: class_1661, playerEntity: class_1657): class_1703?
    fun method_5476(): class_2561
}

/** InventoryS2CPacket */
class class_2649(val syncId: Int, val revision: Int, val stacks: List<class_1799>, val cursorStack: class_1799)

/** SoundEvent */
class class_3414(val id: class_2960)

/** RegistryEntry */
class class_6880<T>(private val value: T) {
    fun comp_349() = value
}

/** SoundEvents */
object class_3417 {
    val field_14622 = class_6880(class_3414(class_2960.method_60655("minecraft", "block.note_block.pling")))
}

/** PlayerEntity */
abstract class class_1657

/** ServerPlayerEntity: its screen, chat, errors and sounds are printed by the stand-in server */
class class_3222(val field_13995: MinecraftServer, private val profile: GameProfile, val x: Double, val z: Double) : class_1657() {
    val field_13987 = class_3244(this)
    private val inventory = class_1661()
    private var syncId = 0
    var screen: class_1703? = null
    fun method_5667(): UUID = profile.id
    fun method_5477(): class_2561 = class_2561.method_43470(profile.name)
    fun method_7334() = profile
    /**
     * Only x and z count here; Minecraft's squaredDistanceTo between entities also adds the y
     * difference.
     */
    fun method_5858(other: class_3222) = (x - other.x) * (x - other.x) + (z - other.z) * (z - other.z)
    fun method_5671() = class_2168(this)
    fun method_43496(text: class_2561) = field_13995.show(this, text)
    fun method_5783(sound: class_3414, volume: Float, pitch: Float) = field_13995.show(this, "sound: ${sound.id}")

    fun method_17355(factory: class_3908) {
        // Here the open screen is replaced without being closed and the sync id grows without
        // bound; Minecraft closes any open container screen first and cycles the id from 1 to 100.
        screen = factory.createMenu(++syncId, inventory, this)
        field_13995.show(this, "menu: ${factory.method_5476().string}")
        screen?.method_7602()?.forEachIndexed { slot, stack ->
            val name = stack.method_57824(class_9334.field_49631)?.string
            if (!name.isNullOrBlank()) field_13995.show(this, "  slot $slot: $name (${stack.item.id})")
        }
    }

    fun method_7346() {
        if (screen != null) field_13995.show(this, "menu closed")
        screen = null
    }
}

/** ServerPlayNetworkHandler: the stand-in has no client to send packets to */
class class_3244(val field_14140: class_3222) {
    fun method_14364(packet: class_2649) {}
}

/** PlayerManager */
open class class_3324 {
    val players = mutableListOf<class_3222>()
    fun method_14602(uuid: UUID) = players.firstOrNull { it.method_5667() == uuid }
    fun method_14571(): List<class_3222> = players

    /** savePlayerData: the stand-in keeps no player files; parties are kept by the Cobblemon stand-in */
    protected open fun method_14577(player: class_3222) {}
}

/** ServerCommandSource */
class class_2168(private val player: class_3222) {
    fun method_9207() = player
    fun method_9213(text: class_2561) = player.field_13995.show(player, "error: ${text.string}")
}

/** CommandRegistryAccess */
class class_7157

/** CommandManager: builds the dispatcher and fires CommandRegistrationCallback with it */
class class_2170 {
    val dispatcher = CommandDispatcher<class_2168>()

    init {
        CommandRegistrationCallback.EVENT.listeners.forEach { it.register(dispatcher, class_7157(), class_5364.field_25420) }
    }

    fun method_44252(source: class_2168, command: String) {
        try {
            dispatcher.execute(command.removePrefix("/"), source)
        } catch (e: CommandSyntaxException) {
            source.method_9213(class_2561.method_43470(e.message!!))
        }
    }

    /** RegistrationEnvironment */
    enum class class_5364 { field_25420 }

    companion object {
        fun method_9247(literal: String) = LiteralArgumentBuilder<class_2168>(literal)
        fun <T> method_9244(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<class_2168, T>(name, type)
    }
}

/** EntityArgumentType for one player, given by name */
class class_2186 : ArgumentType<String> {
    override fun parse(word: String) = word

    companion object {
        fun method_9305() = class_2186()
        fun method_9315(context: CommandContext<class_2168>, name: String): class_3222 {
            val playerName = context.getArgument(name, String::class.java)
            return context.source.method_9207().field_13995.method_3760().method_14571()
                .firstOrNull { it.method_5477().string == playerName } ?: throw CommandSyntaxException("No player was found")
        }
    }
}
