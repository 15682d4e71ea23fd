import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Entry point to class. From here all modifications are starting
 */

public class DecorateReport {
    /**
     * The three-dot form lists changes on HEAD since its merge base with origin, leaving out work
     * already on origin.
     */
    public final static String DETECT_UPDATED_COMMITED_FILES_COMMAND = "git diff --name-status origin...HEAD -- modules";
    /**
     * Human-readable output; only the part from "modules/" on is used by fromFileName.
     */
    public final static String DETECT_UPDATED_UNCOMMITED_FILES_COMMAND = "git status modules/";

    //Configuration parameter. If missed lines of an "important" class which was not modified grew by at least this number
    //in current branch, the class is added to the report in JIRA page.
    public final static int LINE_DELTA_UNMODIFIED_IMPORTANT_FILES_JIRA_REPORT = 5000;

    public final static String SHORT_HELP = "Run with --help to see help text.";
    public final static String HELP_TEXT_FILE = "help.txt";


    /**
     * Read all java beans representation in selected directory as list of BeanDescription objects.
     *
     * @return list of beans in current dir.
     */
    private static List<BeanDescription> detectImportantClasses() {
        // Relative path, so the tool must run from the directory holding modules/, which the git
        // commands and report paths also assume.
        String baseDirectory = "modules/";
        List<BeanDescription> importantClasses = new ArrayList<>();

        try (Stream<Path> walk = Files.walk(Paths.get(baseDirectory))) {
            importantClasses = walk
                    .filter(Files::isRegularFile)
                    //filter java files
                    .filter(p -> p.getFileName().toString().endsWith("java"))
                    //filter files which are containing "Bean", "RestResource", "Servlet" in their names
                    .filter(p -> {
                        String filename = p.getFileName().toString();
                        // Case-sensitive match on the file name only.
                        return filename.contains("Bean") || filename.contains("RestResource") || filename.contains("Servlet");
                    })
                    //remove tests from list of possible important classes
                    .filter(p -> {
                        // Lower-cased, so "FooTest.java" and any path containing "Swagger" are
                        // excluded.
                        String filename = p.toAbsolutePath().toString().toLowerCase();
                        return !filename.contains("test.java") && !filename.contains("swagger");

                    })
                    //exclude parts of the project which are not relevant for the analysis
                    .filter(p -> {
                        // Checked against the absolute path, so any directory name on the path
                        // counts.
                        String filename = p.toAbsolutePath().toString();
                        return !filename.contains("ra-gui")
                                && !filename.contains("admin-gui")
                                && !filename.contains("unidfnr")
                                && !filename.contains("statedump")
                                && !filename.contains("systemtests")
                                && !filename.contains("edition-specific/");
                    })
                    .map(p -> {
                        //.../modules/core/src/org/alfresco/repo/usage/RepoUsageComponent.java -> core,org.alfresco.repo.usage,RepoUsageComponent
                        String line = p.toAbsolutePath().toString();
                        // Same transformation as BeanDescription.fromFileName, applied to the
                        // absolute path; everything up to "modules/" is dropped.
                        line = line.replace(".java", "");
                        line = line.substring(line.indexOf("modules/") + "modules/".length());
                        line = line.replaceFirst("/", ",");
                        line = line.substring(0, line.indexOf(",") + 1) + line.substring(line.indexOf("/") + 1);
                        line = line.replace("/", ".");
                        line = line.substring(0, line.lastIndexOf(".")) + "," + line.substring(line.lastIndexOf(".") + 1);
                        return BeanDescription.fromPreformattedDescription(line);
                    })
                    .collect(Collectors.toList());
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("Error during detecting important files, only default report can be used.");
            // Exits with status 0, so no report is produced.
            System.exit(0);
        }
        return importantClasses;
    }


    /**
     * Find all modified in branch files.
     *
     * @return list of updated files in repository.
     */
    static List<BeanDescription> getUpdatedClasses() {
        List<BeanDescription> updatedClasses = new ArrayList<>();

        for (String command : new String[]{DETECT_UPDATED_COMMITED_FILES_COMMAND, DETECT_UPDATED_UNCOMMITED_FILES_COMMAND}) {
            Process process = null;
            try {
                // Runtime.exec(String) splits the command on whitespace, so no argument here may
                // contain a space.
                process = Runtime.getRuntime().exec(command);
                StringBuilder output = new StringBuilder();

                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Case-sensitive "Test" excludes any path containing it. A file listed by both
                    // commands is added twice.
                    if (line.contains("modules/") && line.contains("java") && !line.contains("Test")) {
                        System.out.println(line);
                        updatedClasses.add(BeanDescription.fromFileName(line));
                    }
                }
                // Output is read fully before waitFor, so a long listing cannot block the child on
                // a full pipe. The error output is kept for the message below.
                output.append(new String(process.getErrorStream().readAllBytes()));
                int exitVal = process.waitFor();
                if (exitVal != 0) {
                    System.out.println("Error during detecting updated files, only default report will be generated: " + output);
                }

            } catch (Exception e) {
                // A failing command is reported and the next one still runs.
                e.printStackTrace();
            } finally {
                // Also closes the process streams.
                if (process != null)
                    process.destroy();
            }
        }
        return updatedClasses;
    }


    /**
     * Method to read updates files from file.
     *
     * @param updatedFileListFileName file with expected formatting.
     * @return list of file changes according with file representation.
     */
    private static List<BeanDescription> readUpdatedClasses(String updatedFileListFileName) {
        List<BeanDescription> updatedClasses = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(updatedFileListFileName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimmed, so leading whitespace from pasted git output is tolerated.
                line = line.trim();
                if (line.contains("modules/") && line.contains("java") && !line.contains("Test")) {
                    updatedClasses.add(BeanDescription.fromFileName(line));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or unreadable file is reported and yields the classes read so far, possibly
        // none.
        return updatedClasses;
    }


    /**
     * Method to read help file with report description
     */
    private static void printHelp(String[] args) {
        boolean printHelp = false;
        for (String s : args) {
            // Case-insensitive and accepted at any position.
            if (s.equalsIgnoreCase("--help")) {
                printHelp = true;
                break;
            }
        }
        if (!printHelp) {
            System.out.println(SHORT_HELP);
            return;
        }
        try (InputStream inputStream = DecorateReport.class.getClassLoader().getResourceAsStream(HELP_TEXT_FILE);
             InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(streamReader)) {

            for (String line = br.readLine(); line != null; line = br.readLine()) {
                System.out.println(line);
            }
            // Exits with status 0 only after the full text is printed; if reading fails, the trace
            // is printed and the run continues.
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Entry point to coverage report manipulation.
     *
     * @param args contains path to file, where names of modified files are stored.
     */
    public static void main(String[] args) {
        printHelp(args);
        // enhanceReport adds the classes of important_classes.txt to this same list before
        // compareReport receives it, so its contents there differ from what is printed below.
        List<BeanDescription> importantClasses = detectImportantClasses();
        System.out.println("importantClasses");
        System.out.println(importantClasses);
        System.out.println("-----------------------");

        List<BeanDescription> updatedClasses = null;

        // With an argument, entries from that file and from git are merged, so duplicates are
        // possible.
        if (args.length == 0) {
            updatedClasses = DecorateReport.getUpdatedClasses();
        } else {
            updatedClasses = readUpdatedClasses(args[0]);
            updatedClasses.addAll(DecorateReport.getUpdatedClasses());
        }
        System.out.println("updatedClasses");
        System.out.println(updatedClasses);
        System.out.println("-----------------------");
        //add important classes to report in html format
        CoverageReportUtil.enhanceReport(importantClasses, updatedClasses);
        System.out.println("Enhanced report generated.");
        //prepare markdown report
        List<JiraReportRow> jiraReportRows = CoverageReportUtil.compareReport(CoverageReportUtil.COVERAGE_REPORT_MAIN_FILE, importantClasses, updatedClasses);
        //dump markdown table to text file
        FocussedReportUtil.dumpMarkDownBody(jiraReportRows);
        String commentBody = FocussedReportUtil.createCommentJsonBody(jiraReportRows);

        Properties jiraProperties = FocussedReportUtil.loadJiraProperties();
        // Posting comes last, after the markdown body has been dumped.
        FocussedReportUtil.postComment(jiraProperties, commentBody);
    }
}
