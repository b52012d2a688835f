/*
 * Deprecated package-private interface with no members; a_2 implements it.
 */
package com.bumptech.glide.a;

@Deprecated
interface b_2
{
}
