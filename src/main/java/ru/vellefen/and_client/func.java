/*
 * Switches the device flashlight on and off through a singleton. On API 23 and later it sets torch
 * mode on the first id from CameraManager. Below that it drives the legacy Camera kept in
 * appSettings.camera, opening it on first use and leaving it open between calls. releaseLight
 * turns the torch off; on the legacy path it also stops the preview, releases the camera and
 * clears appSettings.camera, so the next light call reopens it.
 */
package ru.vellefen.and_client;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;

public  class func 
{
  
	private static func instance;
  
	public static func getInstance() {
      if (instance == null) {
		  instance = new func();
      }
	return instance;
	}
  
	appSettings settings = appSettings.getInstance();

    func() {
    }
	
	public void light(boolean on) {
        if (Build.VERSION.SDK_INT >22) {
	        CameraManager camManager = (CameraManager) settings.mainActivity.getSystemService(Context.CAMERA_SERVICE);
	        String cameraId = null; // Usually back camera is at 0 position.

			try {
				cameraId = camManager.getCameraIdList()[0];
	            // Any failure, such as an empty camera id list, is swallowed and the torch state
	            // stays as it was.
	            camManager.setTorchMode(cameraId, on);
			} catch (Exception e) {
			}
	            
        } else {
	        if (settings.camera == null) {
	            settings.camera = Camera.open();
	        }
	        Camera.Parameters p = settings.camera.getParameters();
			if (!on) {
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			} else {
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			}	
	        settings.camera.setParameters(p);
	        settings.camera.startPreview();
		}
	}	


	
	public void releaseLight() {
		if (Build.VERSION.SDK_INT >22) {
	        CameraManager camManager = (CameraManager) settings.mainActivity.getSystemService(Context.CAMERA_SERVICE);
	        String cameraId = null; // Usually back camera is at 0 position.

			try {
				cameraId = camManager.getCameraIdList()[0];
	            camManager.setTorchMode(cameraId, false);
			} catch (Exception e) {
			}
			// Only releaseLight touches lightOn; light leaves it unchanged.
			settings.lightOn = false;
	    } else {
	        if (settings.camera != null) {
				light(false);
	            settings.camera.stopPreview();
	            settings.camera.release();
	            settings.camera = null;
	            settings.lightOn = false;
			}
	    }
	}


}
