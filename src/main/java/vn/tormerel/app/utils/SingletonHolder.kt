/*
 * Base class for companion objects that need one lazily built instance from a one-argument
 * creator.
 */
package vn.tormerel.app.utils

open class SingletonHolder<out T, in A>(creator: (A) -> T) {

    /**
     * Nulled after creation so the creator, and anything it captures, can be garbage collected.
     */
    private var creator: ((A) -> T)? = creator

    /**
     * Volatile lets the unlocked fast-path read see a fully published instance.
     */
    @Volatile
    private var instance: T? = null

    // Double-checked locking; the creator is dropped once the instance exists.
    fun getInstance(arg: A): T {
        val check = instance
        if (check != null) {
            return check
        }
        return synchronized(this) {
            val checkAgain = instance
            if (checkAgain != null) {
                checkAgain
            } else {
                // The !! holds because this branch runs only while instance is still null under
                // the lock.
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
