import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the coverage comment for the issue tracker and a markdown report, and writes them to
 * files for a later step to post.
 */
public class FocussedReportUtil {
    public static final String JIRA_URL = "https://tracker.example/rest/api/3/issue/TICKETNUMBER/comment";
    // Path relative to working directory
    public static final String JIRA_SETINGS_FILE = "jira_settings.properties";
    // email for the coverage report bot
    public static final String JIRA_BOT_EMAIL = "coverage-bot@tracker.example";
    // API key set using environment variable
    public static final String JIRA_BOT_APIKEY_PROP = "CO_REVIEWER_BOT_JIRA_API_TOKEN";
    // Jira issue ticket ID
    public static final String JIRA_BOT_TICKET_PROP = "ticket";
    // Branch name
    public static final String JIRA_SETINGS_BRANCH_NAME_PROP = "BRANCH_NAME";
    // Link to the Jenkins build
    public static final String JENKINS_LINK_PROP = "JENKINS_LINK";
    // Path to write file with URL
    public static final String JIRA_POST_COMMENTS_URL_FILE = "/app/ejbca/jira_curl_command_post_url.txt";
    // Path to write file with comment JSON
    public static final String JIRA_POST_COMMENTS_BODY_FILE = "/app/ejbca/jira_curl_command_post_body.json";

    /**
     * Load JIRA API key, ticket number and Jenkins link from environment variables.
     * Exits the program if any of them is missing.
     * @return ticket number, apikey and Jenkins link
     */
    public static Properties loadJiraProperties() {
        String apikey = System.getenv(JIRA_BOT_APIKEY_PROP);
        if (apikey == null || apikey.isBlank()) {
            System.out.println("Jira apikey not provided.");
            // Status 0 here and in the checks below, so a missing setting ends the run quietly
            // instead of failing the build.
            System.exit(0);
        }

        // Extract Jira ticket from branch name
        String branchName = System.getenv(JIRA_SETINGS_BRANCH_NAME_PROP);
        if (branchName == null || branchName.isBlank()) {
            System.out.println("EJBCA branch name not provided.");
            System.exit(0);
        }
        // Takes the first ECA- or EJBCAINTER- key with four or five digits in any letter case, and
        // keeps the case found; "feature/eca-1234-x" gives "eca-1234".
        Pattern pattern = Pattern.compile("((ECA)|(EJBCAINTER))-\\d{4,5}", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(branchName);
        String ticket = "";
        if (matcher.find()) {
            ticket = branchName.substring(matcher.start(), matcher.end());
        } else {
            System.out.println("Could not detect Jira ticket number.");
            System.exit(0);
        }

        // ---Jenkins link to rerun
        String jenkinsJobName = System.getenv("JENKINS_JOB_NAME");
        String jenkinsBuildNumber = System.getenv("JENKINS_BUILD_NUMBER");
        // Only null is rejected here; an empty job name or build number still produces a link.
        if (jenkinsJobName == null || jenkinsBuildNumber == null) {
            System.out.println("Jenkins job name or build not found");
            System.exit(0);
        }

        // postComment reads the ticket key and the rerun link from here; the API key is stored
        // under its environment variable name.
        Properties prop = new Properties();
        prop.put(JIRA_BOT_APIKEY_PROP, apikey);
        prop.put(JIRA_BOT_TICKET_PROP, ticket);
        prop.put(JENKINS_LINK_PROP, "https://ci.example/job/EJBCA/job/" + jenkinsJobName + "/" + jenkinsBuildNumber);

        return prop;
    }

    /**
     * Creates Jira comment body for REST API call
     * @return String containting comment
     */
    public static String createCommentJsonBody(List<JiraReportRow> allClassCommentRows) {
        String commentTemplateJson = JiraReportRow.JIRA_COMMENT_TEMPLATE;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < allClassCommentRows.size(); i++) {
            sb.append(allClassCommentRows.get(i).createCommentRow());
            if (i != allClassCommentRows.size() - 1) {
                sb.append(",");
            }
        }

        // Rows are joined by commas with none after the last, so the template's list stays valid
        // JSON; three rows give "r1,r2,r3", and an empty list fills the placeholder with nothing.
        return commentTemplateJson.replace("$CLASS_ROWS_CONTENT", sb.toString());
    }

    /**
     * Write the JIRA comment URL and the comment body to files, so that the comment can be posted.
     */
    public static void postComment(Properties jiraProperties, String commentBody) {
        String ticket = jiraProperties.getProperty(JIRA_BOT_TICKET_PROP);
        
        // Set jenkins link
        commentBody = commentBody.replace("JENKINS_LINK", jiraProperties.getProperty(JENKINS_LINK_PROP));

        // Write to stdout for debugging
        System.out.print(commentBody);

        try {
            // Write URL
            FileWriter myWriter = new FileWriter(JIRA_POST_COMMENTS_URL_FILE);
            // The extracted ticket key fills the TICKETNUMBER slot of the endpoint.
            myWriter.write(JIRA_URL.replace("TICKETNUMBER", ticket));
            myWriter.close();

            // Write body
            myWriter = new FileWriter(JIRA_POST_COMMENTS_BODY_FILE);
            myWriter.write(commentBody);
            myWriter.close();

            System.out.println("Populalated contents of JIRA URL and comment to files.");
          } catch (IOException e) {
            System.out.println("An error occurred during writting JIRA URL and comment to files: ");
            e.printStackTrace();
          }
    }

    // Heading for the markdown report
    public static final String MARKDOWN_TABLE_HEADER =
        "# Coverage Report (shortened)\n\n" 
        + "| Class | Line added | Line missed | Functions added | Functions missed | Missed Branches | Jenkins |\n" 
        + "|-----|----------|-----------|-------|-----|-----|----------|\n";

    private static final String REPORT_MARKDOWN_OUT = "coverage-report.md";

    /**
     * Generates markdown coverage report and writes to file in working dir
     * @param allClassCommentRows List of classes with differences to include in the report
     */
    public static void dumpMarkDownBody(List<JiraReportRow> allClassCommentRows) {
        StringBuilder sb = new StringBuilder();
        sb.append(MARKDOWN_TABLE_HEADER);
        for (int i = 0; i < allClassCommentRows.size(); i++) {
            sb.append(allClassCommentRows.get(i).createMarkDownRow());
        }
        // With no rows the report is the header followed by this note, so the table heading is
        // always present.
        if (allClassCommentRows.isEmpty()){
            sb.append("\n\n*No source files were added or updated.*");
        }
        String markdownContent = sb.toString();

        // Write file
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(REPORT_MARKDOWN_OUT))) {
            writer.write(markdownContent);
        } catch (Exception e) {
            System.out.println("An error occurred during writing the markdown report: ");
            e.printStackTrace();
        }
    }
}
