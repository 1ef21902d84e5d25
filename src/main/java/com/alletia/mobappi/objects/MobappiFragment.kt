/*
 * Open base fragment that only adds a label string, empty by default.
 */
package com.alletia.mobappi.objects

import com.alletia.sbaseobjects.objects.SFragment

open class MobappiFragment : SFragment() {
    var label: String = ""
}
