package com.pelnerex.viewer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import videoservice.StubServer;

/**
 * Runs the app under Robolectric against the service stand-in in stubs/: starts the stand-in once,
 * and leaves org.apache.http to the class path (android-all holds a few of its classes but not
 * DefaultHttpClient) and the stand-in's state shared with the tests.
 */
public class ServiceTestRunner extends RobolectricTestRunner {
	public ServiceTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		StubServer.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("videoservice.")
				.build();
	}
}
