/*
 * Gives the tests one EGL whose configs come from a fixed five-row table, and whose contexts give
 * a GL10 that records only glViewport and glClear. Surfaces and contexts expose counters and
 * destroyed flags for the tests to read.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's EGL (test class path only, ahead of android-all's EGLContext, whose
 * EGL and GL need Android's native libraries, which Robolectric's sandbox never reaches).
 * getEGL() gives one small EGL over a fixed table of configs; a context's getGL() gives a GL10
 * that keeps the viewport and counts depth clears. Nothing else of EGL or GL is there.
 */
public abstract class EGLContext {

	private static final EGL EGL_INSTANCE = new Egl();

	public static EGL getEGL() {
		return EGL_INSTANCE;
	}

	public abstract GL getGL();

	/** A row of the config table: RGBA, depth and stencil sizes, renderable-type bits. */
	public static final class Config extends EGLConfig {
		final int[] attribs;

		Config(int red, int green, int blue, int alpha, int depth, int stencil, int renderable) {
			attribs = new int[] {
					EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
					EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth,
					EGL10.EGL_STENCIL_SIZE, stencil, EGL10.EGL_RENDERABLE_TYPE, renderable };
		}

		/** The value of an attribute, or null where the table has none. */
		Integer get(int attribute) {
			for (int i = 0; i < attribs.length; i += 2) {
				if (attribs[i] == attribute) return attribs[i + 1];
			}
			return null;
		}

		@Override
		public String toString() {
			return "RGBA_" + attribs[1] + attribs[3] + attribs[5] + attribs[7] + " D" + attribs[9] + " S" + attribs[11];
		}
	}

	/** A context from eglCreateContext(); its GL keeps the viewport and counts depth clears. */
	public static final class Context extends EGLContext implements InvocationHandler {
		public final int clientVersion;
		public final int[] viewport = new int[4];
		public int depthClears;
		public boolean destroyed;
		private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);

		Context(int clientVersion) {
			this.clientVersion = clientVersion;
		}

		@Override
		public GL getGL() {
			return gl;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getName().equals("glViewport")) {
				for (int i = 0; i < 4; i++) viewport[i] = (Integer) args[i];
				return null;
			}
			if (method.getName().equals("glClear")) {
				if (((Integer) args[0] & GL10.GL_DEPTH_BUFFER_BIT) != 0) depthClears++;
				return null;
			}
			if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
			// Any other GL call throws here, where a real GL10 carries it out.
			throw new UnsupportedOperationException(method.getName() + " is not in the GL stand-in");
		}
	}

	/** A window surface; counts the buffer swaps made on it. */
	public static final class Surface extends EGLSurface {
		public int swaps;
		public boolean destroyed;
	}

	static final class Display extends EGLDisplay {
		boolean initialized;
	}

	static final class Egl implements EGL10 {
		static final int EGL_OPENGL_ES_BIT = 0x0001;
		static final int EGL_OPENGL_ES2_BIT = 0x0004;
		static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		final Config[] table = {
				new Config(5, 6, 5, 0, 24, 0, EGL_OPENGL_ES_BIT),
				new Config(8, 8, 8, 8, 24, 8, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT),
				new Config(5, 6, 5, 0, 0, 0, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT),
				new Config(5, 6, 5, 0, 8, 0, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT),
				new Config(5, 6, 5, 0, 16, 0, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT),
		};
		final Display display = new Display();
		int error = EGL_SUCCESS;

		private boolean fail(int code) {
			error = code;
			return false;
		}

		/** Records success and answers whether the display is initialized. */
		private boolean ready(EGLDisplay d) {
			error = EGL_SUCCESS;
			return d == display && display.initialized || fail(EGL_NOT_INITIALIZED);
		}

		@Override
		public EGLDisplay eglGetDisplay(Object native_display) {
			error = EGL_SUCCESS;
			return display;
		}

		@Override
		public boolean eglInitialize(EGLDisplay d, int[] major_minor) {
			error = EGL_SUCCESS;
			// This stub ignores the display argument and always succeeds, while real EGL fails
			// with EGL_BAD_DISPLAY for a display it does not know.
			display.initialized = true;
			if (major_minor != null) {
				major_minor[0] = 1;
				major_minor[1] = 4;
			}
			return true;
		}

		@Override
		public boolean eglTerminate(EGLDisplay d) {
			error = EGL_SUCCESS;
			display.initialized = false;
			return true;
		}

		@Override
		public boolean eglChooseConfig(EGLDisplay d, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
			if (!ready(d)) return false;
			int count = 0;
			// Matches come back in table order, while the real eglChooseConfig sorts them by the
			// EGL rules.
			for (Config config : table) {
				boolean meets = true;
				for (int i = 0; attrib_list != null && attrib_list[i] != EGL_NONE; i += 2) {
					Integer have = config.get(attrib_list[i]);
					// An attribute missing from the table fails with EGL_BAD_ATTRIBUTE here, while
					// real EGL accepts other valid attributes such as EGL_SURFACE_TYPE.
					if (have == null) return fail(EGL_BAD_ATTRIBUTE);
					int want = attrib_list[i + 1];
					meets &= attrib_list[i] == EGL_RENDERABLE_TYPE ? (have & want) == want : have >= want;
				}
				if (!meets) continue;
				if (configs != null && count >= config_size) break;
				if (configs != null) configs[count] = config;
				count++;
			}
			num_config[0] = count;
			return true;
		}

		@Override
		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
			if (!ready(d)) return false;
			if (!(config instanceof Config)) return fail(EGL_BAD_CONFIG);
			Integer have = ((Config) config).get(attribute);
			if (have == null) return fail(EGL_BAD_ATTRIBUTE);
			value[0] = have;
			return true;
		}

		@Override
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig config, EGLContext share_context, int[] attrib_list) {
			if (!ready(d)) return EGL_NO_CONTEXT;
			if (!(config instanceof Config)) {
				fail(EGL_BAD_CONFIG);
				return EGL_NO_CONTEXT;
			}
			int version = 1;
			for (int i = 0; attrib_list != null && attrib_list[i] != EGL_NONE; i += 2) {
				if (attrib_list[i] == EGL_CONTEXT_CLIENT_VERSION) version = attrib_list[i + 1];
			}
			int needed = version == 2 ? EGL_OPENGL_ES2_BIT : EGL_OPENGL_ES_BIT;
			if ((((Config) config).get(EGL_RENDERABLE_TYPE) & needed) == 0) {
				fail(EGL_BAD_CONFIG);
				return EGL_NO_CONTEXT;
			}
			return new Context(version);
		}

		@Override
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig config, Object native_window, int[] attrib_list) {
			if (!ready(d)) return EGL_NO_SURFACE;
			if (!(config instanceof Config)) {
				fail(EGL_BAD_CONFIG);
				return EGL_NO_SURFACE;
			}
			if (native_window == null) {
				fail(EGL_BAD_NATIVE_WINDOW);
				return EGL_NO_SURFACE;
			}
			return new Surface();
		}

		private static boolean live(EGLSurface surface) {
			return surface instanceof Surface && surface != EGL_NO_SURFACE && !((Surface) surface).destroyed;
		}

		private static boolean live(EGLContext context) {
			return context instanceof Context && context != EGL_NO_CONTEXT && !((Context) context).destroyed;
		}

		@Override
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
			if (!ready(d)) return false;
			if (context == EGL_NO_CONTEXT && draw == EGL_NO_SURFACE && read == EGL_NO_SURFACE) return true;
			if (!live(context)) return fail(EGL_BAD_CONTEXT);
			return live(draw) && live(read) || fail(EGL_BAD_SURFACE);
		}

		@Override
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface surface) {
			if (!ready(d)) return false;
			if (!live(surface)) return fail(EGL_BAD_SURFACE);
			((Surface) surface).swaps++;
			return true;
		}

		@Override
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface surface) {
			if (!ready(d)) return false;
			if (!live(surface)) return fail(EGL_BAD_SURFACE);
			((Surface) surface).destroyed = true;
			return true;
		}

		@Override
		public boolean eglDestroyContext(EGLDisplay d, EGLContext context) {
			if (!ready(d)) return false;
			if (!live(context)) return fail(EGL_BAD_CONTEXT);
			((Context) context).destroyed = true;
			return true;
		}

		@Override
		public int eglGetError() {
			int last = error;
			error = EGL_SUCCESS;
			return last;
		}
	}
}
