/*
 * Open base activity that extends SFragmentActivity and adds no behavior of its own.
 */
package com.alletia.mobappi.objects

import com.alletia.sbaseobjects.objects.SFragmentActivity

open class MobappiActivity : SFragmentActivity() {}
