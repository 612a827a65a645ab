/*
 * Plays the audio file at a path once with MediaPlayer. start sets the source, prepares
 * synchronously and plays; on completion the listener is told, then stop releases the player and
 * nulls it, so a later start returns false.
 */
package cn.valbetor.tiny.util.audio;

import android.media.MediaPlayer;

import cn.valbetor.tiny.log.TinyLog;

/**
 * 音频管理类
 *
 */
public class AudioPlayer {

	private MediaPlayer player;
	private String path;
	private PlayEndListener listener;

	public AudioPlayer(String path){
		this.path = path;
		player = new MediaPlayer();
	}
	
	/**
	 * Returns true only if setting the source, preparing and starting all succeed; any exception
	 * is logged and gives false.
	 */
	public boolean start(){
		try {
			player.setDataSource(path);
		    player.prepare();
		    player.start();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(listener != null){
						listener.onPlayEnd();
					}					
					stop();
				}
			});
			return true;
		} catch (Exception e) {
			TinyLog.e("UPlayer", "prepare() failed");
		}		    
		
		return false;
	}
	
	public boolean stop(){
		try {
			player.stop();
			player.reset();
			player.release();
			player = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void setListener(PlayEndListener listener) {
		this.listener = listener;
	}



	public interface PlayEndListener{
		public void onPlayEnd();
	}
}
