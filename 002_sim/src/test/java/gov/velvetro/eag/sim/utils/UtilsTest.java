/*
 * Checks two command-line helpers in a JUnit temporary folder. CsvToFits must turn stars.csv into
 * stars.fit readable by ImageRepository.readRlst with names, numbers and strings kept. JarName,
 * loaded afresh from a jar built here, must report that jar's path.
 */
package gov.velvetro.eag.sim.utils;

import static org.junit.Assert.assertEquals;

import gov.velvetro.eag.sim.repository.image.ImageRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.starlink.table.RowListStarTable;

public class UtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void csvToFitsWritesTheTable() throws Exception {
		// CsvToFits gets the path without an extension and appends .csv to read and .fit to write.
		String base = new File(folder.getRoot(), "stars").getPath();
		PrintWriter csv = new PrintWriter(base + ".csv");
		csv.println("name,ra,mag");
		csv.println("a,10.5,12");
		csv.println("b,11.25,13");
		csv.close();
		CsvToFits.main(new String[] {base});
		RowListStarTable t = ImageRepository.readRlst(base + ".fit", 0);
		assertEquals(2, t.getRowCount());
		assertEquals("ra", t.getColumnInfo(1).getName());
		// Row 1, column 1 is b's ra; the cell is read through Number so any numeric column type
		// passes.
		assertEquals(11.25, ((Number) t.getCell(1, 1)).doubleValue(), 0);
		// trim allows for padding added to the string cell.
		assertEquals("b", t.getCell(1, 0).toString().trim());
	}

	@Test
	public void jarNameGivesTheJarItIsLoadedFrom() throws Exception {
		File jar = folder.newFile("x.jar");
		String entry = JarName.class.getName().replace('.', '/') + ".class";
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry(entry));
		InputStream in = JarName.class.getClassLoader().getResourceAsStream(entry);
		in.transferTo(out);
		out.close();
		// With a null parent only x.jar can supply JarName, so this class is not the one on the
		// test classpath.
		URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null);
		Object jarName = loader.loadClass(JarName.class.getName()).getConstructor().newInstance();
		// Reflection is needed because the loaded class differs from the JarName known at compile
		// time.
		assertEquals(jar.getPath(), jarName.getClass().getMethod("getJarFile").invoke(jarName));
		loader.close();
	}
}
