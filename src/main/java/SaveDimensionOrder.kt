// Persists the user's chosen dimension order locally and on the server.
internal suspend fun saveDimensionOrder(order: List<String>) = UiPrefs.setDimensionOrder(order)
