package app.layer2

import A.d_2
import android.content.Context

/**
 * A function value, so callers can pass it wherever a checker is expected.
 */
object PermissionChecker : (Context, String) -> Int? {

    override fun invoke(
        context: Context,
        permission: String,
    ): Int? = d_2.b(context, permission)
}
