/*
 * Tests the report step, run as a child process over a temporary source tree. The HTML index gains
 * yellow rows for updated classes and plain rows for important ones. The markdown report marks
 * important classes and skips updated ones missing from the CSV. An unmodified important class
 * enters it only past a growth threshold. Each test lays out the same tree, runs the program
 * through ReportRun and reads back the files it wrote.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The enhanced HTML report and the comparison with the main branch.
 */
class CoverageReportUtilTest {
    /**
     * Column order of JaCoCo's CSV; FocussedReportUtilTest reuses it, so every CSV in these tests
     * shares it.
     */
    static final String CSV_HEADER = "GROUP,PACKAGE,CLASS,INSTRUCTION_MISSED,INSTRUCTION_COVERED,BRANCH_MISSED,BRANCH_COVERED,"
            + "LINE_MISSED,LINE_COVERED,COMPLEXITY_MISSED,COMPLEXITY_COVERED,METHOD_MISSED,METHOD_COVERED";
    /**
     * Its one row's tr has no attributes, so splitting on "<tr " leaves it attached to the last
     * added row, which shows where the new rows went.
     */
    static final String INDEX = "<html><body><table><tbody><tr><td>existing</td></tr></tbody></table></body></html>";

    @TempDir
    Path tree;

    /**
     * A tree with an important source, important_classes.txt, both CSVs and a changed-files list
     * naming a plain class, an important one and one missing from the coverage.
     */
    private void layOutTree() throws Exception {
        ReportRun.write(tree, "modules/core/src/org/ex/FooBean.java", "class FooBean {}");
        // Lines read as module, package and class; Grown and Almost become important from this
        // list alone, as no source exists for them.
        ReportRun.write(tree, CoverageReportUtil.LIST_OF_BEANS_FILE, "core,org.big,Grown", "core,org.big,Almost");
        // Missed lines: Grown has 5010 against 10 on main, a growth of 5000; Almost has 5009
        // against 10, a growth of 4999.
        ReportRun.write(tree, CoverageReportUtil.COVERAGE_REPORT_FILE, CSV_HEADER,
                "g,org.ex,Updated,30,90,2,2,4,12,2,6,1,5",
                "g,org.ex,FooBean,0,10,0,0,0,3,0,1,0,1",
                "g,org.big,Grown,0,0,0,0,5010,0,0,0,0,0",
                "g,org.big,Almost,0,0,0,0,5009,0,0,0,0,0");
        ReportRun.write(tree, CoverageReportUtil.COVERAGE_REPORT_MAIN_FILE, CSV_HEADER,
                "g,org.ex,Updated,30,90,2,2,4,12,2,6,1,5",
                "g,org.ex,FooBean,0,10,0,0,0,3,0,1,0,1",
                "g,org.big,Grown,0,0,0,0,10,0,0,0,0,0",
                "g,org.big,Almost,0,0,0,0,10,0,0,0,0,0");
        // Each line is a status letter, a tab and a path; Gone has no row in either CSV.
        ReportRun.write(tree, "changes.txt", "M\tmodules/core/src/org/ex/Updated.java",
                "M\tmodules/core/src/org/ex/FooBean.java", "M\tmodules/core/src/org/ex/Gone.java");
        ReportRun.write(tree, CoverageReportUtil.INDEX_HTML_FILE, INDEX);
    }

    /**
     * Updated classes come first in yellow, then the important ones, with the CSV's figures.
     */
    @Test
    void addsRowsToHtmlReport() throws Exception {
        layOutTree();
        ReportRun.run(tree, Map.of(), "changes.txt");

        String html = Files.readString(tree.resolve(CoverageReportUtil.INDEX_HTML_FILE_OUT));
        // Chunk 0 is the text before the first added row, so 6 chunks mean 5 rows: Updated,
        // FooBean, Grown, Almost and FooBean again.
        String[] rows = html.split("<tr ");
        assertEquals(6, rows.length, html);
        assertTrue(rows[1].contains("background-color:yellow") && rows[1].contains("href=\"org.ex/Updated.html\""), rows[1]);
        // Updated's 30 missed and 90 covered instructions set the bar widths; 90 of 120 gives
        // 75.00% and 2 of 4 branches 50.00%, and its lines give 4 missed of 4 + 12 = 16.
        assertTrue(rows[1].contains("redbar.gif\" width=\"30\"") && rows[1].contains("greenbar.gif\" width=\"90\""), rows[1]);
        assertTrue(rows[1].contains("75.00%") && rows[1].contains("50.00%"), rows[1]);
        assertTrue(rows[1].contains("<td class=\"ctr1\">4</td><td class=\"ctr2\">16</td>"), rows[1]);
        assertTrue(rows[2].contains("background-color:yellow") && rows[2].contains("org.ex/FooBean.html"), rows[2]);
        assertTrue(rows[3].contains("org.big/Grown.html") && rows[4].contains("org.big/Almost.html"), html);
        // FooBean appears a second time as an important class, found from its Bean source, this
        // time without yellow.
        assertTrue(rows[5].contains("org.ex/FooBean.html"), rows[5]);
        assertFalse(rows[3].contains("yellow") || rows[4].contains("yellow") || rows[5].contains("yellow"), html);
        assertTrue(rows[5].endsWith("<tr><td>existing</td></tr></tbody></table></body></html>"), rows[5]);
        // The input index stays as written; Files.write added the trailing line separator.
        assertEquals(INDEX + System.lineSeparator(), Files.readString(tree.resolve(CoverageReportUtil.INDEX_HTML_FILE)));
    }

    /**
     * Without JaCoCo's index.html no combined report is written.
     */
    @Test
    void skipsHtmlReportWithoutIndex() throws Exception {
        layOutTree();
        Files.delete(tree.resolve(CoverageReportUtil.INDEX_HTML_FILE));
        ReportRun run = ReportRun.run(tree, Map.of(), "changes.txt");
        assertTrue(run.output.contains("No HTML report found"), run.output);
        assertFalse(Files.exists(tree.resolve(CoverageReportUtil.INDEX_HTML_FILE_OUT)));
    }

    /**
     * Updated classes are important only when detected or listed so; one without coverage is skipped.
     */
    @Test
    void marksUpdatedClasses() throws Exception {
        layOutTree();
        ReportRun run = ReportRun.run(tree, Map.of(), "changes.txt");
        String report = Files.readString(tree.resolve("coverage-report.md"));
        // Updated matches main exactly, so every delta is 0, and it carries no important mark.
        assertTrue(report.contains("| Updated | 0 | 0 | 0 | 0 | 0 |"), report);
        assertTrue(report.contains("| {- FooBean -} |"), report);
        assertTrue(run.output.contains("Skipping Gone"), run.output);
        assertFalse(report.contains("Gone"), report);
    }

    /**
     * An unmodified important class is listed once its missed lines grew by 5000, not by 4999.
     */
    @Test
    void listsGrownImportantClasses() throws Exception {
        layOutTree();
        // No argument file and no git history in the tree, so Grown can enter the report only
        // through its growth.
        ReportRun.run(tree, Map.of());
        String report = Files.readString(tree.resolve("coverage-report.md"));
        // Both 5000s are 5010 - 10 missed lines, as Grown has no covered lines; the link keeps the
        // JENKINS_LINK placeholder because no job variables are set.
        assertTrue(report.contains("| {- Grown -} | 5000 | 5000 | 0 | 0 | 0 | [Grown](JENKINS_LINK/jacoco/org.big/Grown) |"), report);
        assertFalse(report.contains("Almost"), report);
    }
}
