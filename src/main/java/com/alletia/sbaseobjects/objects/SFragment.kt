package com.alletia.sbaseobjects.objects

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * Base fragment; mContext is valid while the fragment is attached.
 */
open class SFragment : Fragment() {
    val mContext: Context
        get() = requireContext()
}
