/*
 * A contact-details step of a report form: at construction it reads which of six fields (name,
 * surname, DNI, mail, phone, address) are visible and required from the bundled SReports.json
 * asset, and onViewCreated then shows or hides each input to match. Each visible input passes
 * every text change both to a private field and to the host, which onAttach requires to implement
 * OnContactTextChangedListener. Fields marked as not required get an "optional" suffix in their
 * hint. checkFields reads the live view to decide whether the step can be submitted, so it must
 * only be called while the view exists.
 */
package com.alletia.mobappi.fragments.reports

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import com.alletia.mobappi.R
import com.alletia.mobappi.activities.reports.ReportsActivity
import com.alletia.mobappi.objects.MobappiApplication
import com.alletia.sbaseobjects.views.SEditText
import com.alletia.sbaseobjects.views.STextView
import com.alletia.skotlinextensions.onTextChanged
import com.alletia.skotlinextensions.setString
import com.alletia.skotlinextensions.tc
import org.json.JSONObject

class ReportsContactFragment(pos: Int, tag: String) : ReportsFragment(pos, tag) {

    /**
     * Set in onAttach and cleared in onDetach, so the safe calls in the text handlers drop changes
     * made while detached.
     */
    private var listener: OnContactTextChangedListener? = null
    
    /**
     * Starting values for each field, later replaced in init by values from the asset: name, phone
     * and mail start visible and required, while DNI, surname and address start hidden. An opt
     * flag of true means the field is not required.
     */
    private var nameVisible = true
    private var optName = false
    private var nameText = ""

    private var phoneVisible = true
    private var optPhone = false
    private var phoneText = ""

    private var mailVisible = true
    private var optMail = false
    private var mailText = ""

    private var dniVisible = false
    private var optDNI = false
    private var dniText = ""

    private var surnameVisible = false
    private var optSurname = false
    private var surnameText = ""

    private var addressVisible = false
    private var optAddress = false
    private var adrecaText = ""

    /**
     * The safe cast gives null when the host is not a ReportsActivity, and the address prefill
     * then falls back to an empty string.
     */
    private fun getReportsActivity() = activity as? ReportsActivity

    /**
     * Runs at construction, before onAttach, so it uses the application's resources rather than a
     * fragment context. The whole asset is read as UTF-8 into a JSONObject, and the stream is
     * closed once the block returns.
     */
    init {
        MobappiApplication.app.resources.assets
            .open("SReports.json")
            .also { stream ->
                val json = JSONObject(stream.readBytes().toString(Charsets.UTF_8))
                // The asset stores required flags, which are negated here: "nameRequired": true
                // gives optName = false, so checkFields validates the name and its hint gets no
                // optional suffix.
                tc { optName = !json.getBoolean("nameRequired") }
                tc { optPhone = !json.getBoolean("phoneRequired") }
                tc { optMail = !json.getBoolean("emailRequired") }
                tc { optDNI = !json.getBoolean("DNIRequired") }
                tc { optSurname = !json.getBoolean("surnameRequired") }
                tc { optAddress = !json.getBoolean("addressRequired") }

                // Visibility flags are taken from the asset as they are, without negation.
                tc { nameVisible = json.getBoolean("nameVisible") }
                tc { phoneVisible = json.getBoolean("phoneVisible") }
                tc { mailVisible = json.getBoolean("emailVisible") }
                tc { dniVisible = json.getBoolean("DNIVisible") }
                tc { surnameVisible = json.getBoolean("surnameVisible") }
                tc { addressVisible = json.getBoolean("addressVisible") }
            }.close()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_reports_contact, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The step label is one-based, so an order of 0 is shown as "1".
        requireView().findViewById<STextView>(R.id.stepNumber).text = (order + 1).toString()

        // Last visible separator, hidden when the address field is not shown
        var prev: View = requireView().findViewById<CardView>(R.id.card)

        // Each visible block below points prev at its own separator, so after the phone block prev
        // is the separator of the last visible field in the order name, surname, DNI, mail, phone.
        // If none of these is visible, prev is still the card. For example, with name and mail
        // visible and phone hidden, prev is separadorMail.
        if(nameVisible)
        {
            requireView().findViewById<SEditText>(R.id.nom).visibility = View.VISIBLE

            requireView().findViewById<View>(R.id.separadorNom).apply {
                this.visibility = View.VISIBLE
                prev = this
            }
            // Keeps the latest text in nameText and forwards it to the host; the other visible
            // fields below are wired the same way.
            requireView().findViewById<SEditText>(R.id.nom).onTextChanged {
                nameText = it
                listener?.onNameTextChanged(it)
            }
            // The hint becomes the field's own hint followed by the optional label in parentheses,
            // for example "<name hint> (<optional>)".
            if(optName) requireView().findViewById<SEditText>(R.id.nom).hint = "${getString(R.string.nova_incidencia_nombre_hint)} (${getString(R.string.nova_incidencia_opcional)})"
        } else {
            // GONE also removes the field from the layout, so a hidden field leaves no gap.
            requireView().findViewById<SEditText>(R.id.nom).visibility = View.GONE
            requireView().findViewById<View>(R.id.separadorNom).visibility = View.GONE
        }

        if(surnameVisible)
        {
            requireView().findViewById<SEditText>(R.id.cognom).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.separadorCognom).apply {
                    this.visibility = View.VISIBLE
                    prev = this
                }
                requireView().findViewById<SEditText>(R.id.cognom).onTextChanged {
                    surnameText = it
                    listener?.onSurnameTextChanged(it)
                }

                if(optSurname) requireView().findViewById<SEditText>(R.id.cognom).hint = "${getString(R.string.nova_incidencia_cognom_hint)} (${getString(R.string.nova_incidencia_opcional)})"
        } else {
            requireView().findViewById<SEditText>(R.id.cognom).visibility = View.GONE
            requireView().findViewById<View>(R.id.separadorCognom).visibility = View.GONE
        }

        if(dniVisible)
        {
            requireView().findViewById<SEditText>(R.id.dni).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.separadorDni).apply {
                    this.visibility = View.VISIBLE
                    prev = this
                }
                requireView().findViewById<SEditText>(R.id.dni).onTextChanged {
                    dniText = it
                    listener?.onDNITextChanged(it)
                }

                if(optDNI) requireView().findViewById<SEditText>(R.id.dni).hint = "${getString(R.string.nova_incidencia_dni_hint)} (${getString(R.string.nova_incidencia_opcional)})"
        } else {
            requireView().findViewById<SEditText>(R.id.dni).visibility = View.GONE
            requireView().findViewById<View>(R.id.separadorDni).visibility = View.GONE
        }

        if(mailVisible)
        {
            requireView().findViewById<SEditText>(R.id.mail).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.separadorMail).apply {
                    this.visibility = View.VISIBLE
                    prev = this
                }
                requireView().findViewById<SEditText>(R.id.mail).onTextChanged {
                    mailText = it
                    listener?.onMailTextChanged(it)
                }

                if(optMail) requireView().findViewById<SEditText>(R.id.mail).hint = "${getString(R.string.nova_incidencia_mail_hint)} (${getString(R.string.nova_incidencia_opcional)})"

        } else {
            requireView().findViewById<SEditText>(R.id.mail).visibility = View.GONE
            requireView().findViewById<View>(R.id.separadorMail).visibility = View.GONE
        }

        if(phoneVisible)
        {
            requireView().findViewById<SEditText>(R.id.telefon).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.separadorTelefon).apply {
                    this.visibility = View.VISIBLE
                    prev = this
                }
                requireView().findViewById<SEditText>(R.id.telefon).onTextChanged {
                    phoneText = it
                    listener?.onPhoneTextChanged(it)
                }
                if(optPhone) requireView().findViewById<SEditText>(R.id.telefon).hint = "${getString(R.string.nova_incidencia_telefon_hint)} (${getString(R.string.nova_incidencia_opcional)})"
        } else {
            requireView().findViewById<SEditText>(R.id.telefon).visibility = View.GONE
            requireView().findViewById<View>(R.id.separadorTelefon).visibility = View.GONE
        }

        if(addressVisible)
        {
            // The address is prefilled from the activity's reportAddress before its change handler
            // is attached below, so that handler does not receive the prefill and adrecaText stays
            // empty until the text next changes.
            requireView().findViewById<SEditText>(R.id.adreca).apply {
                visibility = View.VISIBLE
                getReportsActivity()?.reportAddress.orEmpty().also { setString(it) }
            }

                requireView().findViewById<SEditText>(R.id.adreca).onTextChanged {
                    adrecaText = it
                    listener?.onAdrecaTextChanged(it)
                }
                if(optAddress) requireView().findViewById<SEditText>(R.id.adreca).hint = "${getString(R.string.nova_incidencia_adreca_hint)} (${getString(R.string.nova_incidencia_opcional)})"
        } else {
            requireView().findViewById<SEditText>(R.id.adreca).visibility = View.GONE
            // The address has no separator of its own, so hiding it also hides the last visible
            // divider above it. If no other field is visible either, this hides the whole card.
            prev.visibility = View.GONE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host is checked here so that a host which does not implement the listener fails as
        // soon as the fragment attaches.
        listener = if (context is OnContactTextChangedListener) {
            context
        } else {
            throw RuntimeException("$context must implement OnContactTextChangedListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Shows the "required field" message on this input.
     */
    private fun SEditText.showError() {
        error = getString(R.string.nova_incidencia_camp_obligatori)
    }

    /**
     * Returns true only when every field that is both visible and required has non-empty text.
     * Hidden and optional fields never cause a false result. Every field is checked rather than
     * stopping at the first empty one, so each empty required field shows its error at once. Text
     * made only of spaces counts as filled. requireView throws if the view has not been created
     * yet.
     */
    fun checkFields(): Boolean {
        var found = true

        if(nameVisible && !optName){
            if (requireView().findViewById<SEditText>(R.id.nom).text.isNullOrEmpty()) {
                found = false
                requireView().findViewById<SEditText>(R.id.nom).showError()
            }
        }

        if(surnameVisible && !optSurname){
            if (requireView().findViewById<SEditText>(R.id.cognom).text.isNullOrEmpty()) {
                found = false
                requireView().findViewById<SEditText>(R.id.cognom).showError()
            }
        }


        if(dniVisible && !optDNI){
            if (requireView().findViewById<SEditText>(R.id.dni).text.isNullOrEmpty()) {
                found = false
                requireView().findViewById<SEditText>(R.id.dni).showError()
            }
        }


        if(mailVisible && !optMail){
            if (requireView().findViewById<SEditText>(R.id.mail).text.isNullOrEmpty()) {
                found = false
                requireView().findViewById<SEditText>(R.id.mail).showError()
            }
        }


        if(phoneVisible && !optPhone){
            if (requireView().findViewById<SEditText>(R.id.telefon).text.isNullOrEmpty()) {
                found = false
                requireView().findViewById<SEditText>(R.id.telefon).showError()
            }
        }


        if(addressVisible && !optAddress){
            if (requireView().findViewById<SEditText>(R.id.adreca).text.isNullOrEmpty()) {
                found = false
                requireView().findViewById<SEditText>(R.id.adreca).showError()
            }
        }

        return found
    }

    /**
     * One callback per field, each called with the field's full new text.
     */
    interface OnContactTextChangedListener {
        fun onNameTextChanged(text: String)
        fun onPhoneTextChanged(text: String)
        fun onMailTextChanged(text: String)
        fun onDNITextChanged(text: String)
        fun onSurnameTextChanged(text: String)
        fun onAdrecaTextChanged(text: String)
    }
}
