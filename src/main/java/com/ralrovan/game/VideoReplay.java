/*
 * Passes Play Games capture overlay state changes to native code, calling onReplayUIDismissed only
 * when the state is 4.
 */
package com.ralrovan.game;

import com.google.android.gms.games.video.Videos;

public class VideoReplay implements Videos.CaptureOverlayStateListener
{
	private static native void onReplayUIDismissed();

	@Override
	public void onCaptureOverlayStateChanged(int overlayState)
	{
		// 4: capture overlay dismissed
		if (overlayState == 4)
		{
			onReplayUIDismissed();
		}
	}
}
