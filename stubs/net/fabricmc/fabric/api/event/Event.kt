// Stand-in for Fabric API's Event: the listeners registered on it, in order, for the host to call.
package net.fabricmc.fabric.api.event

class Event<T> {
    val listeners = mutableListOf<T>()

    fun register(listener: T) {
        listeners += listener
    }
}
