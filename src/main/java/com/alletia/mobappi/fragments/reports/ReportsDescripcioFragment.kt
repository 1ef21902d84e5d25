/*
 * Shows this report step's number, the current date and time, and a description field, and
 * forwards every edit of the field to the host. onAttach requires the host context to implement
 * OnDescriptionChangeListener and throws otherwise; onDetach drops that reference. The date and
 * time are read once, when the view is created, so they stay fixed while the screen is open.
 */
package com.alletia.mobappi.fragments.reports

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.alletia.mobappi.R
import com.alletia.sbaseobjects.views.SEditText
import com.alletia.sbaseobjects.views.STextView
import com.alletia.skotlinextensions.onTextChanged
import com.alletia.skotlinextensions.toString

import java.util.Calendar

class ReportsDescripcioFragment(pos: Int, fragTag: String): ReportsFragment(pos, fragTag) {

    /** Listener per notificar que hi ha hagut un canvi al text **/
    private var listener: OnDescriptionChangeListener? = null

    //*************************************************************************
    //  Overrides

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_reports_descripcio, container, false)

    /**
     * The step label is order plus one, so the fragment at order 0 shows as step 1.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        //Afegir la data i hora, i inicialitzar els listener dels componets
        view.findViewById<STextView>(R.id.stepNumber).text = (order + 1).toString()

        // A single Date feeds both labels, so the date and time come from the same instant.
        val mCalendar = Calendar.getInstance().time

        view.findViewById<STextView>(R.id.date).text = mCalendar.toString("MMM d, yyyy")
        // "HH" is the 24-hour clock: 14:05 shows as 14:05.
        view.findViewById<STextView>(R.id.time).text = mCalendar.toString("HH:mm")
        view.findViewById<SEditText>(R.id.descripcio).onTextChanged { listener!!.onDescriptionChange(it) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Checking here makes a host without the interface fail at attach time.
        if(context is OnDescriptionChangeListener) listener = context
        else throw RuntimeException("$context must implement OnDescriptionChangeListener")
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    //*************************************************************************
    //  Interface listener

    /** Interface **/
    interface OnDescriptionChangeListener {
        /**
         * Receives the field's text as the user edits it.
         */
        fun onDescriptionChange(description: String)
    }
}
