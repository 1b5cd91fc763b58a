// Stand-in for the app runtime's io.dcloud.uts library, which no registry serves: the object,
// JSON-object, array and annotation types that the modules build on, with the members they call.
package io.dcloud.uts

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject : UTSObject()

/** A JavaScript-like array: it grows with push and is indexed and measured by Number. */
open class UTSArray<T> : ArrayList<T>() {
    val length: Number
        get() = size

    fun push(vararg items: T): Number {
        addAll(items)
        return size
    }

    operator fun get(index: Number): T = get(index.toInt())
}

fun <T> _uA(vararg items: T): UTSArray<T> {
    val array = UTSArray<T>()
    array.push(*items)
    return array
}

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}
