/*
 * Runs a five-step wizard for filing a report: the category, location, description, images and
 * contact fragments are shown one at a time in R.id.container, and each fragment's order doubles
 * as its index in mFragments. The fragments push what the user enters back through the listener
 * callbacks, which store it in the report fields and toggle the next controls. openOverlayFragment
 * is the one place that swaps the fragment and sets the step image, the bottom button and the
 * toolbar items, so onCreate, nextFragment and previousFragment all go through it. sendReport zips
 * any chosen images, calls newReport with every collected field and shows the outcome in a
 * non-cancelable dialog.
 */
package com.alletia.mobappi.activities.reports

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import com.alletia.mobappi.R
import com.alletia.mobappi.datamanager.model.ReportCategory
import com.alletia.mobappi.datamanager.newReport
import com.alletia.mobappi.fragments.reports.ReportsCategoryFragment
import com.alletia.mobappi.fragments.reports.ReportsContactFragment
import com.alletia.mobappi.fragments.reports.ReportsDescripcioFragment
import com.alletia.mobappi.fragments.reports.ReportsFragment
import com.alletia.mobappi.fragments.reports.ReportsImagesFragment
import com.alletia.mobappi.fragments.reports.ReportsLocationFragment
import com.alletia.mobappi.objects.MobappiActivity
import com.alletia.mobappi.objects.MobappiApplication
import com.alletia.sbaseobjects.tools.ImageTools
import com.alletia.sbaseobjects.views.STextView
import com.alletia.skotlinextensions.gone
import com.alletia.skotlinextensions.matches
import com.alletia.skotlinextensions.onClick
import com.alletia.skotlinextensions.toString
import com.alletia.skotlinextensions.visible
import kotlinx.android.synthetic.main.activity_reports.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.Calendar
import java.util.Locale
import android.content.Context
import android.content.Intent

/**
 * Implements every step fragment's listener interface so each fragment can report its input
 * straight to this activity.
 */
class ReportsActivity : MobappiActivity(),
    ReportsCategoryFragment.CategoryFragmentListener,
    ReportsDescripcioFragment.OnDescriptionChangeListener,
    ReportsLocationFragment.OnLocationUpdateListener,
    ReportsContactFragment.OnContactTextChangedListener,
    ReportsImagesFragment.OnImagesSelectionChangeListener {

    /**
     * The step on screen. Its order picks the neighbouring steps in mFragments, so the orders must
     * stay 0 to 4 and match the insertion order in initContent.
     */
    private lateinit var mCurrentFragment: ReportsFragment
    /**
     * Assigned only in onCreateOptionsMenu, yet openOverlayFragment reads it in most branches. The
     * first call from onCreate avoids it only because the category step with no category chosen
     * touches nothing but nextStep.
     */
    private lateinit var toolbarMenu: Menu

    private val mFragments = ArrayList<ReportsFragment>()
    /**
     * Typed array of step indicator drawables indexed by fragment order, so it needs at least
     * STEPS_COUNT entries. It is read from the application resources when the activity is
     * constructed.
     */
    private val stepsDrawables = MobappiApplication.app.resources.obtainTypedArray(R.array.steps)
    /**
     * The last step has order STEPS_COUNT - 1, which is 4, the contact step, where the controls
     * send instead of advancing.
     */
    private val STEPS_COUNT = 5

    private var moduleId: Int = 0
    /**
     * Last coordinates from the location step, kept even when sharing is off; sendReport passes
     * them only while allowLocation is true.
     */
    private var lat: Double? = null
    private var lng: Double? = null
    private var allowLocation: Boolean = false

    //*REPORT DATA
    private var reportMail: String = ""
    private var reportPhone: String = ""
    private var reportContactName: String = ""
    private var reportContactSurname: String = ""
    private var reportDni: String = ""
    /**
     * Public and written both by the geocoder in onLocationUpdate and by the contact step's
     * address field, so whichever runs last is what gets sent.
     */
    var reportAddress: String = ""
    /**
     * -1 means no category has been chosen yet; while it holds, openOverlayFragment keeps the
     * bottom button hidden on the category step.
     */
    private var idCategorySelected: Int = -1
    /**
     * A non-blank value hides the bottom button on the location step, leaving only the toolbar
     * next item.
     */
    var urlCategorySelected: String = ""
    private var reportDescription: String = ""
    private var imagesFileList = emptyList<File>()

    override fun onSelectionChanged(listImages: List<File>) {
        imagesFileList = listImages
    }

    override fun onLocationUpdate(check: Boolean, lng: Double?, lat: Double?) {
        this.lat = lat
        this.lng = lng
        this.allowLocation = check
        if (check) {
            if(lat != null && lng!= null){
                // Geocoder.getFromLocation blocks the thread that delivers this callback and asks
                // for at most one result; the first address's street, number and locality become
                // the report address.
                val geo = Geocoder(this, Locale.getDefault())
                val addresses = geo.getFromLocation(lat, lng, 1)
                val address = addresses.firstOrNull()
                reportAddress = "${address?.thoroughfare} ${address?.subThoroughfare}, ${address?.locality}"
            }
        }
    }

    override fun onNameTextChanged(text: String) {
        reportContactName = text
    }

    override fun onMailTextChanged(text: String) {
        reportMail = text
    }

    override fun onPhoneTextChanged(text: String) {
        reportPhone = text
    }

    override fun onSurnameTextChanged(text: String) {
        reportContactSurname = text
    }

    override fun onDNITextChanged(text: String) {
        reportDni = text
    }

    override fun onAdrecaTextChanged(text: String) {
        reportAddress = text
    }

    /* Fragment listener methods */

    override fun onCategorySelected(category: ReportCategory) {
        idCategorySelected = category.id
        // A null URL is stored as empty text, so the later isNotBlank check treats it as no URL.
        urlCategorySelected = category.url?.trim() ?: ""
        nextStep.visible()
        // Choosing a category advances at once, without waiting for a tap on next.
        nextFragment()
    }

    override fun onDescriptionChange(description: String) {
        reportDescription = description
        // Both next controls appear only for a non-empty description that the pattern of line
        // breaks, spaces, bars and asterisks does not match; otherwise both are hidden.
        if (!description.matches("[\\n| *]*") && description.isNotEmpty()) {
            nextStep.visible()
            toolbarMenu.findItem(R.id.action_next).isVisible = true
        } else {
            nextStep.gone()
            toolbarMenu.findItem(R.id.action_next).isVisible = false
        }
    }

    /* Activity base methods */

    override fun onCreate(savedInstanceState: Bundle?) {
        // The wizard starts again at its first step, its fragments made below with their order and
        // module, so the fragment manager restores none of the saved ones (nor could it: they take
        // constructor arguments).
        super.onCreate(null)
        setContentView(R.layout.activity_reports)

        // Without extras the activity finishes, but this method still runs to the end with module
        // 0, because finish only schedules the closing.
        moduleId = intent?.extras?.getInt(KEY_MODULE) ?: run { finish(); 0 }
        title = intent?.extras?.getString(KEY_TITLE) ?: getString(R.string.nova_incidencia_activity_title)
        // The category step is built here with the module id and order 0, and initContent then
        // puts it first in the list.
        mCurrentFragment = ReportsCategoryFragment(moduleId, 0, "reportsFragment")
        // Context.getColor(int) exists only from API 23, so older versions go through the
        // Resources method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            supportActionBar?.setBackgroundDrawable(ColorDrawable(getColor(R.color.colorPrimaryDark)))
        } else {
            supportActionBar?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorPrimaryDark)))
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.arrow_back)
        initContent()
    }

    private fun initContent() {
        // Each list position must equal the fragment's order argument, because navigation indexes
        // mFragments by order.
        mFragments.add(mCurrentFragment)
        mFragments.add(ReportsLocationFragment(1, "locationFragment"))
        mFragments.add(ReportsDescripcioFragment(2, "descriptionFragment"))
        mFragments.add(ReportsImagesFragment(3, "imagesFragment"))
        mFragments.add(ReportsContactFragment(4, "contactFragment"))
        openOverlayFragment(mCurrentFragment)
        // This is the default handler. openOverlayFragment replaces it on the contact step with
        // one that validates first, and previousFragment sets it back to plain advancing.
        nextStep.onClick {
            if (mCurrentFragment.order == STEPS_COUNT - 1) {
                sendReport()
            } else {
                nextFragment()
            }
        }
    }

    /**
     * Hides the send item and restores the next label and handler that the contact step changed,
     * then reopens the previous step. It needs an order above 0, or the index becomes -1.
     */
    private fun previousFragment() { //We remove the current frag and add the previous one
        amagarTeclat()
        toolbarMenu.findItem(R.id.action_send).isVisible = false
        mCurrentFragment = mFragments[mCurrentFragment.order - 1]
        steps.setImageDrawable(stepsDrawables.getDrawable(mCurrentFragment.order))
        nextStep.setText(getString(R.string.nova_incidencia_seguent_pas))
        nextStep.onClick { nextFragment() }
        openOverlayFragment(mCurrentFragment)
    }

    /**
     * Needs an order below 4. On the contact step the bottom button and the toolbar send instead
     * of calling this.
     */
    private fun nextFragment() { //We remove the current frag and add the next
        amagarTeclat()
        mCurrentFragment = mFragments[mCurrentFragment.order + 1]
        steps.setImageDrawable(stepsDrawables.getDrawable(mCurrentFragment.order))
        openOverlayFragment(mCurrentFragment)
    }


    override fun onBackPressed() {
        // super pops the top back-stack entry first; previousFragment then replaces the container
        // again and pushes a new entry. On the first step the activity closes instead.
        super.onBackPressed()
        when {
            mCurrentFragment.order > 0 -> previousFragment()
            else -> {
                finish()
                }
        }
    }

    /**
     * Replaces the container content with a fade, records the swap on the back stack under the
     * fragment's tag, then sets the bottom button and toolbar items for that step. Example:
     * reaching the location step with a category URL set hides the bottom button but shows the
     * toolbar next item.
     */
    private fun openOverlayFragment(fragment: ReportsFragment) { //OVERLAY FRAGMENT SIMPLY OPENS
        steps.setImageDrawable(stepsDrawables.getDrawable(fragment.order))
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
        transaction.replace(R.id.container, fragment, fragment.fragmentTag)
        transaction.addToBackStack(fragment.fragmentTag)
        transaction.commit()
        // The label is reset on every step, because the contact branch below changes it to the
        // send text.
        nextStep.setText(getString(R.string.nova_incidencia_seguent_pas))
        when {
            // Branches are checked in order. A category step whose category is already chosen, or
            // a description step with text, falls through to the last branch and shows next.
            fragment is ReportsCategoryFragment && idCategorySelected == -1 -> nextStep.gone()
            fragment is ReportsDescripcioFragment && reportDescription.isEmpty() -> {
                nextStep.gone()
                toolbarMenu.findItem(R.id.action_next).isVisible = false
            }
            fragment is ReportsContactFragment -> {
                nextStep.visible()
                toolbarMenu.findItem(R.id.action_next).isVisible = false
                toolbarMenu.findItem(R.id.action_send).isVisible = true
                // Sends only when the contact fragment's checkFields returns true. The cast holds
                // because this handler is set only while the contact step is current, and
                // previousFragment replaces it on leaving.
                nextStep.onClick { if ((mCurrentFragment as ReportsContactFragment).checkFields()) sendReport() }
                nextStep.text = getString(R.string.nova_incidencia_enviar_incidencia)
            }
            fragment is ReportsLocationFragment -> {
                if (urlCategorySelected.isNotBlank()) {
                    nextStep.gone()
                } else
                    nextStep.visible()
                toolbarMenu.findItem(R.id.action_next).isVisible = true
            }
            else -> {
                nextStep.visible()
                toolbarMenu.findItem(R.id.action_next).isVisible = true
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_send_report, menu)
        if (menu != null) {
            menu.findItem(R.id.action_send).isVisible = false
            // The menu can be built after the first step has opened, so the starting visibility is
            // worked out here from the current step: next shows only on the location step, and
            // send stays hidden.
            menu.findItem(R.id.action_next).isVisible = mCurrentFragment is ReportsLocationFragment
            toolbarMenu = menu
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_next -> {
                nextFragment()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_send -> {
                // The send item is made visible only on the contact step, and previousFragment
                // hides it again, which keeps this cast valid.
                if ((mCurrentFragment as ReportsContactFragment).checkFields()) {
                    sendReport()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun sendReport() {
        // The shadow and progress views stay up until newReport answers or zipping fails.
        shadow.visible()
        progress.visible()
        amagarTeclat()
        var imatgesOService: MultipartBody.Part? = null
        if (imagesFileList.isNotEmpty()) { //Imatges
            // Copies the chosen files into an ArrayList for zipFiles.
            val arrayfiles = ArrayList<File>(imagesFileList.size)
            arrayfiles.addAll(imagesFileList)
            ImageTools.zipFiles(this@ReportsActivity, arrayfiles, object : ImageTools.ZipListener() {
                override fun onZipComplete(path: String) {
                    val file = File(path)
                    // All chosen images travel as a single zip in the multipart field imgs, named
                    // after the zip file.
                    val requestBody = file.asRequestBody("applications/zip".toMediaTypeOrNull())
                    imatgesOService = MultipartBody.Part.createFormData("imgs", file.name, requestBody)

                    // The timestamp is the device's current time formatted as fourteen digits,
                    // from year to second. Coordinates are sent only if the user allowed location.
                    newReport(moduleId,
                        idCategorySelected,
                        Calendar.getInstance().time.toString("yyyyMMddHHmmss"),
                        reportDescription,
                        reportContactName,
                        reportPhone,
                        reportMail,
                        reportContactSurname,
                        reportDni,
                        reportAddress,
                        if (allowLocation) lat else null,
                        if (allowLocation) lng else null,
                        imatgesOService) { ok, msg ->
                        shadow.gone()
                        progress.gone()
                        // On failure the dialog shows the returned message and leaves the wizard
                        // open; on success its button closes the activity.
                        if (!ok) {
                            showSendReportHud(
                                getString(R.string.generic_error_title),
                                msg,
                                getString(R.string.ok),
                                R.drawable.wrong_icon) {
                            }
                        } else {
                            showSendReportHud(
                                getString(R.string.nova_incidencia_enviada_title),
                                getString(R.string.nova_incidencia_enviada_message),
                                getString(R.string.ok),
                                R.drawable.correct_icon) { finish() }
                        }
                    }
                }

                // Only the progress overlay is cleared; no message is shown.
                override fun onZipError(ex: Exception) {
                    shadow.gone()
                    progress.gone()
                }

                override fun onZipEmpty() {}
            })
        } else { //No imatges
            // Same request as in the zip branch, with no image part.
            newReport(moduleId,
                idCategorySelected,
                Calendar.getInstance().time.toString("yyyyMMddHHmmss"),
                reportDescription,
                reportContactName,
                reportPhone,
                reportMail,
                reportContactSurname,
                reportDni,
                reportAddress,
                if (allowLocation) lat else null,
                if (allowLocation) lng else null,
                null) { ok, msg ->
                shadow.gone()
                progress.gone()
                if (!ok) {
                    showSendReportHud(
                        getString(R.string.generic_error_title),
                        msg,
                        getString(R.string.ok),
                        R.drawable.wrong_icon) {
                    }
                } else {
                    showSendReportHud(
                        getString(R.string.nova_incidencia_enviada_title),
                        getString(R.string.nova_incidencia_enviada_message),
                        getString(R.string.ok),
                        R.drawable.correct_icon) { finish() }
                }
            }
        }
    }

    /**
     * Builds a full-width, untitled dialog on a transparent background from reports_custom_dialog.
     * Back and outside touches cannot dismiss it, so its button, which dismisses and then runs
     * onClick, is the only way out.
     */
    internal fun showSendReportHud(title: String?, body: String?, button: String?, drawable: Int, onClick: () -> Unit) {
        val dialog = Dialog(mContext!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.reports_custom_dialog)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val titleText = dialog.findViewById<STextView>(R.id.title)
        val bodyText = dialog.findViewById<STextView>(R.id.message)
        val buttonClick = dialog.findViewById<Button>(R.id.action)
        val imatge = dialog.findViewById<ImageView>(R.id.image)

        titleText.text = title
        bodyText.text = body
        buttonClick.text = button
        imatge.setImageResource(drawable)

        buttonClick.onClick {
            dialog.dismiss()
            onClick.invoke()
        }

        // Starts from the dialog window's own attributes and widens it to the screen; the null
        // check is on the activity's window, not the dialog's.
        val lp = WindowManager.LayoutParams()
        if (window != null) {
            lp.copyFrom(dialog.window?.attributes)
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialog.window?.attributes = lp
        }
        dialog.show()
    }

    companion object {
        /**
         * Extra keys written by openReportsActivity and read in onCreate.
         */
        const val KEY_MODULE = "module"
        const val KEY_TITLE = "title"
    }

}

/**
 * Puts the module id and toolbar title into the extras that onCreate reads; if the title is
 * missing, onCreate falls back to the default title string.
 */
fun Context.openReportsActivity(moduleId: Int, title: String) {
    val intent = Intent(this, ReportsActivity::class.java)
    intent.putExtra(ReportsActivity.KEY_MODULE, moduleId)
    intent.putExtra(ReportsActivity.KEY_TITLE, title)
    this.startActivity(intent)
}
