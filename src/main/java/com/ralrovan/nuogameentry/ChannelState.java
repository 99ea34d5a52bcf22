package com.ralrovan.nuogameentry;

/**
 * Shared with AgoraEventHandler. localUid is 0 until a join succeeds, then it holds the local
 * uid.
 */
class ChannelState
{
	public int      localUid;
	public String   channelName;

	public ChannelState()
	{
		localUid = 0;
		channelName = null;
	}
}
