package app.adconfig

object BooleanIgnoreLambda : (Boolean) -> Unit {
    override fun invoke(flag: Boolean) {
        // no-op: ignore the boolean
    }
}
