/*
 * Holds one contact entry: address, coordinates, HTML and web texts, and lists of mails, phones
 * and images, with entries, mails and phones each sorting ascending by order.
 */
package com.alletia.mobappi.datamanager.model

data class AboutContactItem(
    val arrayMail: List<Mail>,
    val arrayPhone: List<Phone>,
    val arrayImg: List<Img>,
    val id: Int,
    val lat: Double,
    val lon: Double,
    val order: Int,
    val strAddress: String,
    val strCP: String,
    val strCity: String,
    val strExtraTitle: String,
    val strHtmlDesc: String,
    val strHtmlExtra: String,
    val strTitle: String,
    val strWebDesc: String,
    val strWebTitle: String,
    val strWebUrl: String
) : Comparable<AboutContactItem> {
    /**
     * Being inner, a Mail can only be built from an AboutContactItem instance, and the same holds
     * for Phone and Img.
     */
    inner class Mail(
        val order: Int,
        val strMail: String,
        val strTitle: String
    ) : Comparable<Mail> {
        override fun compareTo(other: Mail): Int {
            // The sign gives the sort order: order 1 against 3 yields -2, so 1 comes first.
            return order - other.order
        }
    }

    inner class Phone(
        val order: Int,
        val strPhone: String,
        val strTitle: String
    ) : Comparable<Phone> {
        override fun compareTo(other: Phone): Int {
            return order - other.order
        }
    }

    inner class Img(val strUrlThumb: String, val strUrlImg: String)

    override fun compareTo(other: AboutContactItem): Int {
        return order - other.order
    }
}
