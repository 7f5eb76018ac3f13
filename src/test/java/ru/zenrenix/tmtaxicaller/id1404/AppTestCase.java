/*
 * Runs each test as if the app had just started in a new process, while it talks to a
 * DispatchService running in the same JVM. The custom Runner keeps the taxistub package out of the
 * sandbox's class loader, so the service's classes stay the JVM's own. Before the class, the
 * service is started and system properties send TLS trust and plain HTTP proxying to it. Before
 * each test, framework packages are preloaded, every writable static of the app's classes is
 * cleared, resource overrides are dropped and a fresh Host is made. Helpers let a test seed a
 * signed-in user and read an order back from the service.
 */
package ru.zenrenix.tmtaxicaller.id1404;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import ru.zenrenix.tmtaxicaller.id1404.wrap.SettingsProvider;
import taxistub.DispatchService;
import taxistub.StandIns;

/**
 * Runs the app as a new process on the host, against the stand-ins: the dispatch service reached through
 * the resources' address and the stand-in's trust store, the geocoder through the JVM's http proxy.
 */
@RunWith(AppTestCase.Runner.class)
public abstract class AppTestCase {
	/** The stand-ins are other processes to the app: the sandbox leaves them to the JVM's own class loader. */
	public static class Runner extends RobolectricTestRunner {
		/**
		 * Runs when the runner is built for a test class, before startStandIns; both assign the
		 * same static mService.
		 */
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
			mService = StandIns.start();
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Wraps the default configuration for this test method and adds only the taxistub
			// exclusion.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("taxistub").build();
		}
	}

	/**
	 * Static, so the runner, the class setup, the helpers and every test all reach one service
	 * object.
	 */
	protected static DispatchService mService;
	protected Host mHost;

	@BeforeClass
	public static void startStandIns() {
		mService = StandIns.start();
		useStandIns();
	}


	public static void useStandIns() {
		// These properties are read by the JVM's own TLS and URL connection code, so the app's
		// HTTPS calls accept the service's certificate.
		System.setProperty("javax.net.ssl.trustStore", DispatchService.trustStore());
		System.setProperty("javax.net.ssl.trustStorePassword", DispatchService.STORE_PASS);
		// Plain http requests from the app go through localhost on this port.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "8089");
	}

	@Before
	public void newProcess() throws Exception {
		// Runs before the statics are reset and before the Host exists, so inflation in this test
		// finds the packages already defined.
		Host.loadPackages();
		// Singletons and caches filled by an earlier test would otherwise carry into this one.
		resetStatics();
		// Integer resource overrides set by an earlier test, such as map_source or
		// geocoding_source, are dropped so the built-in values apply again.
		ShadowBuildResources.mIntegers.clear();
		// Printing is off, so steps write nothing to standard output.
		mHost = new Host(false);
	}

	/** A user signed in earlier: the settings hold the name, phone and a token the service issued. */
	protected static void signIn(String name, String phone) {
		SettingsProvider settings = new SettingsProvider(RuntimeEnvironment.getApplication());
		settings.setUserName(name);
		settings.setPhoneNumber(phone);
		// The token is issued by the service for this phone, so the app's requests that carry it
		// are made as that known user.
		settings.setAuthToken(mService.token(phone));
	}

	/** The order as the stand-in keeps it, read as text: the stand-in's org.json is the JVM's, not the sandbox's. */
	protected static JSONObject stored(int id) throws Exception {
		// Reflection returns a plain Object whose class comes from the JVM's loader; turning it
		// into text and parsing it again gives a JSONObject of the sandbox's own class.
		return new JSONObject(String.valueOf(DispatchService.class.getMethod("order", int.class).invoke(mService, id)));
	}

	/** The app's static state starts over, as in a new process. */
	public static void resetStatics() throws Exception {
		// The relative path is resolved against the working directory, so the tests expect to run
		// from the project root.
		Path classes = Paths.get("target/classes");
		List<Path> files;
		try (Stream<Path> walk = Files.walk(classes.resolve("ru/zenrenix/tmtaxicaller/id1404"))) {
			// Keeps only .class files under the app package, skipping the generated R$ resource id
			// classes.
			files = walk.filter(p -> p.toString().endsWith(".class") && !p.getFileName().toString().startsWith("R$"))
					.collect(Collectors.toList());
		}
		for (Path file : files) {
			// Turns a path into a binary class name: .../wrap/CrewCache.class becomes
			// ru.zenrenix.tmtaxicaller.id1404.wrap.CrewCache, and a nested Outer$Inner.class
			// becomes Outer$Inner, which Class.forName accepts.
			String name = classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
			// Class.forName also initializes the class, running its static initializers if they
			// have not run yet.
			for (Field field : Class.forName(name).getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Constants and compiler-made fields keep their values; only writable statics are
				// reset.
				if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic())
					continue;
				field.setAccessible(true);
				Class<?> type = field.getType();
				// Booleans, longs and ints go back to their defaults and object fields to null,
				// except mLastCacheRefreshTime, which gets the current time; double, float, short,
				// byte and char statics keep their values.
				if (type == boolean.class)
					field.setBoolean(null, false);
				else if (type == long.class)
					field.setLong(null, 0);
				else if (type == int.class)
					field.setInt(null, 0);
				else if (!type.isPrimitive())
					field.set(null, field.getName().equals("mLastCacheRefreshTime") ? new Date() : null);
			}
		}
	}
}
