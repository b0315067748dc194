package app.adconfig

internal object EmptyActionLambda : () -> Unit {
    override fun invoke() {
        // no action taken
    }
}
