// Persists the user's chosen dimension order as a local UI preference.
internal suspend fun saveDimensionOrder(order: List<String>) = UiPrefs.setDimensionOrder(order)
