/*
 * Callback receiving a compound button whose checked state changed and its new value.
 */
package com.wellelor;

import android.widget.CompoundButton;

interface CheckedChangeListener
{
	public abstract void onCheckedChanged(CompoundButton cb, boolean new_value);
}
