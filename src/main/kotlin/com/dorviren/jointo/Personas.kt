package com.dorviren.jointo

import androidx.compose.runtime.mutableStateOf

object Personas {
    private const val KEY = "home.personas"
    private const val ASKED = "home.personas.asked"

    // Loaded lazily from prefs and held as Compose state, so readers in
    // composition observe changes to the selection.
    private val _selected by lazy { mutableStateOf(load()) }
    private val _asked by lazy { mutableStateOf(Prefs.of("jointo").getBoolean(ASKED, false)) }

    /** The chosen set. Empty = no persona; the grid keeps the base order. */
    val selected: Set<Persona> get() = _selected.value

    /** Whether the picker has been answered at least once. */
    val asked: Boolean get() = _asked.value

    private fun load(): Set<Persona> {
        val raw = Prefs.of("jointo").getString(KEY, "") ?: ""
        // Unknown or stale keys are dropped silently here, unlike [parse], which throws.
        return raw.split(',').mapNotNull { k -> Persona.entries.firstOrNull { it.key == k.trim() } }.toSet()
    }

    /** Resolve user-typed persona keys. Throws on an unknown key, naming the
     *  valid ones. */
    fun parse(keys: List<String>): Set<Persona> = keys.map { k ->
        Persona.entries.firstOrNull { it.key.equals(k.trim(), ignoreCase = true) }
            ?: throw IllegalArgumentException(
                "unknown persona '$k' (valid: ${Persona.entries.joinToString { it.key }})"
            )
    }.toSet()

    /** Replace the whole set, remember that the picker has been answered, and
     *  persist both. */
    fun set(ps: Set<Persona>) {
        _selected.value = ps
        _asked.value = true
        // Keys are written in enum order, so equal sets persist identically.
        Prefs.of("jointo").put(KEY, Persona.entries.filter { it in ps }.joinToString(",") { it.key })
            .put(ASKED, true)
    }

    /** Mark the picker answered without changing the selection. */
    fun skip() {
        _asked.value = true
        Prefs.of("jointo").put(ASKED, true)
    }

    /** Re-read the chosen set and the answered flag from prefs. */
    internal fun reload() {
        _selected.value = load()
        _asked.value = Prefs.of("jointo").getBoolean(ASKED, false)
    }

    /** The grid's launch-pad order for [ps]: each persona's priorities first
     *  (round-robin across personas so combining them never buries one's top
     *  pick), then every remaining intent. */
    fun order(ps: Set<Persona> = selected): List<HomeIntent> {
        // Personas are walked in enum order rather than set order, so the result does not depend
        // on how [ps] was built.
        val lists = Persona.entries.filter { it in ps }.map { it.prefers }
        val out = linkedSetOf<HomeIntent>()
        val depth = lists.maxOfOrNull { it.size } ?: 0
        // Round-robin by rank. If A prefers [x, y] and B prefers [z], this adds x, z, y. A
        // repeated intent keeps its first, highest position because the linked set ignores later
        // adds.
        for (i in 0 until depth) for (list in lists) list.getOrNull(i)?.let(out::add)
        for (i in HomeIntent.entries) out.add(i)
        return out.toList()
    }

    /** Banner order for [ps]: the banner of the first intent in [order] leads,
     *  the rest follow in enum order. */
    fun bannerOrder(ps: Set<Persona> = selected): List<BannerSlide> {
        // order() always appends every HomeIntent, so first() fails only if that enum is empty.
        val first = order(ps).first().banner
        return listOf(first) + BannerSlide.entries.filterNot { it == first }
    }
}
