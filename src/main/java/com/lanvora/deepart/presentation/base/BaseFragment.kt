/*
 * Base for fragments whose subclass supplies only a layout resource, which onCreateView inflates;
 * once the view exists, setToolbar can set a title and a back arrow on the layout's toolbar.
 */
package com.lanvora.deepart.presentation.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.lanvora.deepart.R

abstract class BaseFragment : Fragment() {

    @get:LayoutRes
    abstract val layoutId: Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passes false for attachToRoot because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(layoutId, container, false)
    }

    protected fun setToolbar(
        @StringRes titleResId: Int? = null,
        backIconVisible: Boolean = false
    ) {
        // Needs a created view and a Toolbar with id toolbar in the layout; a null title leaves
        // the current title unchanged.
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        titleResId?.let { toolbar.setTitle(it) }
        if (backIconVisible) {
            toolbar.setNavigationOnClickListener { _ ->
                requireActivity().onBackPressed()
            }
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        }
    }
}
