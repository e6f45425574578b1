package com.ralvero.app.ui.student

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvero.app.ui.pet.PetMotionMode
import com.ralvero.app.ui.theme.brandTeal
import com.ralvero.app.ui.theme.campusYellow
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.deepGreen
import com.ralvero.app.ui.theme.textPrimary
import com.ralvero.app.viewmodel.StudentUiState
import com.ralvero.app.viewmodel.StudentViewModel

/**
 * Pet tab. It owns the stage's action, action version and motion mode, which the content column
 * reads and writes. A RARE avatar gets the dark card its light text is drawn for.
 */
@Composable
internal fun PetCompanionTabContent(
    state: StudentUiState,
    paddingValues: PaddingValues,
    viewModel: StudentViewModel,
    onNavigateToShop: () -> Unit
) {
    val petAction = remember { mutableStateOf("IDLE") }
    val petActionVersion = remember { mutableLongStateOf(0L) }
    val motionMode = remember { mutableStateOf(PetMotionMode.STANDARD) }
    val selectedAvatar = state.petAvatars.find { it.selected } ?: state.petAvatars.firstOrNull()
    val stageSpeciesCode = selectedAvatar?.speciesCode ?: state.remotePet?.speciesCode.orEmpty()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = if (selectedAvatar?.rarity == "RARE") deepGreen else cardWhite),
            border = CardDefaults.outlinedCardBorder()
        ) {
            with(
                PetCompanionTabContentColumn(
                    selectedAvatar = selectedAvatar,
                    state = state,
                    stageSpeciesCode = stageSpeciesCode,
                    viewModel = viewModel,
                    onNavigateToShop = onNavigateToShop,
                    petAction = petAction,
                    petActionVersion = petActionVersion,
                    motionMode = motionMode
                )
            ) { Content() }
        }
    }
}

/**
 * One interaction button: it sends the action to the server and plays it on the stage.
 */
@Composable
internal fun PetActionButton(
    title: String,
    actionText: String,
    actionType: String,
    onPetHead: (String) -> Unit,
    onPetActionChanged: (String) -> Unit,
    isRare: Boolean
) {
    OutlinedCard(
        onClick = {
            onPetHead(actionType)
            onPetActionChanged(actionType)
        },
        colors = CardDefaults.outlinedCardColors(containerColor = if (isRare) Color.White.copy(alpha = 0.08f) else cardWhite)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(title, color = if (isRare) campusYellow else textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Text(actionText, color = if (isRare) cardWhite.copy(alpha = 0.72f) else brandTeal, style = MaterialTheme.typography.labelSmall)
        }
    }
}
