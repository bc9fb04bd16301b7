/*
 * Bundles all user-facing text into one value: labels for sign-in, planner tabs, task entry and
 * settings, plus lists of weekday and month names.
 */
package planb

/**
 * As a data class, instances with equal text compare equal, and copy can produce a variant that
 * changes only a few fields. No field has a default, so any new field must be passed in every
 * constructor call.
 */
data class Strings(
    val appName: String,
    val tagline: String,
    val tabLoginAuth: String,
    val tabRegisterAuth: String,
    val fieldName: String,
    val fieldEmail: String,
    val fieldPassword: String,
    val errorPrefix: String,
    val btnLogin: String,
    val btnRegister: String,
    val week: String,
    val today: String,
    val inbox: String,
    val inboxUpper: String,
    val logout: String,
    // Planner tabs
    val tabPlanner: String,
    val tabHabits: String,
    val tabRecurring: String,
    val tabGoals: String,
    val inDevelopment: String,
    val dragHint: String,
    val newInbox: String,
    val noInbox: String,
    val toToday: String,
    val quoteOfDay: String,
    val letsGo: String,
    // Task add
    val habit: String,
    val newTask: String,
    val checklistBadge: String,
    // Settings
    val settings: String,
    val settingsUpper: String,
    val tagsTitle: String,
    val tagsHint: String,
    val addTagPlaceholder: String,
    val keywordPlaceholder: String,
    val logoutAccount: String,
    // Localized lists (data)
    val weekdaysShort: List<String>,
    val weekdaysFull: List<String>,
    val monthsShort: List<String>,
    val monthsGen: List<String>
)
