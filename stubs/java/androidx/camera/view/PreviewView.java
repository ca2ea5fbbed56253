package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for CameraX's camera preview view (CameraX is not served here and there is no camera):
 * a plain view in the card-scan layout that shows nothing.
 */
public class PreviewView extends FrameLayout {
    /**
     * CameraX's PreviewView also has constructors that take a default style.
     */
    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
