/*
 * Adapts the view model's equipment confirmation into a plain no-argument function object.
 */
package com.ralvero.app.ui.shop

import com.ralvero.app.viewmodel.ShopViewModel

internal class ShopScreenConfirmEquipment(
    private val viewModel: ShopViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmEquipment()
    }
}
