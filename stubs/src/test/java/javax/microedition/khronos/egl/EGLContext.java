/*
 * Device stand-in for EGL, on the test classpath only: it takes the place
 * of the platform's javax.microedition.khronos.egl.EGLContext, whose EGL
 * is native and which Robolectric's shadows can't reach. getEGL() answers
 * as a device would: a display, one config, contexts, window and pbuffer
 * surfaces, true for the calls that report success, EGL_SUCCESS for
 * eglGetError; eglSwapBuffers waits for the next frame of a 60 Hz display.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
	private static final AtomicLong contexts = new AtomicLong();

	private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
			new Class<?>[] { EGL10.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "eglGetDisplay":
					return new EGLDisplay() {};
				case "eglChooseConfig":
					EGLConfig[] configs = (EGLConfig[]) args[2];
					if (configs != null && configs.length > 0)
						configs[0] = new EGLConfig() {};
					((int[]) args[4])[0] = 1;
					return true;
				case "eglCreateContext":
					return new EGLContextImpl(contexts.incrementAndGet());
				case "eglCreateWindowSurface":
				case "eglCreatePbufferSurface":
					return new EGLSurface() {};
				case "eglGetError":
					return EGL10.EGL_SUCCESS;
				case "eglSwapBuffers":
					try {
						Thread.sleep(16);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					return true;
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				case "toString":
					return "device EGL";
				}
				return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
			});

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();
}
