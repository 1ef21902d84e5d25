/*
 * Hand-written ViewDataBinding subclasses for layouts with no data variables; each finds its
 * layout's views by id once, in its constructor. MobappiBinding stubs out variable handling and
 * change tracking, so nothing is ever rebound, and adapters set view contents themselves. The cast
 * null as Any? picks the ViewDataBinding constructor that takes an Object rather than a
 * DataBindingComponent. DataBinderMapperImpl builds these classes from layout ids. If a layout
 * lacks one of the ids, findViewById gives null, and the non-null property throws while the
 * binding is built.
 */
package com.alletia.mobappi.databinding

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.alletia.mobappi.R
import com.github.chrisbanes.photoview.PhotoView

// What the data binding compiler would generate for these layouts, which hold no variables: each
// binding looks up the views its adapter reads by the ids of its layout.

abstract class MobappiBinding(root: View) : ViewDataBinding(null as Any?, root, 0) {
    /**
     * false tells the base class that no observed field changed, so no rebinding is scheduled.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
    /**
     * false for every variable id, as these layouts declare none.
     */
    override fun setVariable(variableId: Int, value: Any?) = false
    override fun invalidateAll() {}
    /**
     * With executeBindings empty, no binding work is ever pending.
     */
    override fun hasPendingBindings() = false
    override fun executeBindings() {}
}

class AboutGalleryItemBinding(root: View) : MobappiBinding(root) {
    /**
     * The one image view of a gallery item; the adapter loads the picture into it.
     */
    val image: ImageView = root.findViewById(R.id.image)
}

class CalendarDayItemBinding(root: View) : MobappiBinding(root) {
    val day: TextView = root.findViewById(R.id.day)
    /**
     * Plain View fields here and below are only shown, hidden or given click listeners, so no
     * narrower type is needed.
     */
    val indicator: View = root.findViewById(R.id.indicator)
    val selection: View = root.findViewById(R.id.selection)
}

class CalendarMonthItemBinding(root: View) : MobappiBinding(root) {
    /**
     * Each month item holds its own RecyclerView, into which the day items are bound.
     */
    val calendarView: RecyclerView = root.findViewById(R.id.calendar_view)
}

class ContactFragmentImagesItemBinding(root: View) : MobappiBinding(root) {
    val listImages: RecyclerView = root.findViewById(R.id.list_images)
}

class ContactFragmentItemBinding(root: View) : MobappiBinding(root) {
    val title: TextView = root.findViewById(R.id.title)
    val content: TextView = root.findViewById(R.id.content)
    val icon: ImageView = root.findViewById(R.id.icon)
}

class EventItemBinding(root: View) : MobappiBinding(root) {
    val title: TextView = root.findViewById(R.id.title)
    val subtitle: TextView = root.findViewById(R.id.subtitle)
    val dayTv: TextView = root.findViewById(R.id.day_tv)
    val hourTv: TextView = root.findViewById(R.id.hour_tv)
    val placeTv: TextView = root.findViewById(R.id.place_tv)
    val category: TextView = root.findViewById(R.id.category)
    val addToCalendar: View = root.findViewById(R.id.add_to_calendar)
    val card: View = root.findViewById(R.id.card)
}

class ItemAboutUsBinding(root: View) : MobappiBinding(root) {
    val title: TextView = root.findViewById(R.id.title)
    val description: TextView = root.findViewById(R.id.description)
    val imagesCardView: View = root.findViewById(R.id.images_card_view)
    /**
     * A ViewPager2 rather than a RecyclerView, so the item's images page one at a time.
     */
    val imagesPager: ViewPager2 = root.findViewById(R.id.images_pager)
    val playButton: View = root.findViewById(R.id.play_button)
}

class NewsCategoryRowBinding(root: View) : MobappiBinding(root) {
    val title: TextView = root.findViewById(R.id.title)
    val description: TextView = root.findViewById(R.id.description)
    val card: View = root.findViewById(R.id.card)
    val image: ImageView = root.findViewById(R.id.image)
    /**
     * Typed as ImageView, unlike the plain View card, so a background picture can be loaded into
     * it.
     */
    val constraintBg: ImageView = root.findViewById(R.id.constraint_bg)
}

class NewsGridRowBinding(root: View) : MobappiBinding(root) {
    /**
     * Kept as ConstraintLayout so that code can change the constraints of the row and its inner
     * block.
     */
    val constraint: ConstraintLayout = root.findViewById(R.id.constraint)
    val nestedConstraint: ConstraintLayout = root.findViewById(R.id.nested_constraint)
    val card: View = root.findViewById(R.id.card)
    val image: ImageView = root.findViewById(R.id.image)
    val imageShadow: View = root.findViewById(R.id.image_shadow)
    val title: TextView = root.findViewById(R.id.title)
    val date: TextView = root.findViewById(R.id.date)
}

class NewsNewRowBinding(root: View) : MobappiBinding(root) {
    val title: TextView = root.findViewById(R.id.title)
    val description: TextView = root.findViewById(R.id.description)
    val card: View = root.findViewById(R.id.card)
    val image: ImageView = root.findViewById(R.id.image)
}

class PhotoBinding(root: View) : MobappiBinding(root) {
    /**
     * PhotoView from the PhotoView library, an ImageView that handles zoom and pan gestures.
     */
    val photo: PhotoView = root.findViewById(R.id.photo)
}

class RowCategoryBinding(root: View) : MobappiBinding(root) {
    val category: TextView = root.findViewById(R.id.category)
    /**
     * CompoundButton, so the checked state can be set and read without a cast; the reports row's
     * check below is a plain View.
     */
    val check: CompoundButton = root.findViewById(R.id.check)
}

class RowMenuBinding(root: View) : MobappiBinding(root) {
    /**
     * CardView, so card-specific properties such as background colour can be set.
     */
    val card: CardView = root.findViewById(R.id.card)
    val icon: ImageView = root.findViewById(R.id.icon)
    val name: TextView = root.findViewById(R.id.name)
    /**
     * A TextView for a count next to the menu entry.
     */
    val badge: TextView = root.findViewById(R.id.badge)
}

class RowNotificationBinding(root: View) : MobappiBinding(root) {
    val card: View = root.findViewById(R.id.card)
    val title: TextView = root.findViewById(R.id.title)
    val description: TextView = root.findViewById(R.id.description)
    val date: TextView = root.findViewById(R.id.date)
    val image: ImageView = root.findViewById(R.id.image)
    val disclosure: View = root.findViewById(R.id.disclosure)
}

class RowPlaceDetailBinding(root: View) : MobappiBinding(root) {
    val title: TextView = root.findViewById(R.id.title)
    val city: TextView = root.findViewById(R.id.city)
    val address: TextView = root.findViewById(R.id.address)
    val distance: TextView = root.findViewById(R.id.distance)
    val mail: View = root.findViewById(R.id.mail)
    val phone: View = root.findViewById(R.id.phone)
    val web: View = root.findViewById(R.id.web)
    val location: View = root.findViewById(R.id.location)
}

class RowReportsCategoryItemBinding(root: View) : MobappiBinding(root) {
    val card: View = root.findViewById(R.id.card)
    val image: ImageView = root.findViewById(R.id.image)
    val title: TextView = root.findViewById(R.id.title)
    val check: View = root.findViewById(R.id.check)
}

class TabCategoryItemBinding(root: View) : MobappiBinding(root) {
    /**
     * The single label of a category tab.
     */
    val categoryName: TextView = root.findViewById(R.id.category_name)
}
