package app.install

/** A sealed reply could not be read. */
class CryptoException @JvmOverloads constructor(message: String, cause: Throwable? = null) : Exception(message, cause)
