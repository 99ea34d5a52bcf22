// Stand-in for the support library's GestureDetectorCompat: hands events to the platform GestureDetector.
package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public final class GestureDetectorCompat
{
    private final GestureDetector mDetector;

    public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener)
    {
        mDetector = new GestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        return mDetector.onTouchEvent(event);
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener)
    {
        mDetector.setOnDoubleTapListener(listener);
    }
}
