// Stand-in (stubs/host) for the device's camera, on top of Robolectric's own camera shadow and
// named in robolectric.properties: takePicture hands the JPEG callback the bytes of the picture
// file that the system property standin.camera.photo names (default stubs/photo.jpg).
package standin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Camera.class)
public class ShadowStandInCamera extends ShadowCamera {
    public static final String PHOTO_SETTING = "standin.camera.photo";

    @RealObject
    private Camera m_oCamera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Raw goes uncalled; jpeg runs at once, unlike Android's asynchronous capture.
        if (shutter != null) shutter.onShutter();
        try {
            byte[] oJPEG = Files.readAllBytes(Paths.get(System.getProperty(PHOTO_SETTING, "stubs/photo.jpg")));
            if (jpeg != null) jpeg.onPictureTaken(oJPEG, m_oCamera);
        } catch (IOException ex) {
            throw new RuntimeException("Camera stand-in: " + ex.getMessage(), ex);
        }
    }
}
