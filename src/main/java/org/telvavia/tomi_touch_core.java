/*
 * Turns camera frames into touch input, with a calibration state machine in front of it. Each
 * frame enters frame_process: while calibrating_mode is set it runs calibration_steps (gated by
 * check_delay) and, during manual capture, collects spots; once calibrated it hands a grayscale
 * frame, warping matrix and vanishing point to the spot detector, which reports touches to the
 * system_touch_events listener wired in the constructor. set_calibration_step is the only way
 * steps advance and it also arms the delay. Both listeners must be registered before the first
 * frame, because step 1 calls them unguarded.
 */
package org.telvavia;

import java.awt.AWTException;
import java.awt.Dimension;
import java.util.ArrayList;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import unnamed.NoiseInterruptionListener;

public class tomi_touch_core implements NoiseInterruptionListener{
	
	/**
	 * Threshold passed unchanged to every process_frame call below.
	 */
	public int sensitivity = 230;
	
	spot_detector spotDetector;
	system_touch_events sys_touch;
	
	public boolean calibrating_mode = true;
	public int calibration_step = 0;
	
	int camera_width = 1280;
	int camera_height = 720;
	
	

	Size screenSize;
	long calibration_start_time ;
	boolean delaying;
	int calibration_step_delay;
	
	/**
	 * Seconds the focus image must stay stable in step 2 before point detection is attempted.
	 */
	int auto_calibration_time_out = 3; 
	long timerRuido;
	CalibrationListener calibration_listener;
	IrCutListener ircut_listener;
	double lasttry = 0;
	boolean ballmode = false;
	long last_refresh = 0;
	
	
	
	calibration calibrator;
	
	/**
	 * Set true only by steps 9, 33 and 52; frame_process detects touches only when this is true
	 * and calibrating_mode is false.
	 */
	Boolean calibrated = false;
	
	
	public Boolean getting_calibration_points = false;
	spot calibration_point;
	
	
	/**
	 * Manual calibration points in camera pixels, reset at steps 1 and 21; exactly four are needed
	 * for step 24.
	 */
	ArrayList<Point> calibration_points = new ArrayList<>();
	
	Mat grayFrame;
	Mat debugMat;
	boolean debugging = false;
	
	public tomi_touch_core(Dimension camera_size,Dimension screen_size, int max_spots) {
		camera_width = camera_size.width;
		camera_height = camera_size.height;
		// Reused for every frame so conversion writes into the same camera-sized buffer.
		grayFrame = new Mat(camera_height, camera_width, CvType.CV_8UC1);
		
		screenSize = new Size(screen_size.width,screen_size.height);
		
		calibrator = new calibration(screenSize,max_spots,3);
		calibrator.stable_time_out = auto_calibration_time_out;
		
		calibrated = false;
		calibrating_mode = true;
		// Delay 0 still sets delaying, so check_delay lets step 1 run on the first frame at least
		// 1 ms later.
		set_calibration_step(1,0);
		
		sys_touch = new system_touch_events(screen_size);
		
		spotDetector = new spot_detector(camera_width,camera_height,screenSize,3);
		spotDetector.add_touch_listener(sys_touch);
		spotDetector.add_interruption_listener(this);
		
	}
	

	
	
	public Mat frame_process(Mat frame) throws InterruptedException, AWTException {

		long st = System.currentTimeMillis();
		
		if(calibrating_mode) {
			Imgproc.cvtColor(frame, grayFrame, Imgproc.COLOR_BGR2GRAY);
			if(check_delay())debugMat = calibration_steps(frame);	
			
			
			
			
			if(getting_calibration_points){
				
				 // No warping matrix is given here, so collected points stay in camera coordinates
				 // for loadCalibration.
				 calibration_point = spotDetector.process_frame(grayFrame,debugging,false,sensitivity,true,null,false,null);
								 
				 debugMat = spotDetector.debugMat2show;
				 
				 // Points closer than 100 pixels to an already collected one are ignored, so one
				 // held spot cannot fill all four slots.
				 if(calibration_point!=null && isValid_calib_point(calibration_point.center)) {
					 calibration_points.add(new Point(calibration_point.center.x,calibration_point.center.y));
					 // Sends the number of the next point to show; after the first accepted point
					 // this is "2", after the fourth "5".
					 calibration_listener.onCalibrationEvent("manual_calibration", (calibration_points.size()+1)+"");
					 
					 // Points are collected during step 23, so calibration_step+1 is step 24,
					 // where loadCalibration runs. Collection ends with the fourth point.
					 if(calibration_points.size()==4) {
						 getting_calibration_points = false;
						 set_calibration_step(calibration_step+1,0);
					 }
				 }
				 				 
			}			
			
		}else if (calibrated){			
			Imgproc.cvtColor(frame, grayFrame, Imgproc.COLOR_BGR2GRAY);				
			try {
				
					if(grayFrame!= null) {
						
						// The warping matrix maps detections to screen space; touches reach
						// sys_touch through the listener added in the constructor, not through
						// this return value.
						spotDetector.process_frame(grayFrame,debugging,!debugging,sensitivity,false,calibrator.warping_matrix,false,calibrator.getVanishingPoint());
						if(debugging)debugMat = spotDetector.debugMat2show;
					
					}				
			} catch (Exception e) {
				
			}			
		}
		
		
		// Frames are returned only for display while debugging or calibrating; otherwise the
		// caller receives null.
		if ((debugging || calibrating_mode) && System.currentTimeMillis() - last_refresh > 30){
			try {
				if(debugMat!=null) {					
					return debugMat;
				}
				else return null;
			} catch (Exception exceptionMessage) {
				return null;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Returns true once the delay armed by set_calibration_step has elapsed and clears the flag,
	 * so later calls return true at once until the next step change; for example step 5 armed with
	 * 300 returns false for 300 ms.
	 */
	public boolean check_delay() {
		
		if(!delaying)return true;
		
		if(System.currentTimeMillis() - calibration_start_time>calibration_step_delay) {
			delaying = false;
			return true;
		}
			
		return false;
		
	}
	
	public void activate_auto_calibration_mode() {
		
		calibrating_mode = true;
		getting_calibration_points = false;
		set_calibration_step(1,0);
		
	}
	
	public void activate_manual_calibration_mode() {
		 calibrating_mode = true;		
		 getting_calibration_points = false;
		 set_calibration_step(21,0);
		
	}
	
	/**
	 * Leaves both modes off, so frame_process does nothing with frames until a calibration mode is
	 * activated again.
	 */
	public void cancel_calibration() {
		calibrating_mode = false;
		calibrated = false;
		calibration_step = 0;
		ircut_listener.setIrCut(false);
		calibration_listener.onCalibrationEvent("calibration_done", "");
		
	}
	
	public Mat calibration_steps(Mat frame) throws InterruptedException, AWTException {
		
		Mat retmat;				
		retmat = null;
		
		switch (calibration_step) {
		
			case 1: //CALIB MODE AUTO
				set_calibration_step(2,0);
				
				calibrator.calibrated = false;
				calibration_listener.onCalibrationEvent("calibration_focus_assistant", "");
				ircut_listener.setIrCut(false);
				calibration_points = new ArrayList<>();
				break;
				
			case 2: //CALIB AUTO WAIT
					retmat = calibrator.focus_asistant(frame);
					
					// Whole seconds since stability began must reach the time-out; with 3,
					// stability for 3.2 s gives 3 and moves to step 3, while 2.9 s gives 2 and
					// waits.
					if(calibrator.stable && (int)((System.currentTimeMillis()- calibrator.stable_since)/1000)>0 && (int)((System.currentTimeMillis()- calibrator.stable_since)/1000)>=auto_calibration_time_out) { 
						lasttry = System.currentTimeMillis();
						set_calibration_step(3,0);
					}
					
					// Shares the list with the calibrator; if four points are already present the
					// auto path jumps to step 24 like the manual path.
					calibrator.manual_calibration_points = calibration_points;
					
					if(calibration_points.size()==4) {
						ircut_listener.setIrCut(true);
						set_calibration_step(24,0);
						
					}
					
					break;				
	
			case 3://VALIDAR POINTOS		
				if(calibrator.detectedCalibPoints) {
					
					calibrator.autocalibrate();		
					set_calibration_step(4,0);
					
				}
				else {					
					// Without detected points, falls back to step 2 once 3 seconds have passed
					// since lasttry was set in step 2.
					if(System.currentTimeMillis() - lasttry > (3*1000)){
						set_calibration_step(2,0);
					}
				}
				
				return calibrator.focus_asistant(frame.clone());				
			
			case 4: //OBTENER ORIENTACION DE PUNTOS	 	
				if(calibrator.calibrated) {
					ircut_listener.setIrCut(true);
					calibration_listener.onCalibrationEvent("calibration_white_screen", "");
					set_calibration_step(5,300);
					// The noise window starts when the 300 ms delay ends, so frames are fed for
					// about one second after step 5 first runs, then step 8 follows.
					timerRuido = calibration_start_time + calibration_step_delay;
				}				
				return calibrator.focus_asistant(frame);
			
			case 5: //CALIBRAR RUIDO
				if(System.currentTimeMillis() - timerRuido < 1000) {
					spotDetector.process_frame(grayFrame,false,false,sensitivity,false,calibrator.warping_matrix,true,calibrator.getVanishingPoint());				
					
				}else {
					set_calibration_step(8,0);
				}
				// Runs on every step-5 frame, so inside the window each frame is passed to
				// process_frame twice, and the frame that switches to step 8 once.
				spotDetector.process_frame(grayFrame,false,false,sensitivity,false,calibrator.warping_matrix,true,calibrator.getVanishingPoint());				
				return null;
				
				
			case 8: //AVANZAR A SIGUIENTE FASE					
					// Step 9 sends the same event again when it finishes.
					calibration_listener.onCalibrationEvent(debugging?"calibration_done_debug":"calibration_done", "");
					set_calibration_step(9,0);
					break;
				
			case 9: //FINALIZAR
				calibrator.stable = false;
				calibrator.stable_since = 0;
				calibrating_mode = false;
				ballmode = false;
				calibrated = true;
				calibration_listener.onCalibrationEvent(debugging?"calibration_done_debug":"calibration_done", "");
				break;
			
		//CALIBRACION MANUAL
			case 21:				
				ircut_listener.setIrCut(true);
				calibration_points = new ArrayList<>();
				// Waits 1000 ms before step 22 prompts for the first point.
				set_calibration_step(22, 1000);
				return null;
				
					
			case 22:
				set_calibration_step(23, 0);				
				calibration_listener.onCalibrationEvent("manual_calibration", "1");
				
				return null;
			
				
			case 23:
				getting_calibration_points = true;
				break;
				
				
			case 24:
				
				// Orientation comes from the direction between the centroid of the four points and
				// the first point collected; step 4 then waits for calibrator.calibrated before
				// the white-screen noise phase.
				calibrator.loadCalibration(calibration_points, screenSize, calibration.getDirection(calibration.calcularCentroide(calibration_points), calibration_points.get(0)));					
				set_calibration_step(4,0);
			return null;
				
//CALIBRACION ALTERNATIVA
			case 31:
				if(calibrator.detectedCalibPoints) {
					
					calibrator.autocalibrate();				
					calibration_listener.onCalibrationEvent("ball_calibration", "");
					calibrator.feedBack_Action = "";
					set_calibration_step(32,0);
					
				}
				else {					
					if(System.currentTimeMillis() - lasttry > (3*1000)){
						set_calibration_step(2,0);
					}
				}
				
				return calibrator.focus_asistant(frame.clone());		
				
			
			case 32://FASE SENSORIZAR DOTS
				Mat bcf = calibrator.ballcalibration(frame.clone());
				
				// ballcalibration sets feedBack_Action; COUNTING forwards its text, DONE finishes
				// in step 33, anything else reports NOT_FOUND.
				if(calibrator.feedBack_Action.equals("COUNTING")) {
					calibration_listener.onCalibrationEvent("ball_calibration_counting", calibrator.feedBackText);
				}
				else if(calibrator.feedBack_Action.equals("DONE")) {
					set_calibration_step(33,0);									
				}else {
					calibration_listener.onCalibrationEvent("ball_calibration_counting", "NOT_FOUND");
				}
				return bcf;
				
				
			case 33:
				calibrating_mode = false;
				ballmode = true;
				calibrated = true;
				calibration_listener.onCalibrationEvent(debugging?"calibration_done_debug":"calibration_done", "");
				break;
				
				
			case 51:
				if(calibrator.detectedCalibPoints) {
					calibrator.autocalibrate();			
					
					ircut_listener.setIrCut(true);
					set_calibration_step(52, 500);
				}
				else {					
					if(System.currentTimeMillis() - lasttry > (3*1000)){
						set_calibration_step(2,0);
					}
				}
				
				return calibrator.focus_asistant(frame.clone());
				
				
			case 52:
				calibrating_mode = false;
				ballmode = false;
				calibrated = true;
				// Turns debugging on, so from here frame_process returns the detector's debug
				// frames and process_frame receives debugging flags.
				debugging = true;
				
				calibration_listener.onCalibrationEvent(debugging?"calibration_done_debug":"calibration_done", "");
				break;

				
		}
		
		return retmat;
		
	
	}




	
	/**
	 * Every step change resets the timer, so calibration_start_time always marks when the current
	 * step was entered.
	 */
	public void set_calibration_step(int nstep, int delv) {
	
		delaying = true;
		calibration_step_delay = delv;
		calibration_step = nstep;		
		calibration_start_time = System.currentTimeMillis();
	
	}
	
	
	/**
	 * Linear scan against all collected points; with an empty list any point is accepted.
	 */
	private boolean isValid_calib_point(Point pt) {
		
		
		for(int i = 0; i<calibration_points.size();i++) {
			
			if(spot_tracker.get_distance(pt, calibration_points.get(i))<100)
				return false;
			
		}		
		return true;
		
	}


	
	/**
	 * Interruptions are only logged; detection and calibration state are left unchanged.
	 */
	@Override
	public void on_noise_interruption_event(String msg) {
		System.out.println("NOISE INTERRUPT: "+msg);		
	}



	public void add_calibration_listener(CalibrationListener calibration_listener) {
		this.calibration_listener = calibration_listener;
	}



	public void add_ir_cut_listener(IrCutListener ircut_listener) {
		this.ircut_listener = ircut_listener;
		
	}

	

}
