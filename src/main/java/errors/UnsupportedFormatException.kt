package errors

/** A network adapter does not serve the requested format. */
class UnsupportedFormatException : UnsupportedOperationException("Format not supported")
