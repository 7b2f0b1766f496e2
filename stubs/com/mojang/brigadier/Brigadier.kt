// Stand-in for Mojang's Brigadier, in one package: the dispatcher parses a command line word by word through
// the registered literals and arguments and runs the command at its end.
package com.mojang.brigadier

class CommandSyntaxException(message: String) : Exception(message)

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

interface ArgumentType<T> {
    fun parse(word: String): T
}

class CommandContext<S>(val source: S, private val arguments: Map<String, Any?>) {
    /**
     * A name that was never parsed gives null in this stub, unlike Brigadier, which throws
     * IllegalArgumentException.
     */
    fun <V> getArgument(name: String, clazz: Class<V>): V = clazz.cast(arguments[name])
}

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    val arguments = mutableListOf<ArgumentBuilder<S, *>>()
    var command: Command<S>? = null

    fun then(argument: ArgumentBuilder<S, *>): T {
        arguments += argument
        return getThis()
    }

    fun executes(command: Command<S>): T {
        this.command = command
        return getThis()
    }

    /** Takes the word for this node, keeping an argument's value; false when the word is not for it. */
    abstract fun accept(word: String, values: MutableMap<String, Any?>): Boolean

    @Suppress("UNCHECKED_CAST")
    private fun getThis() = this as T
}

class LiteralArgumentBuilder<S>(val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun accept(word: String, values: MutableMap<String, Any?>) = word == literal
}

class RequiredArgumentBuilder<S, T>(val name: String, val type: ArgumentType<T>) : ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    override fun accept(word: String, values: MutableMap<String, Any?>): Boolean {
        values[name] = type.parse(word)
        return true
    }
}

class CommandDispatcher<S> {
    private val root = mutableListOf<ArgumentBuilder<S, *>>()

    fun register(command: LiteralArgumentBuilder<S>) {
        root += command
    }

    fun execute(input: String, source: S): Int {
        val values = mutableMapOf<String, Any?>()
        var children: List<ArgumentBuilder<S, *>> = root
        var node: ArgumentBuilder<S, *>? = null
        for (word in input.trim().split(Regex("\\s+"))) {
            node = children.sortedBy { it !is LiteralArgumentBuilder }.firstOrNull { it.accept(word, values) }
                ?: throw CommandSyntaxException("Unknown or incomplete command: $input")
            children = node.arguments
        }
        val command = node?.command ?: throw CommandSyntaxException("Unknown or incomplete command: $input")
        return command.run(CommandContext(source, values))
    }
}
