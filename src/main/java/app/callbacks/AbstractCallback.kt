package app.callbacks

/**
 * Adds no members; everything comes from b.a.s.
 */
abstract class AbstractCallback : b.a.s
