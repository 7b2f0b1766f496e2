// Stand-in for authlib's GameProfile: a player's UUID and name.
package com.mojang.authlib

import java.util.UUID

class GameProfile(val id: UUID, val name: String)
