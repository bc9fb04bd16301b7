// Flips the batteries preference: stores the opposite of the current state.
internal suspend fun saveBatteries(on: Boolean) = UiPrefs.setBatteries(!on)
