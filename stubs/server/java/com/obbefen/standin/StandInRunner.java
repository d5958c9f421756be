/*
 * The test and start runner: Robolectric with the stand-ins and httpclient 4.5 loaded outside the
 * sandbox, so that one stand-in serves the whole run and android-all's old org.apache.http copies
 * don't shadow httpclient's.
 */
package com.obbefen.standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class StandInRunner extends RobolectricTestRunner
{
	public StandInRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("com.obbefen.standin.").build();
	}
}
