package hiro.yoshioka.classmanager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader of its own over the jars added, such as a JDBC driver or the Notes classes.
 */
public class ClassManager extends URLClassLoader {

	public ClassManager() {
		super(new URL[0], ClassManager.class.getClassLoader());
	}

	public void add_lib(File jar) throws MalformedURLException {
		addURL(jar.toURI().toURL());
	}

	public Class getClassForName(String name) throws ClassNotFoundException {
		return Class.forName(name, true, this);
	}
}
