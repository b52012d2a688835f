/*
 * Public abstract class taking c_2 as superclass and implementing b_2.
 */
package com.bumptech.glide.a;

public abstract class a_2 extends c_2
    implements b_2
{
}
