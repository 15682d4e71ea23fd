import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * One class's coverage change, rendered either as a JSON row for the tracker comment or as a
 * markdown table row.
 */
public class JiraReportRow {
    // Jira comment JSON template
    public static final String JIRA_COMMENT_TEMPLATE_FILE = "jira_comment/comment_template.txt";
    // Jira comment row template
    public static final String JIRA_COMMENT_CLASS_ROW_TEMPLATE_FILE = "jira_comment/row_template.txt";
    // Jira comment class name template 
    public static final String JIRA_COMMENT_CLASS_NAME_IMPORTANT_TEMPLATE_FILE = "jira_comment/class_name_template_important.txt";
    // Jira comment class name template
    public static final String JIRA_COMMENT_CLASS_NAME_DEFAULT_TEMPLATE_FILE = "jira_comment/class_name_template_normal.txt";
    // Jira comment class name template for new classes
    public static final String JIRA_COMMENT_CLASS_NAME_NEW_CLASS_TEMPLATE_FILE = "jira_comment/class_name_template_new.txt";

    // Template files loaded as strings.
    public static final String JIRA_COMMENT_TEMPLATE = readTemplate(JIRA_COMMENT_TEMPLATE_FILE);
    /**
     * Templates are read while the class loads; a missing resource ends the program with status 1
     * before any row is built.
     */
    public static final String JIRA_COMMENT_CLASS_ROW_TEMPLATE = readTemplate(JIRA_COMMENT_CLASS_ROW_TEMPLATE_FILE);
    public static final String JIRA_COMMENT_CLASS_NAME_IMPORTANT_TEMPLATE = readTemplate(JIRA_COMMENT_CLASS_NAME_IMPORTANT_TEMPLATE_FILE);
    public static final String JIRA_COMMENT_CLASS_NAME_DEFAULT_TEMPLATE = readTemplate(JIRA_COMMENT_CLASS_NAME_DEFAULT_TEMPLATE_FILE);
    public static final String JIRA_COMMENT_CLASS_NAME_NEW_TEMPLATE = readTemplate(JIRA_COMMENT_CLASS_NAME_NEW_CLASS_TEMPLATE_FILE);

    /**
     * JENKINS_LINK stays in the row text; only a later replace of that token turns it into a real
     * link.
     */
    private static final  String MARKDOWN_CLASS_ROW_TEMPLATE = "| $CLASS_NAME_DECORATED | $LINES_ADDED | $LINES_NOT_COVERED | $METHODS_ADDED | $METHODS_NOT_COVERED | $MISSED_BRANCHES | [$CLASS_NAME](JENKINS_LINK/jacoco/$PACKAGE_NAME/$CLASS_NAME) |\n";

    public enum ModificationType {
        DEFAULT,    // default situation
        ADDED,      // new class file added
        IMPORTANT   // important modification
    }

    /**
     * Read and return contents of a template resource. Exits the program if it cannot be read.
     * @param filename resource name on the class path
     * @return String for the template
     */
    private static String readTemplate(String filename) {
        // A missing resource gives a null stream, which makes the reader constructor throw and
        // lands in the catch block.
        try(InputStream inputStream = DecorateReport.class.getClassLoader()
            .getResourceAsStream(filename);
            InputStreamReader streamReader =
            new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(streamReader)) {
            StringBuilder sb  = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                // Lines are appended without separators, so line breaks in a template are dropped
                // and it becomes a single line.
                sb.append(line);
                line = br.readLine();
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
            // Never reached, because System.exit does not return; the method still needs a value
            // on this path.
            return null;
        }
    }

    public String className;
    public String packageName;
    public int addedLines;
    public int missedLinesDelta;
    public int addedFunctions;
    public int missedFunctionsDelta;
    public int missedBranchesDelta;
    public ModificationType classModtype = ModificationType.DEFAULT;

    /**
     * Returns the number for non-negative numbers, and its absolute value marked with "(**)" for negative ones
     * @param number change in coverage
     * @return String with number and potential marker
     */
    private String formatMissedElements(int number){
        // Zero and positive values print as is, while -3 prints as "3(**)". Used for missed lines
        // and functions only; missed branches are printed raw, so a negative branch delta keeps
        // its minus sign.
        if (number >= 0) {
            return "" + number;
        } else {
            // Negative value has a different formatting
            return (-1 * number) + "(**)";
        }
    }

    /**
     * Create a row of the comment
     * @return string for a row entry
     */
    public String createCommentRow() {
        String rowJson =  JIRA_COMMENT_CLASS_ROW_TEMPLATE;

        // Decorate cells based on modification type -- indicate new/important files
        switch(classModtype){
            case ADDED:
                rowJson = rowJson.replace("$CLASS_NAME_DECORATED" , JIRA_COMMENT_CLASS_NAME_NEW_TEMPLATE);
                break;
            case IMPORTANT:
                rowJson = rowJson.replace("$CLASS_NAME_DECORATED" , JIRA_COMMENT_CLASS_NAME_IMPORTANT_TEMPLATE);
                break;
            case DEFAULT:
            default:
                rowJson = rowJson.replace("$CLASS_NAME_DECORATED" , JIRA_COMMENT_CLASS_NAME_DEFAULT_TEMPLATE);
                break;
        }

        // Finish the JSON
        rowJson = 
        rowJson
            .replace("$CLASS_NAME" , className)
            .replace("$PACKAGE_NAME" , packageName)
            .replace("$LINES_ADDED" , "" + addedLines)
            .replace("$LINES_NOT_COVERED" , formatMissedElements(missedLinesDelta))
            .replace("$METHODS_ADDED" , "" + addedFunctions)
            .replace("$METHODS_NOT_COVERED" , formatMissedElements(missedFunctionsDelta))
            .replace("$MISSED_BRANCHES" , "" + missedBranchesDelta);

        return rowJson;
    }

    /**
     * Create a row of the comment in a format suitable for a .md file
     * @return string for a row entry
     */
    public String createMarkDownRow() {
        String rowMarkDown =  MARKDOWN_CLASS_ROW_TEMPLATE;
        String classNameDecorated = className;
        // Added classes are wrapped in {+ +} and important ones in {- -}; DEFAULT leaves the name
        // plain.
        switch(classModtype){
            case ADDED:
                classNameDecorated = "{+ " + className + " +}";
                break;
            case IMPORTANT:
                classNameDecorated = "{- " + className + " -}";
                break;
            default:
                break;
        }
        // Same order rule as the JSON row: $CLASS_NAME_DECORATED must be replaced before
        // $CLASS_NAME.
        rowMarkDown = 
        rowMarkDown
            .replace("$CLASS_NAME_DECORATED" , classNameDecorated)
            .replace("$CLASS_NAME" , className)
            .replace("$PACKAGE_NAME" , packageName)
            .replace("$LINES_ADDED" , "" + addedLines)
            .replace("$LINES_NOT_COVERED" , formatMissedElements(missedLinesDelta))
            .replace("$METHODS_ADDED" , "" + addedFunctions)
            .replace("$METHODS_NOT_COVERED" , formatMissedElements(missedFunctionsDelta))
            .replace("$MISSED_BRANCHES" , "" + missedBranchesDelta);
        return rowMarkDown;
    }
}
