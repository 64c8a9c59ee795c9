/*
 * Keeps the stubserver package out of Robolectric's instrumenting class loader for every test
 * method. StubServer's classes, and with them its shared static instance, are therefore loaded
 * once by the JVM rather than once per sandbox.
 */
package com.lorsanor;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with the stub server's classes left to the JVM's own class loader, so
 * that every test class talks to one server whatever sandbox it runs in.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubserver").build();
	}
}
