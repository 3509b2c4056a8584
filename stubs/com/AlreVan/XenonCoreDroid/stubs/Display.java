/*
 * Stand-in for the display, which this machine does not have: it gives the renderer a surface of a
 * given size and asks it for frames. Each call is queued on the view's GL thread, as Android's own
 * GL thread would make it, and waited for. No pixel is shown: the recording GPU stand-in keeps what
 * each frame drew.
 */
package com.AlreVan.XenonCoreDroid.stubs;

import com.AlreVan.XenonCoreDroid.XePhoton;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Display {
	private XePhoton _photon;

	public Display(XePhoton photon) {
		_photon = photon;
	}

	/**
	 * The view takes the surface's size too, as on a device. Created and changed follow each other
	 * inside the command queue's lock, so the game reads the size as soon as it hears of the
	 * surface.
	 */
	public void surface(final int width, final int height) {
		_photon.getView().layout(0, 0, width, height);
		onGlThread(new Runnable() {
			public void run() {
				synchronized(_photon.getRenderer().getCommandReceiver()) {
					// Both arguments are null, unlike Android's GLSurfaceView, whose GL thread
					// passes its GL10 and EGLConfig.
					_photon.getRenderer().onSurfaceCreated(null, null);
					_photon.getRenderer().onSurfaceChanged(null, width, height);
				}
			}
		});
	}

	public RecordingGpu.Frame frame() {
		final RecordingGpu.Frame[] frame = new RecordingGpu.Frame[1];
		onGlThread(new Runnable() {
			public void run() {
				frame[0] = RecordingGpu.beginFrame();
				// Null again, where Android passes its GL10.
				_photon.getRenderer().onDrawFrame(null);
			}
		});
		return frame[0];
	}

	/**
	 * Runs the work on the GL thread, after what is queued there already.
	 */
	public void onGlThread(final Runnable work) {
		final CountDownLatch done = new CountDownLatch(1);
		_photon.getView().queueEvent(new Runnable() {
			public void run() {
				try {
					work.run();
				} finally {
					done.countDown();
				}
			}
		});
		try {
			if(!done.await(10, TimeUnit.SECONDS))
				throw new IllegalStateException("the GL thread did not answer");
		} catch(InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
