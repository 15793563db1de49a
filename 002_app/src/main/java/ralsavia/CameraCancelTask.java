/*
 * Timer task that marks the given camera screen's result ready, then cancels that screen's timeout
 * timer when one exists.
 */
package ralsavia;

import java.util.TimerTask;

final class CameraCancelTask extends TimerTask{
	
	private final CameraScreen camera;
	
    CameraCancelTask( CameraScreen r ) {
    	camera = r;
	}
	
	public final void run() {
		// The flag is set before the timer check, so the result counts as ready even when no
		// timeout timer exists.
		camera.resultReady = true;
        
        if( CameraScreen.getTimeoutTimer(camera) != null) 
        	CameraScreen.getTimeoutTimer(camera).cancel();
    }

}
