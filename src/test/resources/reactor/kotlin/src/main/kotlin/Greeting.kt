/*
 * Kotlin source that the fixture's kotlin module compiles.
 */
package fixture

class Greeting {
    fun text() = "Hello from Kotlin"
}
