package hiro.yoshioka.sql;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Builds a stand-in of stubs/ into a jar, as the README does by hand, for a connection to name as
 * its driver file.
 */
public class StandinJars {

	/**
	 * @param name the folder under stubs/
	 * @return the jar of its classes and data files
	 */
	public static synchronized File build(String name) throws Exception {
		Path stubs = new File(System.getProperty("basedir", "../.."), "stubs/" + name).toPath();
		File jar = new File("standin-" + name + ".jar").getAbsoluteFile();
		Path classes = Files.createTempDirectory("standin");
		List<Path> files;
		try (Stream<Path> walk = Files.walk(stubs)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		Stream.Builder<String> args = Stream.builder();
		args.add("-d").add(classes.toString()).add("-cp").add(System.getProperty("java.class.path"));
		files.stream().filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				args.build().toArray(String[]::new)));
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
				Stream<Path> walk = Files.walk(classes)) {
			for (Path p : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
				add(out, classes.relativize(p).toString(), p);
			}
			for (Path p : files) {
				if (!p.toString().endsWith(".java")) {
					add(out, stubs.relativize(p).toString(), p);
				}
			}
		}
		return jar;
	}

	private static void add(JarOutputStream out, String name, Path file) throws Exception {
		out.putNextEntry(new JarEntry(name.replace(File.separatorChar, '/')));
		out.write(Files.readAllBytes(file));
	}
}
