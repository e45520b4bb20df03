/*
 * Runs the camera preview for this screen, passing each preview frame to an AndroidFaceDetect. On
 * the photo button it writes the camera's picture bytes to the path from the "jpg" extra, then
 * opens CapturePhotoApproveActivity. The camera is opened in onResume and released in onPause,
 * while the surface callbacks keep m_bSurface up to date. The preview starts from whichever of
 * onResume or surfaceCreated comes second, because it needs both an open camera and a surface.
 * When a face was found, its mid-point and eye distance go along to the approval screen, and only
 * an OK from that screen ends this one with RESULT_OK.
 */
package com.nortatec.android.mobileidsentry;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileOutputStream;

/**
 * Shows the camera preview, looking for a face in its frames, and takes the front-view photo into
 * the file given in jpg; CapturePhotoApproveActivity then shows it. Use returns RESULT_OK, Return
 * lets the user take another one, back is RESULT_CANCELED.
 */
public class CapturePhotoPreviewActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Request code for the approval screen, which onActivityResult checks before acting on a
     * result.
     */
    private static final int ACTIVITYAPPROVEPHOTO = 1;

    private String m_sFileName;
    private SurfaceHolder m_oHolder;
    private Camera m_oCamera;
    private AndroidFaceDetect m_oFaceDetect;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume reads it to know whether a
     * surface is already there to preview on.
     */
    private boolean m_bSurface = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_photo_preview);

        m_sFileName = getIntent().getStringExtra("jpg");
        m_oHolder = ((SurfaceView) findViewById(R.id.surfacePreview)).getHolder();
        m_oHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            m_oCamera = Camera.open();
            Camera.Parameters oParameters = m_oCamera.getParameters();
            Camera.Size oSize = oParameters.getPreviewSize();
            // The detector is built from the camera's current preview size and format, so it
            // matches the layout of the bytes that onPreviewFrame hands it.
            m_oFaceDetect = new AndroidFaceDetect(oSize.width, oSize.height, oParameters.getPreviewFormat(),
                    getResources().getConfiguration().orientation, 1);
            m_oCamera.setPreviewCallback(new Camera.PreviewCallback() {
                public void onPreviewFrame(byte[] data, Camera camera) {
                    m_oFaceDetect.faceDetect(data);
                }
            });
            // When the surface already exists, for example on coming back to this screen,
            // surfaceCreated does not run again, so the preview has to start here.
            if (m_bSurface) startPreview();
        } catch (Exception ex) {
            Alert.showAlert(this, getResources().getString(R.string.app_name), "%s", "Error (camera): " + ex.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_oCamera != null) {
            // Clearing the callback, stopping the preview and releasing, in that order, frees the
            // camera for the next onResume to open again; setting m_oCamera to null keeps
            // surfaceCreated from starting a preview in the meantime.
            m_oCamera.setPreviewCallback(null);
            m_oCamera.stopPreview();
            m_oCamera.release();
            m_oCamera = null;
        }
    }

    private void startPreview() {
        try {
            m_oCamera.setPreviewDisplay(m_oHolder);
            m_oCamera.startPreview();
        } catch (Exception ex) {
            Alert.showInfo(this, getResources().getString(R.string.app_name), "%s", "Error (preview): " + ex.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        m_bSurface = true;
        // When the camera is not open yet, onResume starts the preview later instead.
        if (m_oCamera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        m_bSurface = false;
    }

    public void btnTakePhoto_Click(View view) {
        m_oCamera.takePicture(null, null, new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
                try (FileOutputStream oOut = new FileOutputStream(m_sFileName)) {
                    oOut.write(data);
                } catch (Exception ex) {
                    Alert.showInfo(CapturePhotoPreviewActivity.this, getResources().getString(R.string.app_name), "%s", "Error (photo): " + ex.getMessage());
                    // On a failed write the approval screen is not opened, and the user stays on
                    // the preview.
                    return;
                }
                Intent oIntent = new Intent(CapturePhotoPreviewActivity.this, CapturePhotoApproveActivity.class);
                oIntent.putExtra("jpg", m_sFileName);
                // Only the first non-null face in the detector's list is passed on; when there is
                // none, the approval screen gets no midpoint or distance extras at all.
                for (FaceDetector.Face oFace : m_oFaceDetect.getFaceList()) {
                    if (oFace != null) {
                        PointF oMidPoint = new PointF();
                        oFace.getMidPoint(oMidPoint);
                        oIntent.putExtra("midpointx", oMidPoint.x);
                        oIntent.putExtra("midpointy", oMidPoint.y);
                        oIntent.putExtra("distance", oFace.eyesDistance());
                        break;
                    }
                }
                startActivityForResult(oIntent, ACTIVITYAPPROVEPHOTO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancel from the approval screen, keeps this screen open so
        // another photo can be taken.
        if (requestCode == ACTIVITYAPPROVEPHOTO && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
