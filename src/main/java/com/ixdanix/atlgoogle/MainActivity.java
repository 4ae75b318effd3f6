/*
 * Launcher activity that registers its package name through SetMain before the parent's onCreate
 * runs.
 */
package com.ixdanix.atlgoogle;

import android.os.Bundle;

import xdk.XDKJNIActivity;

public class MainActivity extends XDKJNIActivity {
  	@Override
	protected void onCreate(Bundle icicle) {
  		 SetMain("com.ixdanix.atlgoogle");
		 super.onCreate(icicle);
    }	
}
