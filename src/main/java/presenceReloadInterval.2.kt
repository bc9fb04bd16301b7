// Ссылка на интервал перезагрузки из Presence.
fun presenceReloadInterval(presence: Presence): () -> Long = presence::reloadInterval
