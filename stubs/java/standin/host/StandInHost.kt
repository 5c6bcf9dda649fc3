// The stand-in host: plays the part of the Minecraft server and client with Fabric, Cobblemon,
// LuckPerms and the trainer hub, none of which can be had here. It loads the mod through
// fabric.mod.json, starts the server, then runs one console line at a time from standard input and
// prints what the players see (README, "Starting the stand-in host").
package standin.host

import com.cobblelemon.hub.HubRegistrar
import com.cobblelemon.hub.api.TrainerCardCosmetics
import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.abilities.Ability
import com.cobblemon.mod.common.api.abilities.AbilityTemplate
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent
import com.cobblemon.mod.common.api.events.pokemon.RidePokemonEvent
import com.cobblemon.mod.common.api.events.pokemon.ShinyChanceCalculationEvent
import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.api.moves.MoveSet
import com.cobblemon.mod.common.api.moves.MoveTemplate
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.net.messages.client.PlayerInteractOptionsPacket
import com.cobblemon.mod.common.platform.events.PlatformEvents
import com.cobblemon.mod.common.platform.events.ServerPlayerEvent
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.util.asIdentifierDefaultingNamespace
import com.cobblemon.mod.common.util.party
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.exceptions.CommandSyntaxException
import me.lucko.fabric.api.permissions.v0.Permissions
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1282
import net.minecraft.class_1799
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_3222
import net.minecraft.class_332
import net.minecraft.class_746
import net.minecraft.class_7923
import net.minecraft.class_9334
import net.minecraft.server.MinecraftServer
import standin.luckperms.StandInLuckPerms
import java.io.BufferedReader
import java.io.PrintStream
import java.nio.file.Path
import java.util.UUID
import java.util.function.BiConsumer
import java.util.function.BiPredicate

object StandInHost {
    @JvmStatic
    fun main(args: Array<String>) {
        run(System.`in`.bufferedReader(), System.out, args)
    }

    /** Starts a host with [args] ("--no-hub", "--no-luckperms", "--run DIR") and runs every line of [input]. */
    @JvmStatic
    fun run(input: BufferedReader, out: PrintStream, args: Array<String>) {
        val host = Host(out, args)
        host.start()
        input.lineSequence().forEach(host::line)
    }
}

class Host(private val out: PrintStream, args: Array<String>) {
    private val withHub = "--no-hub" !in args
    private val withLuckPerms = "--no-luckperms" !in args
    private val runDir: Path =
        Path.of(args.indexOf("--run").takeIf { it >= 0 }?.let { args[it + 1] } ?: System.getProperty("syvavik.run", "run"))
    private val server = MinecraftServer(runDir.resolve("world"), ::print)
    private val registrar = HubRegistrar()
    private val modJson: JsonObject = javaClass.classLoader.getResources("fabric.mod.json").asSequence()
        .map { url -> url.openStream().use { JsonParser.parseReader(it.reader()).asJsonObject } }
        .first { it.get("id").asString == "syvavik" }
    private var client: class_310? = null
    private val clientCommands = CommandDispatcher<FabricClientCommandSource>()

    private fun print(line: String) {
        out.println(line)
        out.flush()
    }

    fun start() {
        val mods = mutableSetOf("minecraft", "fabricloader", "fabric-api", "fabric-language-kotlin", "cobblemon", "luckperms", "syvavik")
        if (withHub) mods += "cobblelemon_hub"
        if (!withLuckPerms) mods -= "luckperms"
        FabricLoader(runDir.resolve("config"), mods)
        Cobblemon.server = server
        // Main entrypoints run here after the server object exists, whereas Fabric runs them
        // during game start-up, before any server is built.
        entrypoints("main").forEach { (it as ModInitializer).onInitialize() }
        if (withHub) entrypoints("cobblelemon_hub").forEach(::registerHubPlugin)
        if (withLuckPerms) StandInLuckPerms.register()
        // Null is passed for the registry access and the registration environment, both of which
        // Fabric supplies to command callbacks.
        CommandRegistrationCallback.EVENT.listeners().forEach { it.register(server.method_3734().dispatcher, null, null) }
        ServerLifecycleEvents.SERVER_STARTED.listeners().forEach { it.onServerStarted(server) }
        print("[host] server started${if (withHub) "" else " (no hub)"}")
    }

    private fun entrypoints(kind: String): List<Any> =
        modJson.getAsJsonObject("entrypoints")?.getAsJsonArray(kind)?.map { entry ->
            val kotlin = entry.isJsonObject && entry.asJsonObject.get("adapter")?.asString == "kotlin"
            // Only plain class names are understood, whereas Fabric's default adapter also accepts
            // Class::member references; a Kotlin-adapter entry is read from the class's INSTANCE
            // field, so it must name an object.
            val type = Class.forName(if (entry.isJsonObject) entry.asJsonObject.get("value").asString else entry.asString)
            if (kotlin) type.getField("INSTANCE").get(null) else type.getDeclaredConstructor().newInstance()
        } ?: emptyList()

    private fun registerHubPlugin(plugin: Any) {
        plugin.javaClass.getMethod("registerCobbleLemonHub", Any::class.java).invoke(plugin, registrar)
    }

    fun line(raw: String) {
        val line = raw.trim()
        if (line.isEmpty()) return
        print("> $line")
        if (line.startsWith("#")) return
        val words = line.split(Regex("\\s+"))
        try {
            command(words, line)
        } catch (e: Exception) {
            print("[host] error: ${e.message ?: e}")
        }
    }

    private fun player(name: String): class_3222 =
        server.method_3760().byName(name) ?: throw IllegalArgumentException("$name is not online")

    private fun rest(line: String, skip: Int): String = line.split(Regex("\\s+"), skip + 1).getOrElse(skip) { "" }

    private fun command(w: List<String>, line: String) {
        when (w[0]) {
            "join" -> join(w)
            "leave" -> leave(player(w[1]))
            "as" -> server.method_3734().method_44252(player(w[1]).method_5671(), rest(line, 2))
            "console" -> server.method_3734().method_44252(server.method_3739(), rest(line, 1))
            "op" -> player(w[1]).permissionLevel = w[2].toInt()
            "perm" -> Permissions.values.getOrPut(offlineUuid(w[1])) { mutableMapOf() }[w[2]] = w[3].toBooleanStrict()
            "tp" -> place(player(w[1]), w.drop(2))
            "party" -> party(player(w[1]), w[2], w.drop(3))
            "battle" -> BattleRegistry.startBattle(BattleFormat.GEN_9_SINGLES, player(w[1]), player(w[2]))
            "win" -> win(player(w[1]))
            "die" -> die(player(w[1]), if (w.getOrNull(2) == "by") player(w[3]) else null)
            "tick" -> repeat(w.getOrNull(1)?.toInt() ?: 1) {
                // Only END_SERVER_TICK fires and nothing else is ticked, whereas Fabric also fires
                // START_SERVER_TICK at the start of each tick.
                server.ticks++
                ServerTickEvents.END_SERVER_TICK.listeners().forEach { it.onEndTick(server) }
            }
            "sleep" -> Thread.sleep((w[1].toDouble() * 1000).toLong())
            "inv" -> inventory(player(w[1]))
            "scores" -> scores()
            "shiny" -> shiny(player(w[1]), w.getOrNull(2)?.toFloat() ?: 4096f)
            "ride" -> ride(player(w[1]), w[2])
            "groups" -> print("[host] ${w[1]} groups: ${StandInLuckPerms.groups(offlineUuid(w[1])).joinToString(", ")}")
            "equip" -> equip(player(w[1]), w[2], w[3])
            "card" -> card(player(w[1]))
            "interact" -> interact(player(w[1]), player(w[2]), w.getOrNull(3) == "press")
            "client" -> connectClient(player(w[1]))
            "key" -> {
                // Every registered binding is pressed at once, whereas a real key press reaches
                // only the bindings set to that key.
                KeyBindingHelper.registered.forEach { it.press() }
                clientTicks(1)
            }
            "ctick" -> clientTicks(w.getOrNull(1)?.toInt() ?: 1)
            "ccmd" -> clientCommand(rest(line, 1))
            "hubopen" -> hubOpen()
            "screen" -> screen()
            "click" -> click(rest(line, 1))
            "close" -> (requireClient().field_1755 ?: throw IllegalStateException("no screen is open")).method_25419()
            else -> print("[host] unknown line: $line")
        }
    }

    private fun offlineUuid(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(Charsets.UTF_8))

    private fun join(w: List<String>) {
        val name = w[1]
        if (server.method_3760().byName(name) != null) throw IllegalArgumentException("$name is already online")
        val player = class_3222(server, GameProfile(offlineUuid(name), name), server.world(dimension(w.getOrNull(5))))
        // With no position given, new players stand at 0, 64, 0 rather than at a saved position or
        // the world spawn, as on a real join.
        place(player, w.drop(2).take(3))
        server.method_3760().method_14571().add(player)
        server.method_3793().add(player.method_7334())
        Cobblemon.playerDataManager.reload(player.method_5667())
        PlatformEvents.SERVER_PLAYER_LOGIN.post(ServerPlayerEvent(player))
        print("[host] $name joined")
    }

    private fun dimension(id: String?): class_2960 = class_2960.method_60654(id ?: "minecraft:overworld")

    private fun place(player: class_3222, position: List<String>) {
        player.x = position.getOrNull(0)?.toDouble() ?: 0.0
        player.y = position.getOrNull(1)?.toDouble() ?: 64.0
        player.z = position.getOrNull(2)?.toDouble() ?: 0.0
        if (position.size > 3) player.world = server.world(dimension(position[3]))
    }

    private fun leave(player: class_3222) {
        PlatformEvents.SERVER_PLAYER_LOGOUT.post(ServerPlayerEvent(player))
        server.method_3760().method_14571().remove(player)
        if (ClientPlayNetworking.connectedAs === player) {
            client?.method_1507(null)
            client?.field_1724 = null
            ClientPlayNetworking.connectedAs = null
        }
        print("[host] ${player.method_7334().name} left")
    }

    private fun party(player: class_3222, speciesName: String, options: List<String>) {
        val species = PokemonSpecies.getByIdentifier(speciesName.asIdentifierDefaultingNamespace())
            ?: throw IllegalArgumentException("unknown species $speciesName")
        val option = options.associate { it.substringBefore('=') to it.substringAfter('=') }
        val list = { key: String -> option[key]?.split(',')?.filter { it.isNotEmpty() } ?: emptyList() }
        val pokemon = Pokemon(
            species = species,
            level = option["level"]?.toInt() ?: 50,
            moveSet = MoveSet(list("moves").map { Move(MoveTemplate(it)) }),
            ability = option["ability"]?.let { Ability(AbilityTemplate(it)) } ?: Ability(com.cobblemon.mod.common.api.abilities.Abilities.DUMMY),
            held = option["item"]?.let { class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(it)), 1) } ?: class_1799.field_8037,
            aspects = list("aspects").toSet(),
        )
        player.party().pokemon += pokemon
        print("[host] ${player.method_7334().name}'s party: ${player.party().joinToString(", ") { it.species.name }}")
    }

    private fun win(player: class_3222) {
        val battle = BattleRegistry.getBattleByParticipatingPlayer(player)
            ?: throw IllegalStateException("${player.method_7334().name} is not in a battle")
        val (winners, losers) = battle.actors.partition { it.uuid == player.method_5667() }
        print("[host] battle won by ${player.method_7334().name}")
        CobblemonEvents.BATTLE_VICTORY.post(BattleVictoryEvent(battle, winners, losers))
        BattleRegistry.closeBattle(battle)
    }

    private fun die(player: class_3222, attacker: class_3222?) {
        ServerLivingEntityEvents.AFTER_DEATH.listeners().forEach { it.afterDeath(player, class_1282(attacker)) }
        print("[host] ${player.method_7334().name} died")
    }

    private fun inventory(player: class_3222) {
        for (stack in player.inventory) {
            val parts = mutableListOf("${class_7923.field_41178.method_10221(stack.method_7909())} x${stack.method_7947()}")
            stack.method_57824(class_9334.field_49631)?.let { parts += "name=\"${it.string}\"" }
            stack.method_57824(class_9334.field_49632)?.let { lore -> parts += "lore=${lore.lines().map { it.string }}" }
            stack.method_57824(class_9334.field_49628)?.let { parts += "data=${it.nbt()}" }
            stack.method_57824(class_9334.field_49637)?.let { parts += "model=${it.value()}" }
            print("[inv] ${player.method_7334().name}: ${parts.joinToString(" ")}")
        }
        if (player.inventory.isEmpty()) print("[inv] ${player.method_7334().name}: empty")
    }

    private fun scores() {
        val scoreboard = server.method_3845()
        val objective = scoreboard.belowNameObjective()?.let(scoreboard::method_1170)
        if (objective == null) {
            print("[scores] no objective below names")
            return
        }
        print("[scores] below names: ${objective.name} \"${objective.title}\"")
        for ((holder, score) in objective.scores) {
            print("[scores] $holder: ${objective.formats[holder] ?: score}")
        }
    }

    /** [base]: Cobblemon's configured shiny rate ("1 in N") before the mod's modifier. */
    private fun shiny(player: class_3222, base: Float) {
        val species = PokemonSpecies.getByIdentifier(class_2960.method_60655("cobblemon", "pikachu"))!!
        val event = ShinyChanceCalculationEvent(base, Pokemon(species))
        CobblemonEvents.SHINY_CHANCE_CALCULATION.post(event)
        print("[host] shiny chance near ${player.method_7334().name}: 1 in ${"%.0f".format(event.calculate(player))}")
    }

    private fun ride(player: class_3222, speciesName: String) {
        val species = PokemonSpecies.getByIdentifier(speciesName.asIdentifierDefaultingNamespace())
            ?: throw IllegalArgumentException("unknown species $speciesName")
        val event = RidePokemonEvent.Pre(player, PokemonEntity(Pokemon(species)))
        CobblemonEvents.RIDE_EVENT_PRE.post(event)
        print("[host] ${player.method_7334().name} rides ${species.name}: ${if (event.isCanceled) "cancelled" else "allowed"}")
    }

    private fun requireHub() {
        if (!withHub) throw IllegalStateException("the trainer hub is not loaded")
    }

    private fun equip(player: class_3222, slot: String, cosmetic: String) {
        requireHub()
        val slots = TrainerCardCosmetics.equipped.getOrPut(player.method_5667()) { mutableMapOf() }
        if (cosmetic == "none") slots.remove(slot) else slots[slot] = cosmetic
        print("[hub] ${player.method_7334().name} equipped $cosmetic in $slot")
    }

    private fun card(player: class_3222) {
        requireHub()
        for (provider in registrar.cosmeticProviders.values) {
            for (entry in provider.apply(player)) {
                val c = entry as Map<*, *>
                print("[card] cosmetic ${c["id"]} \"${c["displayName"]}\" slots=${c["slots"]} unlocked=${c["unlocked"]} color=${c["color"]}")
            }
        }
        for (provider in registrar.cardStatProviders.values) {
            for (entry in provider.apply(player)) {
                val s = entry as Map<*, *>
                print("[card] stat ${s["source"]} ${s["label"]}: ${s["value"]}")
            }
        }
    }

    private fun interact(viewer: class_3222, target: class_3222, press: Boolean) {
        requireHub()
        val states = registrar.interactionProviders.map { (id, provider) -> id to provider.apply(viewer, target) }
        states.forEach { (id, state) -> print("[hub] interaction $id: $state") }
        val onClient = ClientPlayNetworking.connectedAs === viewer
        val packet = PlayerInteractOptionsPacket(target.method_5667())
        for (option in registrar.interactOptions) {
            val shown = onClient && option.visible.apply(packet)
            print("[hub] option ${option.id} shown: $shown")
            if (press && shown) option.press.accept(packet, states.firstOrNull { it.first == option.id }?.second ?: "hidden")
        }
    }

    private fun connectClient(player: class_3222) {
        val first = client == null
        val mc = client ?: class_310(::print).also { client = it }
        mc.method_1507(null)
        mc.field_1724 = class_746(player)
        ClientPlayNetworking.connectedAs = player
        ServerPlayNetworking.clientReceives = BiPredicate { p, id -> p === ClientPlayNetworking.connectedAs && ClientPlayNetworking.hasReceiver(id) }
        // Payloads for the client are delivered at once on the calling thread, whereas in
        // Minecraft they cross the connection and are handled later on the client thread.
        ServerPlayNetworking.toClient = BiConsumer { _, payload -> ClientPlayNetworking.receive(payload) }
        if (first) {
            // Client entrypoints run on the first client line, after the server has started,
            // whereas Fabric runs them when the client starts, before any server is joined.
            entrypoints("client").forEach { (it as ClientModInitializer).onInitializeClient() }
            if (withHub) entrypoints("cobblelemon_hub_client").forEach(::registerHubPlugin)
            // The registry access is passed as null here, whereas Fabric supplies one.
            ClientCommandRegistrationCallback.EVENT.listeners().forEach { it.register(clientCommands, null) }
        }
        print("[host] client plays as ${player.method_7334().name}")
    }

    private fun requireClient(): class_310 = client ?: throw IllegalStateException("no client: use the client line first")

    private fun clientTicks(count: Int) {
        val mc = requireClient()
        // Only END_CLIENT_TICK fires, whereas Fabric also fires START_CLIENT_TICK at the start of
        // each client tick.
        repeat(count) { ClientTickEvents.END_CLIENT_TICK.listeners().forEach { it.onEndTick(mc) } }
    }

    private fun clientCommand(command: String) {
        val mc = requireClient()
        try {
            clientCommands.execute(command, object : FabricClientCommandSource {})
        } catch (e: CommandSyntaxException) {
            print("[${mc.field_1724?.method_7334()?.name ?: "client"}] ERROR: ${e.message}")
        }
    }

    private fun hubOpen() {
        requireHub()
        requireClient()
        registrar.modules.forEach {
            print("[hub] opening ${it.name}")
            it.opener.run()
        }
    }

    private fun screen() {
        val screen = requireClient().field_1755
        if (screen == null) {
            print("[screen] none")
            return
        }
        val context = class_332()
        screen.method_25394(context, 0, 0, 1f)
        print("[screen] title: ${screen.method_25440().string}")
        context.texts.forEach { print("[screen] text: $it") }
        screen.buttons().forEach { print("[screen] button: ${it.method_25369().string}") }
    }

    private fun click(label: String) {
        val screen = requireClient().field_1755 ?: throw IllegalStateException("no screen is open")
        val button = screen.buttons().firstOrNull { it.method_25369().string == label }
            ?: throw IllegalArgumentException("no button \"$label\"")
        // Calling onPress directly means a disabled or hidden button still acts, whereas a real
        // mouse click reaches a button only when it is active and visible.
        button.method_25306()
    }
}
