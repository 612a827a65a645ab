/*
 * A plain holder for a sound resource, a repeat count and a play flag, set and read through
 * accessors; toString prints all three.
 */
package cn.valbetor.tiny.css.render;

public class Audio {
	private String soundRes;
	private int repeatCount;
	/**
	 * Kept as a String rather than a boolean, so any text is stored unchecked.
	 */
	private String isPlay;

	public void setSoundRes(String soundRes) {
		this.soundRes = soundRes;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public void setIsPlay(String isPlay) {
		this.isPlay = isPlay;
	}

	public String getSoundRes() {
		return soundRes;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public String getIsPlay() {
		return isPlay;
	}

	@Override
	public String toString() {
		return "Audio{" +
				"soundRes='" + soundRes + '\'' +
				", repeatCount=" + repeatCount +
				", IsPlay='" + isPlay + '\'' +
				'}';
	}
}
