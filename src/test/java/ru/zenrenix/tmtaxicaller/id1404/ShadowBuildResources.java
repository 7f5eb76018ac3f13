/*
 * Shadows Resources so that getInteger returns the value stored in mIntegers for that id and
 * otherwise the real resource value.
 */
package ru.zenrenix.tmtaxicaller.id1404;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** A build's configuration as another taxi company's build sets it: a test answers chosen integer resources with other values. */
@Implements(Resources.class)
public class ShadowBuildResources extends ShadowResources {
	/**
	 * Static, so it applies to every Resources instance. An entry stays in force until it is
	 * removed from the map.
	 */
	public static final Map<Integer, Integer> mIntegers = new HashMap<>();

	@RealObject
	private Resources mResources;

	@Implementation
	protected int getInteger(int id) {
		Integer value = mIntegers.get(id);
		// The @Direct reflector calls the real getInteger and bypasses this shadow, so the call
		// does not loop back here.
		return value != null ? value : reflector(ResourcesReflector.class, mResources).getInteger(id);
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		int getInteger(int id);
	}
}
