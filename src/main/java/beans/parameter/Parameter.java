/*
 * Loads settings.properties from the class path root once, when the class is initialized, and
 * answers name lookups from it; an unset name is an error rather than a null.
 */
package beans.parameter;

import common.YosException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * System parameters, read once from settings.properties on the class path.
 */
public class Parameter {
    private static final Properties parameters = new Properties();

    static {
        try (InputStream in = Parameter.class.getResourceAsStream("/settings.properties")) {
            parameters.load(in);
        } catch (IOException e) {
            // A read failure fails class initialization, so no later use of Parameter can succeed
            // either.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String get(String name) throws YosException {
        String value = parameters.getProperty(name);
        if (value == null) {
            // The message contains the requested name; parameterNotSetIsNamed checks this.
            throw new YosException("参数" + name + "未设置");
        }
        return value;
    }
}
