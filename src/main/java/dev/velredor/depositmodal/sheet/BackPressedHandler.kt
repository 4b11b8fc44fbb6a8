package dev.velredor.depositmodal.sheet

/**
 * Handles a back press on the sheet. Back is offered to the SDK first; only a back the SDK declines
 * closes the sheet, and while dismissal is blocked the close is deferred until it is unlocked.
 */
internal suspend fun DepositSheetDialog.handleOnBackPressed() {
    if (host.back().handled) return
    if (host.uiState?.dismissal?.isBlocked == true) dismissWhenUnlocked = true else dismissNow()
}
