package com.ralrovan.nuogameentry;

/**
 * Shared with AgoraEventHandler. channelId is 0 until a join succeeds, then it holds the local
 * uid.
 */
class ChannelState
{
	public int      channelId;
	public String   channelName;

	public ChannelState()
	{
		channelId = 0;
		channelName = null;
	}
}
