/** «Установить»: запускает установку предложенной версии. */
internal class InstallJob(private val stage: DesktopUpdate.Stage) {
    suspend fun run() {
        // Assumes the stage is an Offer; any other stage throws ClassCastException.
        DesktopUpdate.install((stage as DesktopUpdate.Stage.Offer).url, stage.version)
    }
}
