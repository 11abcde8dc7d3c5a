/*
 * Builds a jar at run time holding a class that is not on the test classpath, then checks that
 * ClassManager loads that class once the jar is added with add_lib. The class's toString returns a
 * marker string, so a new instance printing it proves the class came from the jar.
 */
package hiro.yoshioka.classmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

public class ClassManagerTest {

	@Test
	public void loadsAClassFromAnAddedJar() throws Exception {
		File dir = Files.createTempDirectory("cm").toFile();
		File src = new File(dir, "Driver.java");
		Files.writeString(src.toPath(),
				"package jar.only; public class Driver { public String toString() { return \"loaded\"; } }");
		// Uses the JDK's system compiler, so this test needs a JDK; a plain runtime has no system
		// compiler.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(),
				src.getPath());
		File jar = new File(dir, "driver.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The entry path must mirror the package, jar/only, for the loader to resolve
			// jar.only.Driver.
			out.putNextEntry(new JarEntry("jar/only/Driver.class"));
			out.write(Files.readAllBytes(new File(dir, "jar/only/Driver.class").toPath()));
		}

		ClassManager manager = new ClassManager();
		manager.add_lib(jar);
		Class c = manager.getClassForName("jar.only.Driver");
		assertEquals("loaded", c.getDeclaredConstructor().newInstance().toString());
	}
}
