/*
 * SurfaceView that shows the preview of a Camera supplied by its creator. It registers itself for
 * its own surface callbacks. The preview is attached and started when the surface is created, and
 * stopped when the surface is destroyed. Errors from the camera are logged, not thrown.
 */
package com.fenbelix.levelapp.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview. The preview starts once the surface exists and stops when it goes.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraPreview.class.getSimpleName();

    private final Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        // Without this callback registration, surfaceCreated and surfaceDestroyed would never run,
        // and the preview would never start.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The display must be attached before startPreview. Any exception from these two calls
            // only logs the failure.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Cannot start camera preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // LevelFragment may already have released the camera before removing this view.
            Log.e(TAG, "Cannot stop camera preview", e);
        }
    }
}
