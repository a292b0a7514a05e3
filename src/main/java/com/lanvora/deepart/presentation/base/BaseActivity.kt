package com.lanvora.deepart.presentation.base

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * Fragments are put in under their class name as the tag, so they can be found again by it.
 */
abstract class BaseActivity : AppCompatActivity() {

    protected fun replaceFragment(fragment: Fragment, @IdRes containerViewId: Int) {
        supportFragmentManager.beginTransaction()
            .replace(containerViewId, fragment, fragment::class.java.name)
            .commit()
    }

    protected fun addFragment(fragment: Fragment, @IdRes containerViewId: Int, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
            .add(containerViewId, fragment, fragment::class.java.name)
        if (addToBackStack) transaction.addToBackStack(fragment::class.java.name)
        transaction.commit()
    }
}
