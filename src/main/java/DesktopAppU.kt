/**
 * Empty class whose constructor is visible only within its module.
 */
class DesktopAppU internal constructor()
