/*
 * Stand-in for installing the library's example app (examples/) on the device: runs a test class
 * with the example's manifest and its resource package (built by the pom from examples/AndroidManifest.xml
 * over the same res as the project's R) as Robolectric's application, instead of the account manager's.
 */
package com.draterio.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

public class ExampleAppRunner extends RobolectricTestRunner {

    public ExampleAppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        try (InputStream in = ExampleAppRunner.class.getResourceAsStream("/example/test_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }
}
