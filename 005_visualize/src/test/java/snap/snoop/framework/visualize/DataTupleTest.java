/*
 * Tests DataTuple column filling and both ways of saving it. The first test checks that save
 * writes base.aida XML holding the title and the values. It then round-trips the tuple through
 * Java serialization, calling beforeSave, afterSave and afterLoad around the write and read, and
 * checks that the columns come back equal. The second test fills the columns out of order.
 */
package snap.snoop.framework.visualize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataTupleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filledTupleSavesAndLoadsBackEqual() throws Exception {
        int[] n = {3, 1, 4};
        // The negative value is the one the XML check below looks for as an entry.
        double[] v = {0.5, -2.25, 1e10};
        DataTuple tuple = new DataTuple("t", "/t", "a tuple", new String[] {"n", "v"},
                new Class[] {int.class, double.class});
        tuple.fill("n", n);
        tuple.fill("v", v);

        String base = new File(folder.getRoot(), "t").getPath();
        tuple.save(base);
        String xml = new String(Files.readAllBytes(new File(base + ".aida").toPath()), "UTF-8");
        // Passing the whole XML as the message shows the file's text if the check fails.
        assertTrue(xml, xml.contains("title=\"a tuple\"") && xml.contains("<entry value=\"-2.25\"/>"));

        // saved twice, the second time after afterSave
        for (int k = 0; k < 2; k++) {
            assertTrue(tuple.beforeSave(null));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(tuple);
            tuple.afterSave(null);
            // The copy is read back from the in-memory bytes, so no file is involved in this round
            // trip.
            DataTuple loaded = (DataTuple) new ObjectInputStream(
                    new ByteArrayInputStream(bytes.toByteArray())).readObject();
            loaded.afterLoad(null);

            assertEquals("a tuple", loaded.getTuple().title());
            assertArrayEquals(n, loaded.getColumnAsInteger("n"));
            // A delta of 0 means each double must come back exactly, including 1e10.
            assertArrayEquals(v, loaded.getColumnAsDouble("v"), 0);
        }
    }

    @Test
    public void fillsTheNamedColumnOfAnEmptyTuple() {
        DataTuple tuple = new DataTuple("t", "/t", "t", new String[] {"n", "v"},
                new Class[] {int.class, double.class});
        // the second column filled first, into an empty tuple
        tuple.fill("v", new double[] {1.5, 2.5});
        // Filling n after v must put 7 and 8 in the same two rows and not add new ones.
        tuple.fill("n", new int[] {7, 8});
        assertArrayEquals(new double[] {1.5, 2.5}, tuple.getColumnAsDouble("v"), 0);
        assertArrayEquals(new int[] {7, 8}, tuple.getColumnAsInteger("n"));
    }
}
