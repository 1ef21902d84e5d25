package com.alletia.mobappi.fragments.reports

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alletia.mobappi.R
import com.alletia.mobappi.adapters.ReportCategoriesAdapter
import com.alletia.mobappi.datamanager.getReportCategories
import com.alletia.mobappi.datamanager.getReportsConfig
import com.alletia.mobappi.datamanager.model.ReportCategory
import com.alletia.sbaseobjects.views.STextView
import com.alletia.skotlinextensions.neutral
import com.alletia.skotlinextensions.positive

import kotlinx.android.synthetic.main.fragment_reports_category.*

/**
 * Fragment to list the categories and select one to create a report
 *
 * Params:
 * @property moduleId Id used to get the list of categories and to link it to the right module
 *
 */

class ReportsCategoryFragment(val moduleId: Int, order: Int, fragTag: String) : ReportsFragment(order, fragTag) {

    // Set only while attached; clicks arriving after onDetach are dropped by the safe call below.
    private var listener: CategoryFragmentListener? = null

    // Lazy so one adapter serves every view recreation; the click reads listener at click time, so
    // a reattached host still gets selections.
    private val mAdapter by lazy { //Generar Adaptador
        /** Clicks listener de la llista de Categories per seleccionar una **/
        ReportCategoriesAdapter(object : ReportCategoriesAdapter.ReportCategoryListener {
            override fun onClick(item: ReportCategory) {
                listener?.onCategorySelected(item)
            }
        })
    }

    //*************************************************************************
    //  Overrides

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_reports_category, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        //Generar recycler, cridar getCategories i definir el SwipeRefresh amb el seu listener
        val mRecycler = view.findViewById<RecyclerView>(R.id.list)
        mRecycler.adapter = mAdapter
        view.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false

        // order is zero-based, the shown step is one-based: order 0 displays "1".
        view.findViewById<STextView>(R.id.stepNumber).text = (order + 1).toString()

        // Categories are requested only once the config reports ready; pull-to-refresh reloads
        // categories without checking config again.
        getConfig { getCategories() }
        view.findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener { getCategories() }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails at attach rather than at the first selection if the host lacks the callback.
        if(context is CategoryFragmentListener) listener = context
        else throw RuntimeException("$context must implement CategoryFragmentListener")
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    //*************************************************************************
    //  Funcions

    /** Obtenir dades del Manager **/
    private fun getCategories() {
        getReportCategories(moduleId) { categories ->
            swipe?.isRefreshing = false
            //Si no hi ha categories, crear una de base (General). Per obtenir el missatge quan no hi ha dades amb el RecyclerView
            if(categories.isNullOrEmpty()){
                val se = ReportCategory(-1, null, "General", "")
                swipe?.isRefreshing = false
                mAdapter.items = listOf(se)
            }
            else mAdapter.items = categories
        }
    }

    /** Si no hi ha configuració encara, obtenir-la abans de carregar les categories **/
    private fun getConfig(onCategoriesAvailable: () -> Unit) {
        // Three outcomes: error shows a dialog whose retry reruns getConfig with the same
        // callback; ready loads categories; otherwise the placeholder is shown without a category
        // request.
        getReportsConfig(moduleId) { isError, message, isReady ->
            if(isError) AlertDialog.Builder(mContext)
                    .setMessage(message)
                    .positive(R.string.ok)
                    .neutral(R.string.retry) { getConfig(onCategoriesAvailable) }
                    .show()
            else if(isReady) onCategoriesAvailable()
            else {
                // Same placeholder, id -1, as the empty-category path.
                val se = ReportCategory(-1, null, "General", "")
                swipe?.isRefreshing = false
                mAdapter.items = listOf(se)
            }
        }
    }

    /** Interface **/
    interface CategoryFragmentListener {
        fun onCategorySelected(category: ReportCategory)
    }
}
