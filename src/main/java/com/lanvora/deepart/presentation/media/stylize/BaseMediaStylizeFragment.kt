/*
 * Holds the screen logic shared by the screens that stylize a media file. Subclasses supply the
 * view model and the stylize and download actions. This base sets up the toolbar menu, the
 * horizontal style picker and the flow for buying all styles. When the view is created it sets the
 * toolbar and menu, then observes the view model's billing-state, purchase-state and price
 * LiveData. Tapping a style centres its row and calls stylizeMedia, while the buy action opens a
 * confirmation dialog whose positive button calls the view model's buyStyles.
 */
package com.lanvora.deepart.presentation.media.stylize

import android.app.AlertDialog
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvora.deepart.R
import com.lanvora.deepart.billing.InitializationState
import com.lanvora.deepart.billing.PurchaseState
import com.lanvora.deepart.domain.model.Style
import com.lanvora.deepart.ext.hasCamera
import com.lanvora.deepart.ext.isNetworkConnected
import com.lanvora.deepart.ext.showToast
import com.lanvora.deepart.presentation.base.BaseFragment
import com.lanvora.deepart.util.RecyclerItemDecoration

import timber.log.Timber

abstract class BaseMediaStylizeFragment : BaseFragment() {
    protected abstract val viewModel: BaseMediaStylizeViewModel
    /**
     * Set only by initStylesRecycler, so a subclass must call it before a style tap or a PURCHASED
     * state reaches this fragment.
     */
    protected lateinit var stylesRecycler: RecyclerView

    /**
     * Latest price text from the view model, and null until the first value arrives.
     */
    private var productPrice: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Timber.d("viewModel.filePath ${arguments?.getString(KEY_FILEPATH)}")
        setToolbar(backIconVisible = false)
        initMenu()
        initBillingHandlers()
    }

    abstract fun stylizeMedia(style: Style)
    abstract fun download()

    private fun initMenu() {
        // The download item and its click handler are added only when the device reports a camera.
        if (requireContext().hasCamera()) {
            activity?.menuInflater?.let { menuInflater ->
                menuInflater.inflate(R.menu.menu_stylize, requireView().findViewById<Toolbar>(R.id.toolbar).menu)
            }
            // Returning true marks the download click as handled, and any other item id returns
            // false.
            requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.download -> {
                        Timber.d("download")
                        download()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    private fun initBillingHandlers() {
        viewModel.billingServiceStateRelay.observe(viewLifecycleOwner, Observer {
            // Only IN_APP_BILLING_NOT_AVAILABLE has its own message; every other state posted here
            // ends at the generic try-again toast.
            when (it) {
                InitializationState.IN_APP_BILLING_NOT_AVAILABLE -> {
                    requireContext().showToast(R.string.billing_not_available)
                    return@Observer
                }
            }
            requireContext().showToast(R.string.error_try_again)
        })

        viewModel.purchaseStateRelay.observe(viewLifecycleOwner, Observer {
            // PURCHASED redraws every row so the styles show their updated paid flags, and
            // CANCELED gets its own message; any other state falls through to the generic error.
            when (it) {
                PurchaseState.PURCHASED -> {
                    stylesRecycler.adapter?.notifyDataSetChanged()
                    return@Observer
                }
                PurchaseState.CANCELED -> {
                    requireContext().showToast(R.string.purchase_canceled)
                    return@Observer
                }
            }
            requireContext().showToast(R.string.error_try_again)
        })

        viewModel.getAllStylesPriceRelay.observe(viewLifecycleOwner, Observer {
            // Cached so buyStyles can put the price in the dialog text.
            productPrice = it
        })
    }

    protected fun setDownloadVisible(visible: Boolean) {
        requireView().findViewById<Toolbar>(R.id.toolbar).run {
            menu.findItem(R.id.download).isVisible = visible
        }
    }

    protected fun initStylesRecycler(styles: List<Style>) {
        // This local shadows the field and is copied into it only after the layout manager,
        // adapter and decoration are attached.
        val stylesRecycler = requireView().findViewById<RecyclerView>(R.id.stylesRecyclerView)
        val linearLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        stylesRecycler.layoutManager = linearLayoutManager
        // The first lambda receives the tapped style and its row view; the second runs the buy
        // action.
        stylesRecycler.adapter = StylesAdapter(
            requireContext(), styles, { style, view ->
                scrollToCenter(linearLayoutManager, view)
                stylizeMedia(style)
            },
            { buyStyles() }
        )
        stylesRecycler.addItemDecoration(RecyclerItemDecoration(requireContext()))
        this.stylesRecycler = stylesRecycler
    }

    internal fun scrollToCenter(linearLayoutManager: LinearLayoutManager, v: View) {
        val selectedPosition = stylesRecycler.getChildAdapterPosition(v)
        // This offset puts the row's centre at the recycler's centre: a 1080 px recycler and a 200
        // px row give 540 - 100 = 440 px from the left edge.
        val offset = stylesRecycler.width / 2 - v.width / 2
        linearLayoutManager.scrollToPositionWithOffset(selectedPosition, offset)
    }

    private fun buyStyles() {
        // Without a price the dialog is not shown, so no purchase can start from here.
        if (productPrice == null) {
            requireContext().showToast(R.string.price_not_loaded)
            return
        }
        // The message is the localized text followed by the cached price and a full stop, and
        // cancel has no listener so it only dismisses.
        AlertDialog.Builder(requireContext())
            .setMessage("${getString(R.string.buy_dialog_message)} ${productPrice}.")
            .setNegativeButton(R.string.buy_dialog_cancel, null)
            .setPositiveButton(R.string.buy_dialog_submit) { _, _ ->
                viewModel.buyStyles()
            }
            .create().show()
    }

    protected fun showError() {
        // Connectivity is checked at call time to choose between the generic error and the
        // no-internet message.
        if (requireContext().isNetworkConnected) {
            requireContext().showToast(R.string.error_try_again)
        } else {
            requireContext().showToast(R.string.internet_error)
        }
    }

    companion object {
        const val KEY_FILEPATH = "KEY_FILEPATH"
    }
}
