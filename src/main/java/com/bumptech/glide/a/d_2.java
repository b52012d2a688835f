/*
 * Deprecated package-private empty interface, implemented by c_2 and inherited by a_2.
 */
package com.bumptech.glide.a;

@Deprecated
interface d_2
{
}
