package se.ralrelio.android.wallpaper;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library lwfa-1 (the renderer, which can't be had here): a Robolectric
 * shadow of the Engine's native methods that keeps, per engine, what the native side receives.
 * It draws nothing; nRender asks for no delay of its own.
 */
@Implements(className = "se.ralrelio.android.wallpaper.WallpaperService$Engine", isInAndroidSdk = false)
public class ShadowEngine {

	private static final AtomicLong sHandles = new AtomicLong();

	public long handle;
	public String resourceDir;
	/** Int properties by name, the last raw (16.16) value received. */
	public final Map<String, Integer> intProperties = new LinkedHashMap<>();
	public final Map<String, String> stringProperties = new LinkedHashMap<>();
	/** Posted events, each {name, value}. */
	public final List<String[]> events = new ArrayList<>();
	/** Pointer events, each {type, x, y, time}. */
	public final List<long[]> pointerEvents = new ArrayList<>();
	public boolean frozen;
	public boolean hasRenderEngine;
	public int renderMethod = -1;
	/** One entry a rendered frame: whether it came with a Canvas. */
	public final List<Boolean> frames = new ArrayList<>();
	public boolean destroyed;

	/** An int property decoded from 16.16 fixed point, or null where none was received. */
	public Float property(String name) {
		Integer raw = intProperties.get(name);
		return raw == null ? null : raw / 65536f;
	}

	@Implementation
	protected long nCreate(long ptr, String res) {
		resourceDir = res;
		handle = sHandles.incrementAndGet();
		return handle;
	}

	@Implementation
	protected void nDestroy(long ptr) {
		destroyed = true;
	}

	@Implementation
	protected void nFreeze(long ptr) {
		frozen = true;
	}

	@Implementation
	protected void nUnfreeze(long ptr) {
		frozen = false;
	}

	@Implementation
	protected void nCreateRenderEngine(long ptr, int method) {
		hasRenderEngine = true;
		renderMethod = method;
	}

	@Implementation
	protected void nDestroyRenderEngine(long ptr) {
		hasRenderEngine = false;
	}

	@Implementation
	protected void nSetPropertyInt(long ptr, String name, int value) {
		intProperties.put(name, value);
	}

	@Implementation
	protected void nSetPropertyString(long ptr, String name, String value) {
		stringProperties.put(name, value);
	}

	@Implementation
	protected int nRender(long ptr, Canvas c, int width, int height) {
		frames.add(c != null);
		return 0;
	}

	@Implementation
	protected void nPostPointerEvent(long ptr, int type, int x, int y, long time) {
		pointerEvents.add(new long[] { type, x, y, time });
	}

	@Implementation
	protected void nPostEvent(long ptr, String name, String value) {
		events.add(new String[] { name, value });
	}

	@Implementation
	protected long nGetCore(long ptr) {
		return handle;
	}
}
