/*
 * Records from the microphone into the file at path as 3GPP with AMR-NB audio; the setters run in
 * the order MediaRecorder requires. stop releases the recorder and nulls it, so each object
 * records once.
 */
package cn.valbetor.tiny.util.audio;

import android.media.MediaRecorder;

import cn.valbetor.tiny.log.TinyLog;

import java.io.IOException;

/**
 * 录音及音频管理类
 *
 */
public class AudioRecorder {
	
	private MediaRecorder recorder;
	private String path;

	public AudioRecorder(String path){
		this.path = path;
		recorder = new MediaRecorder();
	}
	
	public boolean start(){
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setOutputFile(path);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		
	    try {
			recorder.prepare();
		} catch (IOException e) {
			TinyLog.e("URecorder", "prepare() failed");
			return false;
		}
	    recorder.start();
		return true;
	}
	
	/**
	 * A failing stop is only logged, so reset and release still run.
	 */
	public boolean stop(){		
		try {
			recorder.stop();
		} catch (IllegalStateException e) {
			TinyLog.e("URecorder", "stop() failed");
		}
		recorder.reset();
		recorder.release();
		recorder = null;
		
		return false;
	}

	public String getPath() {
		return path;
	}

}
