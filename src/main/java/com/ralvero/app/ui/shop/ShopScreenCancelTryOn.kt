/*
 * Wraps the view model's try-on cancellation as a plain no-argument callback.
 */
package com.ralvero.app.ui.shop

import com.ralvero.app.viewmodel.ShopViewModel

internal class ShopScreenCancelTryOn(
    private val viewModel: ShopViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelTryOn()
    }
}
