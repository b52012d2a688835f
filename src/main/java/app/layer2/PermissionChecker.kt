/*
 * Checks a permission through ContextCompat and returns its granted or denied code.
 */
package app.layer2

import androidx.core.content.ContextCompat
import android.content.Context

object PermissionChecker : (Context, String) -> Int? {

    override fun invoke(
        context: Context,
        permission: String,
    ): Int? = ContextCompat.checkSelfPermission(context, permission)
}
