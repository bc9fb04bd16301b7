/*
 * Supported UI languages; I18n saves the name and restores it via valueOf, falling back to RU.
 */
package planb

enum class Lang { RU, EN }
