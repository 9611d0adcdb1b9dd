/*
 * Shows the incoming content as a long toast through the GUI-thread helper and hands an empty
 * string onward.
 */
package ru.priralor.android.handyclockwidget.free.webload

import android.widget.Toast

import org.jsoup.nodes.Element

import ru.priralor.android.handyclockwidget.free.Global

class ToastAction(
    mNode: Element,
    mParentAction: BaseAction,
    mAccount: AccountWebParser
) : BaseAction(
    mNode,
    mParentAction,
    mAccount
) {
    override fun exec(contentPar: String): String {
        UiUtils.RunOnGuiThread(
            Runnable { Toast.makeText(Global.Context, contentPar, Toast.LENGTH_LONG).show() }
        )
        // The content is consumed, so an empty string is returned.
        return ""
    }
}
