/*
 * Tests the markdown report and the two files for posting a tracker comment, each made by a child
 * run of the program over the same small tree. The comment files sit at fixed paths not under the
 * temporary tree, so they are cleared before and after each test. The ticket key comes from the
 * branch name in the environment, and the job name and build number fill the links.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The markdown report and the tracker comment files.
 */
class FocussedReportUtilTest {
    static final Path URL_FILE = Paths.get(FocussedReportUtil.JIRA_POST_COMMENTS_URL_FILE);
    static final Path BODY_FILE = Paths.get(FocussedReportUtil.JIRA_POST_COMMENTS_BODY_FILE);
    /**
     * The branch name carries the ticket key ECA-1234; the job name and build number replace the
     * JENKINS_LINK placeholder in the body.
     */
    static final Map<String, String> ENV = Map.of("CO_REVIEWER_BOT_JIRA_API_TOKEN", "token",
            "BRANCH_NAME", "feature/ECA-1234-fix", "JENKINS_JOB_NAME", "job-x", "JENKINS_BUILD_NUMBER", "42");

    @TempDir
    Path tree;

    /**
     * A tree where Added is missing from the main CSV and Changed differs from it.
     */
    @BeforeEach
    void layOutTree() throws Exception {
        Files.createDirectories(URL_FILE.getParent());
        Files.deleteIfExists(URL_FILE);
        Files.deleteIfExists(BODY_FILE);
        Files.createDirectories(tree.resolve("modules"));
        // Added exists only in this CSV, so its totals are reported; Changed has 20 lines here
        // against 15 on main, and 3 missed against 5.
        ReportRun.write(tree, CoverageReportUtil.COVERAGE_REPORT_FILE, CoverageReportUtilTest.CSV_HEADER,
                "g,org.ex,Added,10,20,1,3,4,6,2,3,1,2",
                "g,org.ex,Changed,0,0,2,2,3,17,0,0,1,5");
        ReportRun.write(tree, CoverageReportUtil.COVERAGE_REPORT_MAIN_FILE, CoverageReportUtilTest.CSV_HEADER,
                "g,org.ex,Changed,0,0,3,1,5,10,0,0,1,4");
        ReportRun.write(tree, "changes.txt", "A\tmodules/core/src/org/ex/Added.java", "M\tmodules/core/src/org/ex/Changed.java");
    }

    /**
     * Removes the comment files.
     */
    @AfterEach
    void removeCommentFiles() throws Exception {
        Files.deleteIfExists(URL_FILE);
        Files.deleteIfExists(BODY_FILE);
    }

    /**
     * Added classes show their totals, changed ones their deltas; with no class, a note.
     */
    @Test
    void writesMarkdownReport() throws Exception {
        ReportRun.run(tree, Map.of(), "changes.txt");
        assertEquals(FocussedReportUtil.MARKDOWN_TABLE_HEADER
                + "| {+ Added +} | 10 | 4 | 3 | 1 | 1 | [Added](JENKINS_LINK/jacoco/org.ex/Added) |\n"
                + "| Changed | 5 | 2(**) | 1 | 0 | -1 | [Changed](JENKINS_LINK/jacoco/org.ex/Changed) |\n",
                Files.readString(tree.resolve("coverage-report.md")));

        // Without the argument file, and with no git history in the tree, no class is added or
        // updated.
        ReportRun.run(tree, Map.of());
        assertEquals(FocussedReportUtil.MARKDOWN_TABLE_HEADER + "\n\n*No source files were added or updated.*",
                Files.readString(tree.resolve("coverage-report.md")));
    }

    /**
     * The URL names the ticket and the body is valid JSON with a row per class, for many rows and none.
     */
    @Test
    void writesCommentFiles() throws Exception {
        // Rejecting trailing tokens makes the whole body parse as one JSON value.
        ObjectMapper json = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
        ReportRun run = ReportRun.run(tree, ENV, "changes.txt");
        assertEquals(0, run.exitCode, run.output);
        assertEquals(FocussedReportUtil.JIRA_URL.replace("TICKETNUMBER", "ECA-1234"), Files.readString(URL_FILE));
        String body = Files.readString(BODY_FILE);
        // The second node under body.content holds one entry per class, Added first and Changed
        // second.
        JsonNode rows = json.readTree(body).at("/body/content/1/content");
        assertEquals(2, rows.size(), body);
        assertEquals("Added", rows.at("/0/content/0/content/0/content/0/text").asText(), body);
        assertEquals("Changed", rows.at("/1/content/0/content/0/content/0/text").asText(), body);
        assertTrue(body.contains("/job-x/42/jacoco/org.ex/Changed\""), body);
        assertFalse(body.contains("JENKINS_LINK"), body);

        // With no classes the body must still parse, with an empty row list.
        ReportRun.run(tree, ENV);
        assertEquals(0, json.readTree(Files.readString(BODY_FILE)).at("/body/content/1/content").size());
    }

    /**
     * A branch without a ticket key ends the run quietly, with no files to post.
     */
    @Test
    void stopsWithoutTicketKey() throws Exception {
        Map<String, String> env = new HashMap<>(ENV);
        // Only the branch is overridden and the API token is kept, so the stop comes from the
        // missing key.
        env.put(FocussedReportUtil.JIRA_SETINGS_BRANCH_NAME_PROP, "feature/no-key");
        ReportRun run = ReportRun.run(tree, env, "changes.txt");
        assertEquals(0, run.exitCode);
        assertTrue(run.output.contains("Could not detect Jira ticket number."), run.output);
        assertFalse(Files.exists(URL_FILE) || Files.exists(BODY_FILE));
    }
}
