package ru.zenrenix.tmtaxicaller.id1404;

import android.content.Intent;

import org.junit.Test;

import ru.zenrenix.tmtaxicaller.id1404.gui.forms.SplashActivity;

/**
 * The start (README): the app from its launcher activity on the host, against the stand-ins, each
 * screen printed as it opens. It ends by itself after -Dstart.seconds (default 10).
 */
public class StartApp extends AppTestCase {
	@Test
	public void start() {
		Host host = new Host(true);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("ru.zenrenix.tmtaxicaller.id1404", SplashActivity.class.getName());
		host.start(launcher);
		host.run(Long.getLong("start.seconds", 10) * 1000);
	}
}
