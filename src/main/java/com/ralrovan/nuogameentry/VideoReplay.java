package com.ralrovan.nuogameentry;

import com.google.android.gms.games.video.Videos;

/**
 * Registered by internalShowVideoCaptureOverlay. Other overlay states are ignored, and only a
 * dismissal reaches native code.
 */
public class VideoReplay implements Videos.CaptureOverlayStateListener
{

	@Override
	public void onCaptureOverlayStateChanged(int aOverlayStateCode)
	{
		// Listen for when the user dismisses video replay....
		if ( aOverlayStateCode == Videos.CAPTURE_OVERLAY_STATE_DISMISSED )
		{
			VideoReplay.onReplayUIDismissed();
		}
	}
	
	/**
	 * Notifies native code that the replay UI was dismissed.
	 */
	private native static void onReplayUIDismissed();

}
