package com.evtetec.player.update

/** What a check decided. */
sealed interface UpdateDecision {
    /**
     * Each data object is a single instance, matched with == in UpdateChecks.run.
     */
    data object UpToDate : UpdateDecision
    data class Install(val offer: UpdateOffer) : UpdateDecision
    /** An update exists but the window is closed; checked again when the window opens. */
    data object OutsideWindow : UpdateDecision
    /** Not this device's turn yet. */
    data object NotYourTurn : UpdateDecision
}
