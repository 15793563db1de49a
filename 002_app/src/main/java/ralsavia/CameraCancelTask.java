package ralsavia;

import java.util.TimerTask;

final class CameraCancelTask extends TimerTask{
	
	private final CameraScreen camera;
	
    CameraCancelTask( CameraScreen r ) {
    	camera = r;
	}
	
	public final void run() {
		camera.timedOut = true;
        
        if( CameraScreen.getTimer(camera) != null) 
        	CameraScreen.getTimer(camera).cancel();
    }

}
