package ru.zenrenix.tmtaxicaller.id1404;

import android.content.Intent;

import org.junit.Test;

import ru.zenrenix.tmtaxicaller.id1404.gui.forms.SplashActivity;

/**
 * The start (README): the app from its launcher activity on the host, against the stand-ins, each
 * screen printed as it opens. It ends by itself after -Dstart.seconds (default 10). -Dstart.map=0 and
 * -Dstart.geocoding=1 run it as a build with the other map or address source.
 */
public class StartApp extends AppTestCase {
	@Test
	public void start() {
		Host host = new Host(true);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("ru.zenrenix.tmtaxicaller.id1404", SplashActivity.class.getName());
		if (Integer.getInteger("start.geocoding") != null)
			ShadowBuildResources.mIntegers.put(R.integer.geocoding_source, Integer.getInteger("start.geocoding"));
		if (Integer.getInteger("start.map") != null)
			ShadowBuildResources.mIntegers.put(R.integer.map_source, Integer.getInteger("start.map"));
		host.start(launcher);
		host.run(Long.getLong("start.seconds", 10) * 1000);
	}
}
