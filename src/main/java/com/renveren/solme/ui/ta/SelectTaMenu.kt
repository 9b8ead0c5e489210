package com.renveren.solme.ui.ta

import androidx.compose.runtime.MutableState
import com.renveren.solme.data.model.TA

// opens the action menu for the given ta
fun selectTaMenu(taMenuFor: MutableState<TA?>, ta: TA): () -> Unit = { taMenuFor.value = ta }
