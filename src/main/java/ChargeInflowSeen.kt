import planb.ChargeInflowDto

/**
 * Персистентно (через [InflowPrefs]) помнит уже показанные события,
 * чтобы они не показывались повторно.
 */
internal class ChargeInflowSeen {
    /**
     * The key joins day, kind and title with '|'; mark reads the day back from the text before the
     * first '|', so day must stay first.
     */
    fun keyOf(e: ChargeInflowDto) = "${e.day}|${e.kind}|${e.title ?: ""}"

    private companion object {
        const val KEY_INIT = "charge_inflow_init"
        const val KEY_SEEN = "charge_inflow_seen"
    }

    private fun seen(): Set<String> =
        (InflowPrefs.get(KEY_SEEN) ?: "").split('\n').filter { it.isNotEmpty() }.toSet()

    /**
     * Первый запуск с этим механизмом: все события до today считаем
     * уже увиденными. Если сервер прислал seen=true,
     * считаем событие показанным и на клиенте. Возвращаем только новое.
     */
    fun fresh(events: List<ChargeInflowDto>, today: Int): List<ChargeInflowDto> {
        // On the first run every event before today is marked seen once, so old history does not
        // appear as new.
        if (InflowPrefs.get(KEY_INIT) == null) {
            val old = events.filter { it.day < today }
            mark(old, today)
            InflowPrefs.put(KEY_INIT, "1")
        }
        // События, уже отмеченные сервером, добавляем в локальный набор.
        val serverSeen = events.filter { it.seen }
        if (serverSeen.isNotEmpty()) mark(serverSeen, today)
        val before = seen()
        // Seen is read after marking, so server-seen events are excluded both by the flag and by
        // the stored key. Events older than the three days that mark keeps are never new.
        return events.filter { !it.seen && it.day >= today - 3 && !before.contains(keyOf(it)) }
    }

    fun mark(events: List<ChargeInflowDto>, today: Int) {
        // Чистим всё старше 3 дней — набор не растёт бесконечно.
        val current = seen()
            .filter { (it.substringBefore('|').toIntOrNull() ?: 0) >= today - 3 }
        InflowPrefs.put(KEY_SEEN, (current + events.map(::keyOf)).toSet().joinToString("\n"))
    }
}
