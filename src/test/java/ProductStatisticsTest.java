/*
 * Checks the statistics program end to end by running it through the ExecProg stub on a small file
 * database written into a temporary folder. The run helper writes the files, points the matrix.db
 * property at the folder, and deletes the fixed output XML so only this run can produce it. It
 * captures standard output and restores it afterwards. The written helper reads the five counts of
 * each tenant back from that XML, so every test calls run before written.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Runs the program object through the start, as the server does, on databases written here. */
class ProductStatisticsTest {
    /**
     * This is a fixed path outside the temporary folder, so run deletes it first; otherwise a file
     * left by an earlier run could satisfy written.
     */
    private static final File XML_FILE = new File("/tmp/VPMProductStatistics.xml");
    /**
     * Each pair is an element tag and the attribute holding its count, in the order of the
     * expected lists: roots, leaves, intermediates, instances, 3D shapes.
     */
    private static final String[][] COUNTS = { { "VPMReferencesRoots", "numberofroots" },
            { "VPMReferencesLeaves", "numberofleaves" }, { "VPMReferencesIntermediates", "numberofintermediates" },
            { "VPMInstances", "numberofinstances" }, { "VPMRepReferences3DShapes", "numberof3DShapes" } };
    /** Roots R and L, leaves C1, G1 and L, intermediate C2; S1's VPMInstance is not an instance. */
    private static final String TREE = "bus VPMReference R A\nbus VPMReference C1 A\nbus VPMReference C2 A\n"
            + "bus VPMReference G1 A\nbus VPMReference L A\nbus 3DShape S1 A\nbus 3DShape S2 A\n"
            + "rel VPMInstance R C1\nrel VPMInstance R C2\nrel VPMInstance C2 G1\n"
            + "rel VPMInstance S1 C1\nrel VPMRepInstance C1 S1\n";
    /**
     * Expected counts are 1, 1, 0, 1, 1: P is the root, K is the leaf, P→K is the one instance,
     * and S is the one shape.
     */
    private static final String PAIR = "bus VPMReference P A\nbus VPMReference K A\nbus 3DShape S A\n"
            + "rel VPMInstance P K\n";

    @TempDir
    Path db;

    private String run(Map<String, String> files, String... args) throws Exception {
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.writeString(db.resolve(file.getKey()), file.getValue());
        }
        // The stub Context reads its database folder from this property on connect.
        System.setProperty("matrix.db", db.toString());
        Files.deleteIfExists(XML_FILE.toPath());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // This is restored in finally so a thrown failure does not leave System.out captured
            // for later tests.
            ExecProg.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** The file's five counts of each tenant, by tenant name. */
    private static Map<String, List<String>> written() throws Exception {
        Element metrics = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(XML_FILE).getDocumentElement();
        assertEquals("VPM", metrics.getAttribute("pod"));
        Map<String, List<String>> tenants = new TreeMap<>();
        NodeList elements = metrics.getElementsByTagName("tenant");
        for (int i = 0; i < elements.getLength(); i++) {
            Element tenant = (Element) elements.item(i);
            List<String> counts = new ArrayList<>();
            for (String[] count : COUNTS) {
                // If a tag is missing, item(0) is null and getAttribute throws, which fails the
                // test.
                counts.add(((Element) tenant.getElementsByTagName(count[0]).item(0)).getAttribute(count[1]));
            }
            tenants.put(tenant.getAttribute("name"), counts);
        }
        return tenants;
    }

    /**
     * Off has the same data as Pair but is marked FALSE, so its absence from the output shows that
     * inactive tenants are skipped.
     */
    private static final Map<String, String> SERVER = Map.of("tenants", "Tree TRUE\nPair TRUE\nOff FALSE\n",
            "Tree", TREE, "Pair", PAIR, "Off", PAIR);

    @Test
    void countsEachActiveTenant() throws Exception {
        String printed = run(SERVER);
        assertEquals(Map.of("Tree", List.of("2", "3", "1", "3", "2"), "Pair", List.of("1", "1", "0", "1", "1")), written());
        assertTrue(printed.contains("Results have been saved in /tmp/VPMProductStatistics.xml"), printed);
    }

    @Test
    void traceOnlyWithExactlyDashV() throws Exception {
        String printed = run(SERVER, "-v");
        for (String line : List.of("tenant:Tree has: 2 number of reference roots", "tenant:Tree has: 3 number of reference leaves",
                "tenant:Tree has: 1 number of intermediates reference", "tenant:Tree has: 3 number of instances",
                "tenant:Tree has: 2 number of 3DShapes", "tenant:Pair has: 1 number of reference roots")) {
            assertTrue(printed.contains(line), printed);
        }
        // The expected 10 is five trace lines for each of the two active tenants.
        assertEquals(10, printed.lines().filter(line -> line.startsWith("tenant:")).count(), printed);

        // An uppercase -V gives no trace lines, yet both tenants are still written.
        printed = run(SERVER, "-V");
        assertEquals(0, printed.lines().filter(line -> line.startsWith("tenant:")).count(), printed);
        assertEquals(2, written().size());
    }

    @Test
    void failingTenantIsLeftOutAndNoActiveTenantWritesEmptyMetrics() throws Exception {
        // No file named Gone is written, so the stub Context cannot read that tenant's rows; Pair
        // must still appear.
        run(Map.of("tenants", "Gone TRUE\nPair TRUE\n", "Pair", PAIR));
        assertEquals(Map.of("Pair", List.of("1", "1", "0", "1", "1")), written());

        run(Map.of("tenants", "Pair FALSE\n"));
        // With no active tenant, the file still exists and holds no tenant elements.
        assertEquals(Map.of(), written());
    }
}
