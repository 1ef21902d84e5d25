/*
 * Swaps the fragment in a container through a single transaction, committed with
 * commitAllowingStateLoss. That call lets the commit run after state is saved, at the risk of
 * losing it on restore. Custom animations are set only when anyValidResource accepts the four ids.
 */
package com.alletia.skotlinextensions

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

fun FragmentManager.replaceFragment(
        @IdRes containerId: Int,
        fragment: Fragment,
        tag: String? = null,
        animEnter: Int = 0,
        animExit: Int = 0,
        popAnimEnter: Int = 0,
        popAnimExit: Int = 0
) {
    this.tc {
        val tr = this.beginTransaction()
        if (anyValidResource(animEnter, animExit, popAnimEnter, popAnimExit)) {
            tr.setCustomAnimations(animEnter, animExit, popAnimEnter, popAnimExit)
        }
        tr.replace(containerId, fragment, tag).commitAllowingStateLoss()
    }
}
