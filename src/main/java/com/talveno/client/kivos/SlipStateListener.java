/*
 * Callback for a SlipButton's state change, passing the button and whether it is now open.
 */
package com.talveno.client.kivos;

public interface SlipStateListener {
	public void onSlipStateChanged(SlipButton sb, boolean open);
}
