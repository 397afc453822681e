package com.norvaza.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/** Supplies creation extras from the given producer, falling back to the activity's defaults. */
class ViewModelCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        // The activity defaults are used only when no producer was given. A given producer's
        // result always wins.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
