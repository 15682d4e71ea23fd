import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Test helper: runs DecorateReport as the pipeline does, a child java process started in a
 * folder laid out as a source tree, and builds such trees.
 */
final class ReportRun {
    // Variables the program reads; removed so that the caller's environment cannot leak in.
    static final String[] VARIABLES = {FocussedReportUtil.JIRA_BOT_APIKEY_PROP,
            FocussedReportUtil.JIRA_SETINGS_BRANCH_NAME_PROP, "JENKINS_JOB_NAME", "JENKINS_BUILD_NUMBER"};

    final int exitCode;
    final String output;

    /**
     * Holds the result of one run.
     */
    private ReportRun(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /**
     * Runs the program in dir with the given variables and arguments; stdout and stderr joined.
     */
    static ReportRun run(Path dir, Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "DecorateReport"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        for (String name : VARIABLES) {
            builder.environment().remove(name);
        }
        builder.environment().putAll(env);
        return exec(builder);
    }

    /**
     * Starts the process, reads its output to the end and waits for it.
     */
    private static ReportRun exec(ProcessBuilder builder) throws Exception {
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new ReportRun(process.waitFor(), output);
    }

    /**
     * Writes the lines to a file under dir, making its folders.
     */
    static void write(Path dir, String file, String... lines) throws IOException {
        Path path = dir.resolve(file);
        Files.createDirectories(path.getParent());
        Files.write(path, Arrays.asList(lines));
    }

    /**
     * Runs a git command in dir and fails when it fails.
     */
    static void git(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=test", "-c", "user.email=test@localhost"));
        command.addAll(Arrays.asList(args));
        ReportRun run = exec(new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true));
        if (run.exitCode != 0) {
            throw new IllegalStateException("git " + args[0] + " failed: " + run.output);
        }
    }
}
