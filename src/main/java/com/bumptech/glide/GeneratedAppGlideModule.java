/*
 * Package-private abstract class extending a_2, with an empty constructor and nothing more.
 */
package com.bumptech.glide;

import com.bumptech.glide.a.a_2;

abstract class GeneratedAppGlideModule extends a_2
{
    GeneratedAppGlideModule()
    {
    }
}
