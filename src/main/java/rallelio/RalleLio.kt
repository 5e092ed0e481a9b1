/*
 * Declares a singleton object in this package that has no members, state or behaviour.
 */
package rallelio

object RalleLio
