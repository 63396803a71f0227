package l7

/** A network adapter does not serve the requested format. */
class p_2 : UnsupportedOperationException("Format not supported")
