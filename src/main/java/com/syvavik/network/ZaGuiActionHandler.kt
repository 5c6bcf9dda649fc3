/*
 * Receives GUI action payloads from clients and turns each one into a call on the duel manager.
 * handle runs for each packet as a task given to the server's execute. It dispatches on the action
 * string. The interact_* actions look up their target by UUID and send no GUI reply. The other
 * actions look up their target by name, build a GuiResult and pass it to
 * SyvaVikDuelCommands.sendGuiState, which receives the message, the error flag and whether to
 * close the GUI.
 */
package com.syvavik.network

import com.syvavik.command.SyvaVikPermissions
import com.syvavik.duel.SyvaVikDuelCommands
import com.syvavik.duel.SyvaVikDuelManager
import java.util.UUID
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

object ZaGuiActionHandler {
	fun register() {
		ServerPlayNetworking.registerGlobalReceiver(ZaGuiActionPayload.TYPE) { payload, context ->
			val player = context.player()
			// The player is taken from the context first; handle then runs inside the task passed
			// to server().execute rather than in the receiver callback itself.
			context.server().execute {
				handle(player, payload)
			}
		}
	}

	private fun handle(player: class_3222, payload: ZaGuiActionPayload) {
		// These three actions return before the second when, so they never build a GuiResult and
		// no GUI state is sent back. Their payload target is read as a UUID string, not a player
		// name.
		when (payload.action) {
			"interact_challenge_single" -> {
				interactChallenge(player, payload.target, SyvaVikDuelManager.DuelType.SINGLE)
				return
			}

			"interact_challenge_double" -> {
				interactChallenge(player, payload.target, SyvaVikDuelManager.DuelType.DOUBLE)
				return
			}

			"interact_accept" -> {
				interactAccept(player, payload.target)
				return
			}
		}

		// Every remaining action yields a GuiResult. refresh carries an empty message with no
		// error, so the current state is simply resent. An unrecognised action becomes an error
		// result.
		val result = when (payload.action) {
			"toggle" -> toggle(player)
			"challenge_single" -> challenge(player, payload.target, SyvaVikDuelManager.DuelType.SINGLE)
			"challenge_double" -> challenge(player, payload.target, SyvaVikDuelManager.DuelType.DOUBLE)
			"accept_request" -> accept(player, payload.target)
			"draw" -> requestDraw(player)
			"accept_draw" -> acceptDraw(player)
			"refresh" -> GuiResult("")
			else -> GuiResult("Unknown GUI action.", true)
		}

		// Only challenge and accept set closeOnSuccess, so the GUI closes only after one of them
		// succeeds. Toggle and the draw actions leave it open, and any error keeps it open.
		val closeGui = result.closeOnSuccess && !result.error
		SyvaVikDuelCommands.sendGuiState(player, result.message, result.error, closeGui)
	}

	private fun challenge(
		player: class_3222,
		targetName: String,
		duelType: SyvaVikDuelManager.DuelType
	): GuiResult {
		// Checks run in a fixed order: permission, blank name, online lookup, then the manager
		// call. The first check that fails returns its message as an error.
		if (!hasPermission(player, "syvavik.challenge")) {
			return GuiResult("You do not have permission to send ZA challenges.", true)
		}

		if (targetName.isBlank()) {
			return GuiResult("Enter the name of an online opponent first.", true)
		}

		val server = player.field_13995
		val target =
			onlinePlayer(server, targetName)
				?: return GuiResult("\"$targetName\" is not online right now.", true)

		// requestDuel reports failure as a non-null value carrying a message; null means the
		// challenge was submitted.
		val failure = SyvaVikDuelManager.requestDuel(player, target, duelType)
		if (failure != null) {
			return GuiResult(failure.message, true)
		}

		val mode = if (duelType == SyvaVikDuelManager.DuelType.DOUBLE) "double" else "single"
		return GuiResult("Submitted a $mode challenge for ${target.method_7334().name}.", closeOnSuccess = true)
	}

	private fun accept(player: class_3222, targetName: String): GuiResult {
		if (!hasPermission(player, "syvavik.accept")) {
			return GuiResult("You do not have permission to accept ZA challenges.", true)
		}

		if (targetName.isBlank()) {
			return GuiResult("Pick a request from the pending list to accept.", true)
		}

		val server = player.field_13995
		val target =
			onlinePlayer(server, targetName)
				?: return GuiResult("\"$targetName\" is not online right now.", true)

		val failure = SyvaVikDuelManager.acceptDuel(player, target)
		if (failure != null) {
			return GuiResult(failure.message, true)
		}

		return GuiResult("Accepted the ZA Royale challenge from ${target.method_7334().name}.", closeOnSuccess = true)
	}

	private fun toggle(player: class_3222): GuiResult {
		if (!hasPermission(player, "syvavik.toggle")) {
			return GuiResult("You do not have permission to toggle ZA challenges.", true)
		}

		// The new setting is the inverse of the current one. For example, a player who is
		// currently accepting challenges is set to false and gets the disabled message.
		val enabled = !SyvaVikDuelManager.isAcceptingChallenges(player)
		SyvaVikDuelManager.setAcceptingChallenges(player, enabled)
		return if (enabled) {
			GuiResult("Incoming ZA Royale challenges are enabled.")
		} else {
			GuiResult("Incoming ZA Royale challenges are disabled.")
		}
	}

	private fun requestDraw(player: class_3222): GuiResult {
		if (!hasPermission(player, "syvavik.draw")) {
			return GuiResult("You do not have permission to offer ZA draws.", true)
		}

		val failure = SyvaVikDuelManager.requestDraw(player)
		if (failure != null) {
			return GuiResult(failure.message, true)
		}

		return GuiResult("Sent a draw offer for your active ZA Royale battle.")
	}

	private fun acceptDraw(player: class_3222): GuiResult {
		if (!hasPermission(player, "syvavik.draw.accept")) {
			return GuiResult("You do not have permission to accept ZA draws.", true)
		}

		val failure = SyvaVikDuelManager.acceptDraw(player)
		if (failure != null) {
			return GuiResult(failure.message, true)
		}

		return GuiResult("Accepted the pending ZA Royale draw offer.")
	}

	private fun interactChallenge(
		player: class_3222,
		targetIdRaw: String,
		duelType: SyvaVikDuelManager.DuelType
	) {
		if (!hasPermission(player, "syvavik.challenge")) {
			player.method_43496(class_2561.method_43470("You do not have permission to send ZA challenges."))
			return
		}

		// A malformed string makes UUID.fromString throw. runCatching turns that into null, so it
		// is reported as an invalid target instead of propagating out of the handler.
		val targetId = runCatching { UUID.fromString(targetIdRaw) }.getOrNull()
		if (targetId == null) {
			player.method_43496(class_2561.method_43470("That ZA Royale challenge target is invalid."))
			return
		}

		val target = player.field_13995.method_3760().method_14602(targetId)
		if (target == null) {
			player.method_43496(class_2561.method_43470("That trainer is no longer online."))
			return
		}

		SyvaVikDuelManager.requestDuel(player, target, duelType)
	}

	private fun interactAccept(player: class_3222, targetIdRaw: String) {
		if (!hasPermission(player, "syvavik.accept")) {
			player.method_43496(class_2561.method_43470("You do not have permission to accept ZA challenges."))
			return
		}

		val targetId = runCatching { UUID.fromString(targetIdRaw) }.getOrNull()
		if (targetId == null) {
			player.method_43496(class_2561.method_43470("That ZA Royale challenge target is invalid."))
			return
		}

		val target = player.field_13995.method_3760().method_14602(targetId)
		if (target == null) {
			player.method_43496(class_2561.method_43470("That trainer is no longer online."))
			return
		}

		SyvaVikDuelManager.acceptDuel(player, target)
	}

	private fun hasPermission(player: class_3222, node: String): Boolean {
		// Builds the requirement for the given node through SyvaVikPermissions.require and tests
		// it against the value returned by player.method_5671().
		return SyvaVikPermissions.require(node).test(player.method_5671())
	}

	// Case-insensitive lookup of an online player by name
	private fun onlinePlayer(server: MinecraftServer, name: String): class_3222? {
		// Surrounding whitespace is ignored, so "  steve " matches an online player named Steve. A
		// blank name yields null. If several names match ignoring case, the first one in the list
		// wins.
		val trimmed = name.trim()
		if (trimmed.isEmpty()) {
			return null
		}

		return server.method_3760().method_14571().firstOrNull { it.method_7334().name.equals(trimmed, ignoreCase = true) }
	}

	/**
	 * Outcome of a name-based action. message is the text to show, error marks a failure, and
	 * closeOnSuccess asks handle to close the GUI, which it does only when error is false.
	 */
	private data class GuiResult(
		val message: String,
		val error: Boolean = false,
		val closeOnSuccess: Boolean = false
	)
}
