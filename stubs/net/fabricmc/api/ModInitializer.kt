// Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint of fabric.mod.json, initialized on start.
package net.fabricmc.api

interface ModInitializer {
    fun onInitialize()
}
