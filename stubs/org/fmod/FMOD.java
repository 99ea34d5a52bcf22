// Stand-in for FMOD's Java side: init keeps the application context the native mixer would use and logs the device's output settings; close lets it go.
package org.fmod;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class FMOD {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        AudioManager am = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
        Log.i("FMOD", "init: output rate " + am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
                + ", buffer " + am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
    }

    public static void close() {
        sContext = null;
        Log.i("FMOD", "close");
    }
}
