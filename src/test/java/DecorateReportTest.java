/*
 * Tests the program's entry point run as a child process. It covers --help, which sources count as
 * important, and which count as updated from git and an argument file. It also covers the early
 * stop when the main branch's CSV is missing. Results are checked in the joined stdout and stderr,
 * where detected classes appear as module,package,class lines.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Help, and detection of important and updated classes.
 */
class DecorateReportTest {
    @TempDir
    Path tree;

    /**
     * --help prints help.txt and nothing else, and exits 0.
     */
    @Test
    void helpPrintsHelpText() throws Exception {
        String help;
        // help.txt is loaded from the same classpath the child process gets, so the expected text
        // is the very resource it prints.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("help.txt")) {
            help = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        ReportRun run = ReportRun.run(tree, Map.of(), "--help");
        assertEquals(0, run.exitCode);
        // Exact equality means nothing besides the help text is printed.
        assertEquals(help, run.output);
    }

    /**
     * Bean, RestResource and Servlet sources are important; tests, swagger and excluded modules are not.
     */
    @Test
    void detectsImportantClasses() throws Exception {
        // Module is the folder under modules and package the path after src, giving lines such as
        // core,org.ex,FooBean.
        ReportRun.write(tree, "modules/core/src/org/ex/FooBean.java", "class FooBean {}");
        ReportRun.write(tree, "modules/rest/src/org/ex/api/UserRestResource.java", "class UserRestResource {}");
        ReportRun.write(tree, "modules/web/src/org/ex/LoginServlet.java", "class LoginServlet {}");
        ReportRun.write(tree, "modules/core/src/org/ex/Plain.java", "class Plain {}");
        // The names here end in Bean, yet they are excluded: a Test suffix, a swagger package and
        // the admin-gui module.
        ReportRun.write(tree, "modules/core/src/org/ex/FooBeanTest.java", "class FooBeanTest {}");
        ReportRun.write(tree, "modules/rest/src/org/ex/swagger/DocBean.java", "class DocBean {}");
        ReportRun.write(tree, "modules/admin-gui/src/org/ex/AdminBean.java", "class AdminBean {}");

        // The tree has no CSVs, so the run stops for want of the main report, and the detected
        // classes must be printed before that.
        String out = ReportRun.run(tree, Map.of()).output;
        assertTrue(out.contains("core,org.ex,FooBean"), out);
        assertTrue(out.contains("rest,org.ex.api,UserRestResource"), out);
        assertTrue(out.contains("web,org.ex,LoginServlet"), out);
        for (String absent : new String[]{"Plain", "FooBeanTest", "DocBean", "AdminBean"}) {
            assertFalse(out.contains(absent), absent + " listed: " + out);
        }
    }

    /**
     * Committed changes since origin, uncommitted ones and the argument file's lines are updated classes.
     */
    @Test
    void detectsUpdatedClasses() throws Exception {
        ReportRun.write(tree, "modules/core/src/org/ex/Changed.java", "class Changed {}");
        ReportRun.git(tree, "init", "-q");
        ReportRun.git(tree, "add", ".");
        ReportRun.git(tree, "commit", "-q", "-m", "base");
        // Pointing origin/HEAD at the base commit makes the next commit a change since origin,
        // with no real remote.
        ReportRun.git(tree, "update-ref", "refs/remotes/origin/HEAD", "HEAD");
        ReportRun.write(tree, "modules/core/src/org/ex/Committed.java", "class Committed {}");
        ReportRun.write(tree, "modules/core/src/org/ex/CommittedTest.java", "class CommittedTest {}");
        ReportRun.git(tree, "add", ".");
        ReportRun.git(tree, "commit", "-q", "-m", "branch");
        // Left uncommitted, so Changed can be found only through the working tree.
        ReportRun.write(tree, "modules/core/src/org/ex/Changed.java", "class Changed { int x; }");
        // Listed has no source file; it counts as updated only because the argument file names it.
        ReportRun.write(tree, "changes.txt", "M\tmodules/web/src/org/ex/Listed.java");

        String out = ReportRun.run(tree, Map.of(), "changes.txt").output;
        assertTrue(out.contains("core,org.ex,Committed"), out);
        assertTrue(out.contains("core,org.ex,Changed"), out);
        assertTrue(out.contains("web,org.ex,Listed"), out);
        assertFalse(out.contains("CommittedTest"), out);
    }

    /**
     * Without the main branch's CSV the run gives the hint, says so and exits 0.
     */
    @Test
    void stopsWithoutMainReport() throws Exception {
        // Only an empty modules folder, with no CSVs.
        Files.createDirectories(tree.resolve("modules"));
        ReportRun run = ReportRun.run(tree, Map.of());
        assertEquals(0, run.exitCode);
        assertTrue(run.output.contains(DecorateReport.SHORT_HELP), run.output);
        assertTrue(run.output.contains("Coverage report for main branch not found"), run.output);
    }
}
