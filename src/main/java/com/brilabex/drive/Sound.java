package com.brilabex.drive;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the engine's 16-bit PCM sound on an AudioTrack in streaming mode. Each call does nothing
 * when Init made no track.
 */
public class Sound {

	private AudioTrack m_track = null;

	/**
	 * Returns 0 when the track is ready, and -1 for a channel count other than 1 or 2, or for a
	 * rate or size that the platform refuses.
	 */
	public int Init(long lRate, int nChannels) {
		int nConfig;
		if (nChannels == 1)
			nConfig = AudioFormat.CHANNEL_OUT_MONO;
		else if (nChannels == 2)
			nConfig = AudioFormat.CHANNEL_OUT_STEREO;
		else
			return -1;

		int nBufferSize = AudioTrack.getMinBufferSize((int) lRate, nConfig, AudioFormat.ENCODING_PCM_16BIT);
		if (nBufferSize <= 0)
			return -1;
		try {
			m_track = new AudioTrack(AudioManager.STREAM_MUSIC, (int) lRate, nConfig,
					AudioFormat.ENCODING_PCM_16BIT, nBufferSize, AudioTrack.MODE_STREAM);
		} catch (IllegalArgumentException e) {
			return -1;
		}
		if (m_track.getState() != AudioTrack.STATE_INITIALIZED) {
			m_track.release();
			m_track = null;
			return -1;
		}
		return 0;
	}

	// nVolume is a percentage, 0 to 100, of the track's full volume.
	public void SetVolume(int nVolume) {
		if (m_track != null) {
			float fVolume = AudioTrack.getMaxVolume() * nVolume / 100;
			m_track.setStereoVolume(fVolume, fVolume);
		}
	}

	public void Write(byte[] buffer, int nSize) {
		if (m_track != null) m_track.write(buffer, 0, nSize);
	}

	public void Play() {
		if (m_track != null) m_track.play();
	}

	public void Stop() {
		if (m_track != null) m_track.stop();
	}
}
