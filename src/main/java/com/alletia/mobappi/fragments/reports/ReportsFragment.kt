package com.alletia.mobappi.fragments.reports

import com.alletia.mobappi.objects.MobappiFragment

/**
 * Fragment base on es defineix el tag i l'ordre per l'establiment del número
 **/
open class ReportsFragment(val order: Int, fragTag: String): MobappiFragment() {

    /**
     * Exposes the constructor tag as a read-only property.
     */
    val fragmentTag: String = fragTag

}
