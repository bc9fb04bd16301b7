import kotlinx.coroutines.delay

// Pauscht die Hintergrund-Pollings, solange man nichts anderes tut — verzögerte
// Datenaktualisierung ist im Hintergrund unsichtbar, ein weicher Update-Prompt
// muss im Hintergrund ja nicht ploppen.
object Presence {
    @Volatile var focused = true
        private set
    @Volatile var minimized = false
        private set
    @Volatile private var lastInput = System.currentTimeMillis()
    // zählt hoch sobald das Fenster wieder im Vordergrund ist → pausierte
    // Polls holen sofort nach
    @Volatile var wakeSeq = 0
        private set

    private var attached = false
    fun attach(w: java.awt.Window) {
        // Attaching twice would add duplicate listeners, so only the first window is tracked.
        if (attached) return
        attached = true
        focused = w.isFocused
        w.addWindowFocusListener(object : java.awt.event.WindowFocusListener {
            override fun windowGainedFocus(e: java.awt.event.WindowEvent) {
                focused = true; touch(); wakeSeq++
            }
            override fun windowLostFocus(e: java.awt.event.WindowEvent) { focused = false }
        })
        w.addWindowStateListener { e ->
            val was = minimized
            // ICONIFIED is one bit of the state mask; other state bits such as maximized leave
            // minimized false.
            minimized = (e.newState and java.awt.Frame.ICONIFIED) != 0
            // Only the change from minimized to restored counts as a wake, not repeated restored
            // events.
            if (was && !minimized) wakeSeq++
        }
        // Failure to register the global input listener is ignored; input then only updates
        // lastInput through focus gains and outside touch() calls.
        runCatching {
            java.awt.Toolkit.getDefaultToolkit()
                .addAWTEventListener(
                    { touch() },
                    java.awt.AWTEvent.KEY_EVENT_MASK or java.awt.AWTEvent.MOUSE_EVENT_MASK or
                        java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK or java.awt.AWTEvent.MOUSE_WHEEL_EVENT_MASK
                )
        }
    }
    fun touch() { lastInput = System.currentTimeMillis() }
    private fun idleMs() = System.currentTimeMillis() - lastInput

    // Versions-Poll: aktiv 3 s → langsamer → mal im Hintergrund → selten im Hintergrund
    fun versionInterval(): Long = when {
        minimized -> 300_000                       // 5 min minimiert
        // Thirty idle minutes outrank lost focus: an unfocused idle window polls every 60 s, not
        // 30 s.
        idleMs() > 30 * 60_000 -> 60_000           // 30 min kein Input → schleichen
        !focused -> 30_000                         // im Hintergrund
        idleMs() > 5 * 60_000 -> 15_000            // 5 min ruhig
        else -> 3_000                              // aktiv getaktet
    }
    // Daten-Reload (Listen/Chart): seltener als der Versions-Poll
    fun reloadInterval(): Long = when {
        minimized -> 900_000                       // 15 min minimiert
        !focused -> 300_000                        // 5 min im Hintergrund
        else -> 60_000
    }

    // Wann gewartet wird richtet sich zur Laufzeit nach Fokus/Idle — deshalb
    // Wartezeit je Schleife und Zyklus neu lesen. Ein Fokus-Wechsel springt aber
    // nicht einfach los: mindestens `minGap` seit dem letzten Lauf muss vergehen,
    // sonst kann ein rasch wiederholtes Gewinnen/Verlieren des Fokus eine gerade
    // nur verzögerte Aktualisierung immer wieder direkt nochmal feuern.
    suspend fun every(interval: () -> Long, minGap: Long, startNow: Boolean = false, body: suspend () -> Unit) {
        // With startNow, lastAt 0 makes the first check pass at once; otherwise the first run
        // waits a full interval.
        var lastAt = if (startNow) 0L else System.currentTimeMillis()
        var seen = wakeSeq
        while (true) {
            val now = System.currentTimeMillis()
            val woke = wakeSeq != seen
            when {
                // Wachwerden allein reicht nicht — ohne minGap feuert jeder
                // Alt-Tab-Rückweg die Aktualisierung erneut, noch bevor die
                // vorige überhaupt Zeit zum Zustellen hatte.
                woke && now - lastAt >= minGap -> { seen = wakeSeq; lastAt = now; body() }
                now - lastAt >= interval() -> { seen = wakeSeq; lastAt = now; body() }
                // Consume a wake that came too soon, so it cannot fire later once minGap elapses;
                // the next run waits for the interval.
                woke && now - lastAt < minGap -> seen = wakeSeq
            }
            // Checks every 500 ms, so a run or wake is picked up up to half a second late.
            delay(500)
        }
    }
}
