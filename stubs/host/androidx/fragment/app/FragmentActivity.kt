// Stand-in, for the JVM only, for the class that zxing-android-embedded refers to (no registry here serves it).
package androidx.fragment.app

/**
 * Empty here, unlike androidx's class, which manages fragments.
 */
open class FragmentActivity : android.app.Activity()
