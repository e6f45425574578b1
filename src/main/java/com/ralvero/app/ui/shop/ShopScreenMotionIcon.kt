/*
 * Draws the motion toggle's icon from the current pet motion mode.
 */
package com.ralvero.app.ui.shop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.MotionPhotosOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.ui.pet.PetMotionMode

internal class ShopScreenMotionIcon(
    private val motionMode: State<PetMotionMode>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (motionMode.value == PetMotionMode.OFF) {
                Icons.Filled.MotionPhotosOff
            } else {
                Icons.Filled.Animation
            },
            contentDescription = "切换动画",
        )
    }
}
