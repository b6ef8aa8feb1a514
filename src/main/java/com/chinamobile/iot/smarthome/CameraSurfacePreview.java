/*
 * Runs the back camera's preview on this view's surface and lets callers take pictures from it.
 * The surface callbacks drive the camera in order: surfaceCreated opens and configures it,
 * surfaceChanged starts the preview, and surfaceDestroyed stops and releases it. takePicture uses
 * the same camera, so it may only be called while the surface exists.
 */
package com.chinamobile.iot.smarthome;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.chinamobile.iot.smarthome.util.LogFactory;

import java.io.IOException;

/**
 * Portrait preview of the back camera while the surface exists; takePicture delivers JPEG bytes.
 */
public class CameraSurfacePreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraSurfacePreview";
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; the other methods use it unchecked.
     */
    private Camera mCamera;

    public CameraSurfacePreview(Context context) {
        super(context);
        // Registering here is what routes the surface lifecycle to the three callbacks below.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCamera = Camera.open();
        Camera.Parameters parameters = mCamera.getParameters();
        // Sets the rotation recorded for captured JPEGs; setDisplayOrientation in surfaceChanged
        // turns only the on-screen preview, so both use 90.
        parameters.setRotation(90);
        mCamera.setParameters(parameters);
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // A failure is only logged; the camera stays open and is still released in
            // surfaceDestroyed.
            LogFactory.e(TAG, "setPreviewDisplay failed: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mCamera.setDisplayOrientation(90);
        mCamera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCamera.stopPreview();
        // Releasing frees the camera so that the next surfaceCreated can open it again.
        mCamera.release();
        mCamera = null;
    }

    public void takePicture(Camera.PictureCallback imageCallback) {
        // Null shutter and raw callbacks, so only the JPEG callback receives data.
        mCamera.takePicture(null, null, imageCallback);
    }
}
