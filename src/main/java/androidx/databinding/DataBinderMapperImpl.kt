package androidx.databinding

import android.view.View
import com.alletia.mobappi.R
import com.alletia.mobappi.databinding.*

/**
 * The mapper DataBindingUtil loads by this name, as a data binding compiler would generate it:
 * each layout id gives its binding.
 */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.about_gallery_item -> AboutGalleryItemBinding(view)
            R.layout.calendar_day_item -> CalendarDayItemBinding(view)
            R.layout.calendar_month_item -> CalendarMonthItemBinding(view)
            R.layout.contact_fragment_images_item -> ContactFragmentImagesItemBinding(view)
            R.layout.contact_fragment_item -> ContactFragmentItemBinding(view)
            R.layout.event_item -> EventItemBinding(view)
            R.layout.item_about_us -> ItemAboutUsBinding(view)
            R.layout.news_category_row -> NewsCategoryRowBinding(view)
            R.layout.news_grid_row -> NewsGridRowBinding(view)
            R.layout.news_new_row -> NewsNewRowBinding(view)
            R.layout.photo -> PhotoBinding(view)
            R.layout.row_category -> RowCategoryBinding(view)
            R.layout.row_menu -> RowMenuBinding(view)
            R.layout.row_notification -> RowNotificationBinding(view)
            R.layout.row_place_detail -> RowPlaceDetailBinding(view)
            R.layout.row_reports_category_item -> RowReportsCategoryItemBinding(view)
            R.layout.tab_category_item -> TabCategoryItemBinding(view)
            else -> null
        }

    // These layouts are never merged from several roots.
    override fun getDataBinder(bindingComponent: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? = null

    // No layout carries a binding tag, as no binding compiler ran over them.
    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(localId: Int): String? = if (localId == 0) "_all" else null
}
