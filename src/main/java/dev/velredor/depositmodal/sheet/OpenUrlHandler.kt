/*
 * Answers an open-URL request by handing its url to the dialog's openExternally.
 */
package dev.velredor.depositmodal.sheet

import dev.velredor.depositmodal.OpenUrlParams

internal suspend fun DepositSheetDialog.onOpenUrl(params: OpenUrlParams) = openExternally(params.url)
