// Stand-in for Cobblemon's PlayerInteractOptionsPacket: the player the interaction wheel is open on.
package com.cobblemon.mod.common.net.messages.client

import java.util.UUID

class PlayerInteractOptionsPacket(val targetId: UUID)
