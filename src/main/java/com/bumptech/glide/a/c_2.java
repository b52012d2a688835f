/*
 * Public abstract class with no members that implements d_2 and that a_2 extends.
 */
package com.bumptech.glide.a;

public abstract class c_2
    implements d_2
{
}
