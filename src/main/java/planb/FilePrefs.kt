/*
 * Backs a single root preferences node with a properties file. Values are loaded once into an
 * in-memory Properties, reads are served from it, and each put or remove rewrites the whole file.
 * Child nodes are unsupported, so sync and flush have nothing to do.
 */
package planb

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.prefs.AbstractPreferences

/**
 * Persistenta preferenser – lagras i en properties-fil
 */
internal class FilePrefs(private val file: File) : AbstractPreferences(null, "") {

    /**
     * Reads the file only at construction, and a missing file starts empty.
     */
    private val props = Properties().also { p ->
        if (file.exists()) file.inputStream().use { p.load(it) }
    }

    override fun getSpi(key: String): String? = props.getProperty(key)

    override fun putSpi(key: String, value: String) {
        props.setProperty(key, value)
        save()
    }

    override fun removeSpi(key: String) {
        props.remove(key)
        save()
    }

    override fun keysSpi(): Array<String> =
        props.stringPropertyNames().toTypedArray()

    override fun childrenNamesSpi(): Array<String> = emptyArray()
    /**
     * Requesting any child fails, since the node is flat.
     */
    override fun childSpi(name: String): AbstractPreferences =
        throw UnsupportedOperationException(name)
    override fun removeNodeSpi() {}
    override fun syncSpi() {}
    override fun flushSpi() {}

    private fun save() {
        // Skriv först till en temporär fil och byt sedan namn på den
        val tmp = File(file.path + ".tmp")
        tmp.outputStream().use { props.store(it, null) }
        // Moves the finished temp file over the target, replacing it whole instead of writing into
        // it.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
