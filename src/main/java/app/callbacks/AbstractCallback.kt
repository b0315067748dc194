package app.callbacks

/**
 * Adds no members.
 */
abstract class AbstractCallback
