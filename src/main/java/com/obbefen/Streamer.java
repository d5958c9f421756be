/*
 * Declares the contract a stream implementation fills in. The caller sets credentials, updaters
 * and video sinks, starts it on a thread of its own through run, and ends it with stop. The
 * protected members are the hooks the implementation uses to watch its connection and close a
 * session. Only the keep-alive pair has a default, which does nothing.
 */
package com.obbefen;

/**
 * A camera stream that runs on its own thread and hands its frames, sound and state to the
 * viewer's sinks and updaters.
 */
public abstract class Streamer implements Runnable
{
	public Streamer()
	{
	}

	protected abstract void checkDisconnectReason();

	protected abstract boolean isStreaming();

	protected abstract boolean hasConnectedToCamera();

	protected abstract void kickReadWatchDog();

	protected abstract void closeCurrentSession();

	public abstract void restart();

	/** reason: 1 stopped by the caller, 2 timed out */
	public abstract void stop(int reason);

	public abstract boolean isEnableVideo();

	public abstract void setEnableVideo(boolean enableVideo);

	public abstract void setHTTPCredential(String usr, String pwd);

	public abstract void setRemoteAuthentication(BabyMonitorAuthentication bm);

	public abstract void setTemperatureUpdater(ITemperatureUpdater tempUpdater);

	public abstract void setMelodyUpdater(IMelodyUpdater melodyUpdater);

	public abstract void setResUpdater(IResUpdater resolutionUpdater);

	public abstract void addVideoSink(IVideoSink videoSink);

	public abstract void removeVideoSink(IVideoSink videoSink);

	public abstract void enableAudio(boolean bl);

	public abstract int setImageResolution(int vga_or_qvga);

	public abstract int getImageResolution();

	public abstract void initQueries();

	public abstract int getResetFlag();

	public abstract int getResetAudioBufferCount();

	public abstract int getImgCurrentIndex();

	/** The HTTP stream needs no keep-alive connection of its own. */
	protected void startKeepAliveSock()
	{
	}

	/**
	 * Does nothing by default, like startKeepAliveSock; a subclass that opens a keep-alive socket
	 * overrides both.
	 */
	protected void stopKeepAliveSock()
	{
	}
}
