/*
 * Shows a TinyVideo inside a box. The player is created in a posted runnable; it starts playing
 * when the src attribute is non-empty and calls the element's onChange when playback completes.
 * play and pause do nothing until the player exists.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;

public class Video extends Box{

	private String src = null;

	private TinyVideo videoView;
	
	public Video(Context context, TmlElement element) {
		super(context, element);

		handler.post(new Runnable() {
			
			@Override
			public void run() {
				videoView = new TinyVideo(getContext());
				addView(videoView);
				src = Video.this.element.getAttribute("src");
				if (!TextUtils.isEmpty(src)) {
					videoView.setVideoPath(src);
					videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							Video.this.element.onChange();
						}
					});
					videoView.start();
				}
			}
		});
		
	}

	@Override
	public void play() {
		if (null != videoView) {
			videoView.start();
		}
	}

	@Override
	public void pause() {
		// Pausing happens only while the player is playing.
		if (null != videoView && videoView.isPlaying()) {
			videoView.pause();
		}
	}

	/**
	 * Replaces the video source and restarts playback; the completion listener is set only in the
	 * constructor's runnable.
	 */
	public void setSrc(String src) {
		videoView.setVideoPath(src);
		videoView.start();
	}

}
