// Stand-in for Play Games' activity result codes.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    /** The Games screens answer this when the client's sign-in is no longer valid. */
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
