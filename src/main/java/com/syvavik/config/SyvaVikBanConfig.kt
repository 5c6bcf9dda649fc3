package com.syvavik.config

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.util.asIdentifierDefaultingNamespace
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_151
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.nio.file.Files

/**
 * Server-side ZA BAN LIST data.
 *
 * Storage: `config/syvavik/banlists.json` in the server directory.
 * Created with default values on first run.
 *
 * Species entries accept (case-insensitive):
 *  - plain species names (`flutter_mane`, `great_tusk`)
 *  - namespaced ids (`cobblemon:pikachu`)
 *  - species + aspect forms (`cobblemon:calyrex king_steed=standard`)
 *  - blanket-ban any form (`silvally`)
 *  - per-form ban: `great_tusk aspect=great_tusk`
 */
object SyvaVikBanConfig {

    /** Subdirectory name under the server config folder. */
    private const val CONFIG_SUBDIR = "syvavik"

    /** File name within [CONFIG_SUBDIR]. */
    private const val CONFIG_FILE = "banlists.json"

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    private val log: Logger = LoggerFactory.getLogger("syvavik/banconfig")

    /**
     * As produced by computeGroups, limit is at least 0 and labels is never empty.
     */
    data class RestrictedGroupSpec(
        val limit: Int,
        val labels: Set<String>,
    )

    /**
     * One ZA ban-list entry pre-parsed into a [PokemonProperties] predicate,
     * keeping the entry text it was built from.
     */
    class SpeciesMatcher(
        val raw: String,
        private val properties: PokemonProperties,
    ) {
        fun matches(pokemon: Pokemon): Boolean = properties.matches(pokemon)
    }

    /** Canonical id for matchers: lowercase, strip punctuation. */
    private val SPECIES_ID_STRIP = Regex("[^a-z0-9:]")

    /**
     * load replaces each field as a whole, but one field at a time, so a reader during a load may
     * see some fields updated and others not yet.
     */
    @Volatile private var species: Set<String> = emptySet()
    @Volatile private var speciesMatchers: List<SpeciesMatcher> = emptyList()
    @Volatile private var moves: Set<String> = emptySet()
    @Volatile private var abilities: Set<String> = emptySet()
    @Volatile private var items: Set<String> = emptySet()
    @Volatile private var useLegendaryBan: Boolean = true
    @Volatile private var maxLegendaryPerParty: Int = 0
    @Volatile private var restrictedLegendaryLabels: Set<String> = defaultRestrictedLabels()
    @Volatile private var restrictedLegendarySpeciesByLabel: Map<String, Set<String>> =
        defaultRestrictedLegendarySpeciesMap()
    @Volatile private var restrictedSpeciesMatchersByLabel: Map<String, List<SpeciesMatcher>> =
        emptyMap()
    @Volatile private var sharedCountGroups: List<RestrictedGroupSpec> = emptyList()

    fun bannedSpecies(): Set<String> = species

    fun bannedMoves(): Set<String> = moves

    fun bannedAbilities(): Set<String> = abilities

    fun bannedItems(): Set<String> = items

    /**
     * Pre-parsed matcher view of [bannedSpecies], in list order. Entries that failed to parse
     * are left out.
     */
    fun bannedSpeciesMatchers(): List<SpeciesMatcher> = speciesMatchers

    fun useLegendaryBanList(): Boolean = useLegendaryBan

    fun maxLegendaryPerParty(): Int = maxLegendaryPerParty

    fun restrictedLegendaryLabels(): Set<String> = restrictedLegendaryLabels

    fun restrictedLegendarySpeciesByLabel(): Map<String, Set<String>> = restrictedLegendarySpeciesByLabel

    /** Pre-parsed species matchers per legendary label. */
    fun restrictedSpeciesMatchersByLabel(): Map<String, List<SpeciesMatcher>> =
        restrictedSpeciesMatchersByLabel

    fun sharedCountGroups(): List<RestrictedGroupSpec> = sharedCountGroups

    /**
     * Canonicalize a Pokémon/species id for [bannedSpecies] comparisons: lowercase and drop
     * every character other than `a-z`, `0-9` and `:`.
     */
    fun canonicalizeSpeciesId(raw: String): String =
        raw.lowercase().replace(SPECIES_ID_STRIP, "")

    /** Reads (or creates) the config file. */
    fun load() {
        val configDir = FabricLoader.getInstance().configDir.resolve(CONFIG_SUBDIR)
        Files.createDirectories(configDir)
        val file = configDir.resolve(CONFIG_FILE)

        if (!Files.exists(file)) {
            val defaults = BanListsJson().apply {
                useLegendaryBanList = true
                maxLegendaryPerParty = 0
                restrictedLegendaryLabels = defaultRestrictedLabels().toMutableList()
                restrictedLegendarySpeciesByLabel = defaultRestrictedLegendarySpeciesJsonMap()
                sharedCounts = JsonArray()
            }
            // The defaults are written and then applied from the same object, so the new file is
            // not read back on first run.
            Files.writeString(file, gson.toJson(defaults))
            applyNormalized(defaults)
            return
        }

        val raw = Files.readString(file)
        val parsed = try {
            // An empty file makes Gson return null, and any parse failure (logged) also yields an
            // empty BanListsJson. Either way the defaults from applyNormalized take over, and the
            // file on disk is left as it is.
            gson.fromJson(raw, BanListsJson::class.java) ?: BanListsJson()
        } catch (e: Exception) {
            log.warn("Failed to parse {}; using defaults until it is fixed: {}", CONFIG_FILE, e.message)
            BanListsJson()
        }
        applyNormalized(parsed)
    }

    private fun applyNormalized(raw: BanListsJson) {
        useLegendaryBan = raw.useLegendaryBanList ?: true
        // A negative or missing limit becomes 0.
        maxLegendaryPerParty = (raw.maxLegendaryPerParty ?: 0).coerceAtLeast(0)
        val normalizedLabels = normalizeLabels(raw.restrictedLegendaryLabels)
        // An empty or missing label list falls back to the five default labels, so the label set
        // is never empty.
        restrictedLegendaryLabels = if (normalizedLabels.isEmpty()) defaultRestrictedLabels() else normalizedLabels
        // Labels must be settled first, because the species map and the groups are built only for
        // the final label set. Species lists under any other key are dropped.
        val byLabel = normalizeSpeciesByLabel(raw.restrictedLegendarySpeciesByLabel, restrictedLegendaryLabels)
        restrictedLegendarySpeciesByLabel = byLabel.first
        restrictedSpeciesMatchersByLabel = byLabel.second
        sharedCountGroups = computeGroups(raw.sharedCounts, restrictedLegendaryLabels, maxLegendaryPerParty)

        val (speciesDisplay, speciesMatcherList) = normalizeSpeciesList(raw.bannedSpecies)
        species = speciesDisplay
        speciesMatchers = speciesMatcherList
        moves = normalizeList(raw.bannedMoves)
        abilities = normalizeList(raw.bannedAbilities)
        items = normalizeList(raw.bannedItems)
    }

    private fun normalizeList(list: List<String>?): Set<String> =
        (list ?: emptyList())
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()

    private fun normalizeLabels(list: List<String>?): Set<String> =
        (list ?: emptyList())
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()

    private fun normalizeSpeciesList(list: List<String>?): Pair<Set<String>, List<SpeciesMatcher>> {
        val display = LinkedHashSet<String>()
        val matchers = ArrayList<SpeciesMatcher>()
        for (raw in (list ?: emptyList())) {
            val trimmed = raw.trim().lowercase()
            if (trimmed.isEmpty()) continue
            // Every non-empty entry is kept for display even if no matcher could be built, so
            // bannedSpecies can hold more entries than bannedSpeciesMatchers.
            display += trimmed
            // The display set drops duplicates, but the matcher list does not, so a repeated entry
            // yields two matchers.
            buildSpeciesMatcher(trimmed)?.let { matchers += it }
        }
        return display to matchers.toList()
    }

    private fun normalizeSpeciesByLabel(
        raw: Map<String, List<String>>?,
        labels: Set<String>,
    ): Pair<Map<String, Set<String>>, Map<String, List<SpeciesMatcher>>> {
        val display = LinkedHashMap<String, Set<String>>()
        val matchers = LinkedHashMap<String, List<SpeciesMatcher>>()
        // Lookup uses the trimmed, lowercased label, so a JSON key written in other case or with
        // spaces is not found and that label gets an empty list.
        val merged = raw ?: LinkedHashMap()
        for (label in labels) {
            val (labelDisplay, labelMatchers) = normalizeSpeciesList(merged[label])
            display[label] = labelDisplay
            matchers[label] = labelMatchers
        }
        // extra_restricted is always present in both maps, even when the configured labels leave
        // it out.
        if (!display.containsKey("extra_restricted")) {
            display["extra_restricted"] = emptySet()
            matchers["extra_restricted"] = emptyList()
        }
        return display to matchers
    }

    /**
     * Builds a [PokemonProperties] predicate from a single ZA ban-list entry.
     *
     * Accepted grammar (case-insensitive, whitespace-separated):
     *
     *   - `<species>`                               — bare species name (matches every form of that species)
     *   - `<species> <aspect>=<value>`              — species with a single required aspect cosmetic
     *   - `<species> <aspect>=<value> <aspect>=...` — multiple required aspect values (all must match)
     *   - `<species> aspect=...`                    — Cobblemon's native syntax, accepted verbatim
     *
     * A leading token without `=` is canonicalized through [canonicalizeSpeciesId]; all other
     * tokens are passed on unchanged. Anything that fails to parse OR doesn't anchor on a
     * registered species is logged and skipped.
     */
    private fun buildSpeciesMatcher(raw: String): SpeciesMatcher? {
        val tokens = raw.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return null
        // Only a first token without '=' is canonicalized. For example, "great_tusk
        // aspect=great_tusk" becomes "greattusk aspect=great_tusk", since '_' is stripped.
        val canonicalTokens = tokens.mapIndexed { idx, tok ->
            if (idx == 0 && !tok.contains('=')) canonicalizeSpeciesId(tok) else tok
        }
        val trimmed = canonicalTokens.joinToString(" ").trim()
        if (trimmed.isEmpty()) return null

        val props = try {
            PokemonProperties.parse(trimmed)
        } catch (t: Throwable) {
            log.warn("Skipping unparseable ZA ban-list entry '{}': {}", raw, t.message)
            return null
        }
        // species is blank when the entry has only key=value tokens, for example "aspect=x".
        val speciesToken = props.species
        if (speciesToken.isNullOrBlank()) {
            log.warn("Skipping ZA ban-list entry '{}': no species token present", raw)
            return null
        }
        val resolved = try {
            PokemonSpecies.getByIdentifier(speciesToken.asIdentifierDefaultingNamespace())
        } catch (e: class_151) {
            null
        }
        if (resolved == null) {
            log.warn(
                "Skipping ZA ban-list entry '{}': species '{}' is not registered. Try one of `cobblemon:<species>`, `<species>`, or include explicit aspect properties (e.g. `cobblemon:calyrex king_steed=shadow`).",
                raw, speciesToken,
            )
            return null
        }
        return SpeciesMatcher(raw, props)
    }

    private fun computeGroups(
        rawGroups: JsonArray?,
        labels: Set<String>,
        defaultLimit: Int,
    ): List<RestrictedGroupSpec> {
        val explicitGroups = ArrayList<RestrictedGroupSpec>()
        val mentioned = linkedSetOf<String>()
        for (entry in rawGroups ?: JsonArray()) {
            if (!entry.isJsonArray) continue
            val tuple = entry.asJsonArray
            var groupLimit = defaultLimit
            val groupLabels = linkedSetOf<String>()
            tuple.forEachIndexed { idx, el ->
                if (!el.isJsonPrimitive) return@forEachIndexed
                val prim = el.asJsonPrimitive
                // Only a number in the first slot sets the group limit. Numbers elsewhere and
                // non-primitives are ignored, and a limit below 0 becomes 0.
                if (idx == 0 && prim.isNumber) {
                    groupLimit = prim.asInt.coerceAtLeast(0)
                    return@forEachIndexed
                }
                if (prim.isString) {
                    val label = prim.asString.trim().lowercase()
                    // Labels not in the configured set are dropped. A group left with no labels is
                    // discarded entirely.
                    if (label.isNotEmpty() && labels.contains(label)) {
                        groupLabels += label
                        mentioned += label
                    }
                }
            }
            if (groupLabels.isNotEmpty()) {
                explicitGroups += RestrictedGroupSpec(groupLimit, groupLabels)
            }
        }
        // With no valid explicit group, all labels share one group at the default limit. For
        // example, with the defaults and a limit of 0, the result is [0, {legendary, mythical,
        // ultra_beast, paradox, extra_restricted}].
        if (explicitGroups.isEmpty()) {
            return if (labels.isEmpty()) emptyList() else listOf(RestrictedGroupSpec(defaultLimit, labels.toSet()))
        }
        // Each label not named by any explicit group gets its own group at the default limit. For
        // example, [[2,"legendary","mythical"]] with a default of 0 gives
        // [2,{legendary,mythical}], then [0,{ultra_beast}], [0,{paradox}] and
        // [0,{extra_restricted}].
        val singletons = labels
            .filter { it !in mentioned }
            .map { RestrictedGroupSpec(defaultLimit, setOf(it)) }
        return explicitGroups + singletons
    }

    private fun defaultRestrictedLabels(): Set<String> =
        setOf("legendary", "mythical", "ultra_beast", "paradox", "extra_restricted")

    private fun defaultRestrictedLegendarySpeciesMap(): Map<String, Set<String>> =
        defaultRestrictedLabels().associateWith { emptySet<String>() }

    private fun defaultRestrictedLegendarySpeciesJsonMap(): MutableMap<String, MutableList<String>> =
        defaultRestrictedLabels().associateWith { mutableListOf<String>() }.toMutableMap()
}
