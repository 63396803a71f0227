package errors

/** A unit that cannot make the ad content it won. */
class MissingImplementationError : Error("Ad content is not implemented for this unit")
