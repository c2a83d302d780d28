/*
 * One action for the tracking server: its parameters, sent by JallaTixTrackModule.
 */
package com.jallatix.android;

import android.os.Bundle;

public class JallaTixAction {

	public final Bundle params = new Bundle();
}
