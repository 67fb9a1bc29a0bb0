// Stand-in for CameraX's PreviewView (camera library not served): shows the stand-in camera's frame.
package androidx.camera.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Shows frames as the view's background, unlike CameraX's child SurfaceView or TextureView.
     */
    val surfaceProvider = Preview.SurfaceProvider { frame ->
        if ((background as? BitmapDrawable)?.bitmap !== frame) background = BitmapDrawable(resources, frame)
    }
}
