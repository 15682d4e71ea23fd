import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper structure to handle and analyze coverage report.
 */
public class CoverageReportUtil {
    /**
     * Paths are relative to the working directory; COVERAGE_REPORT_MAIN_FILE has no directory, so
     * the main-branch CSV is read from the working directory itself.
     */
    public final static String COVERAGE_REPORT_DIRECTORY = "reports/coverage-report/";
    public final static String COVERAGE_LIBS_DIRECTORY = "lib/coverage/";
    public final static String COVERAGE_REPORT_FILE = COVERAGE_REPORT_DIRECTORY + "coverage-report.csv";
    public final static String COVERAGE_REPORT_MAIN_FILE = "coverage-report-main.csv";
    public final static String INDEX_HTML_FILE = COVERAGE_REPORT_DIRECTORY + "html-report/index.html";
    public final static String INDEX_HTML_FILE_OUT = COVERAGE_REPORT_DIRECTORY + "html-report/index_combined.html";
    public final static String LIST_OF_BEANS_FILE = COVERAGE_LIBS_DIRECTORY + "important_classes.txt";

    /**
     * Loaded as a classpath resource, not from the file system.
     */
    public final static String HTML_REPORT_ROW_TEMPLATE_HTML_FILE = "test_report_row_template.txt";


    /**
     * Add html row associated with class(bean) to final comment.
     *
     * @param sb                  string builder to append find result.
     * @param bean                bean to be found/analyzed.
     * @param rowHtml             template to be added to final report.
     * @param coverageReports     coverage report to be found.
     * @param isUpdatedClass      flag that show if current class was modified in current branch.
     * @param coverageReportsMain coverage report for "main" branch.
     */
    static void appendRows(StringBuilder sb, BeanDescription bean, String rowHtml, List<CoverageReport> coverageReports, boolean isUpdatedClass, List<CoverageReport> coverageReportsMain) {
        // The first row matching both class and package wins; module name is not compared.
        CoverageReport covRow = null;
        for (CoverageReport cr : coverageReports) {
            if (cr.className.equals(bean.className) && cr.packageName.equals(bean.packageName)) {
                covRow = cr;
                break;
            }
        }
        if (covRow == null) {
            // Classes absent from the coverage CSV produce no row.
            return;
        }

        //mark class with yellow background to make it highlighted if it was modified.

        if (isUpdatedClass) {
            // Otherwise the COLOR token stays in the row unchanged.
            rowHtml = rowHtml.replace("COLOR", "yellow");
        }
        // replace is literal and hits every occurrence, so the template must spell each token
        // exactly like this; no token contains another, so the order of these calls does not
        // matter.
        rowHtml = rowHtml.replace("PACKAGE_NAME", bean.packageName);
        rowHtml = rowHtml.replace("CLASS_NAME", bean.className);

        rowHtml = rowHtml.replace("RED_INSTR", "" + covRow.redbarInstruction);
        rowHtml = rowHtml.replace("GREEN_INSTR", "" + covRow.greenBarInstruction);
        rowHtml = rowHtml.replace("COVERAGE_INSTRUCTION_PERCENT", covRow.instuctionCoverage);
        rowHtml = rowHtml.replace("RED_BRANCH", "" + covRow.redbarBranch);
        rowHtml = rowHtml.replace("GREEN_BRANCH", "" + covRow.greenBarBranch);
        rowHtml = rowHtml.replace("COVERAGE_BRANCH_PERCENT", covRow.branchCoverage);

        rowHtml = rowHtml.replace("COMPLEXITY_MISSED", covRow.complexityMissed);
        rowHtml = rowHtml.replace("COMPLEXITY_TOTAL", covRow.complexityTotal);
        rowHtml = rowHtml.replace("LINE_MISSED", covRow.lineMissed);
        rowHtml = rowHtml.replace("LINE_TOTAL", covRow.lineTotal);
        rowHtml = rowHtml.replace("METHOD_MISSED", covRow.methodMissed);
        rowHtml = rowHtml.replace("METHOD_TOTAL", covRow.methodTotal);

        sb.append(rowHtml);
    }


    /**
     * Create html report table for important classes and updated classes.
     *
     * @param beanDescriptions list of important classes.
     * @param updatedClasses   list of classes updated in current branch.
     * @param coverageReports  coverage report for classes.
     * @return html representation of enhanced section of report.
     */
    public static String additionalRowsHtml(List<BeanDescription> beanDescriptions, List<BeanDescription> updatedClasses, List<CoverageReport> coverageReports) {
        String templateHtml = null;
        //Read default template from resources in file 'HTML_REPORT_ROW_TEMPLATE_HTML_FILE'.
        try (InputStream inputStream = DecorateReport.class.getClassLoader().getResourceAsStream(HTML_REPORT_ROW_TEMPLATE_HTML_FILE);
             InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(streamReader)) {
            StringBuilder sb = new StringBuilder();
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                // Line separators are kept so each row copy keeps the template layout.
                sb.append(line + System.getProperty("line.separator"));
            }
            templateHtml = sb.toString();
        } catch (Exception e) {
            // On failure templateHtml stays null.
            e.printStackTrace();
        }

        //row html code to be added to final report
        StringBuilder sb = new StringBuilder();

        // The first i entries of the joined list are the updated classes, and the countdown
        // marks exactly those as updated.
        int i = updatedClasses.size();
        // A new list, so the caller's important classes stay as they are. A class both updated
        // and important gets two rows, one highlighted and one plain.
        List<BeanDescription> rowClasses = new ArrayList<>(updatedClasses);
        rowClasses.addAll(beanDescriptions);
        for (BeanDescription bean : rowClasses) {
            appendRows(sb, bean, templateHtml, coverageReports, i > 0, null);
            i--;
        }
        return sb.toString();
    }


    /**
     * Read standard jacoco report in html format.
     *
     * @return report content in String format.
     */
    public static String readReportHtml() {
        String htmlContent = null;
        try (BufferedReader br = new BufferedReader(new FileReader(INDEX_HTML_FILE))) {
            StringBuilder sb = new StringBuilder();
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                // Lines are joined without separators, so the result has no line breaks. Null
                // means the file could not be read.
                sb.append(line);
            }
            htmlContent = sb.toString();
        } catch (Exception e) {
        }
        return htmlContent;
    }


    /**
     * Generate and store new html report with important classes.
     */
    static void enhanceReport(List<BeanDescription> importantClasses, List<BeanDescription> updatedClasses) {
        //read important classes listed in file
        List<BeanDescription> beanNames = BeanDescription.readBeanNames(LIST_OF_BEANS_FILE);

        //merge all classes in joined list
        importantClasses.addAll(0, beanNames);

        //Read default jacoco coverage report.
        List<CoverageReport> coveageReport = CoverageReport.readCoverageReport(COVERAGE_REPORT_FILE);

        //Read default jacoco coverage report(in html format).
        String reportHtml = readReportHtml();
        if (reportHtml == null) {
            System.out.println("No HTML report found. skippng report enhancement...");
            return;
        }
        //Add important classes to existing html report.
        String addtionalHtml = additionalRowsHtml(importantClasses, updatedClasses, coveageReport);
        // Rows go in after every "<tbody>" occurrence, ahead of the existing rows.
        reportHtml = reportHtml.replace("<tbody>", "<tbody>" + addtionalHtml);

        //write enhanced report to file.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(INDEX_HTML_FILE_OUT))) {
            // index.html itself is never overwritten.
            writer.write(reportHtml);
        } catch (Exception e) {
            System.out.println("An error occurred during writing the enhanced report: ");
            e.printStackTrace();
        }
    }


    /**
     * Generate Jira report rows to replace manual test coverage report.
     *
     * @param csvReportMainFile path to csv file with coverage report for "main" branch.
     * @param beanDescriptions  list of all important classes.
     * @param updatedClasses    list of all classes updated in current branch.
     * @return partial report to be posted on jira page as manual test report.
     */
    static List<JiraReportRow> compareReport(String csvReportMainFile, List<BeanDescription> beanDescriptions, List<BeanDescription> updatedClasses) {
        // A read failure gives an empty list, and then every updated class is skipped below.
        List<CoverageReport> coverageReports = CoverageReport.readCoverageReport(COVERAGE_REPORT_FILE);
        List<CoverageReport> coverageReportsMain = CoverageReport.readCoverageReport(csvReportMainFile);
        if (coverageReportsMain.isEmpty()) {
            System.out.println("Coverage report for main branch not found(see --help), exiting...");
            // Exits with status 0, so main neither dumps nor posts anything.
            System.exit(0);
        }
        List<JiraReportRow> jiraReportRows = new ArrayList<>();
        for (BeanDescription clazz : updatedClasses) {
            JiraReportRow jiraReportRow = new JiraReportRow();
            CoverageReport covRow = null;
            for (CoverageReport cr : coverageReports) {
                if (cr.className.equals(clazz.className) && cr.packageName.equals(clazz.packageName)) {
                    covRow = cr;
                    break;
                }
            }
            //Corner case: file in filelist without coverage. Only if file was removed from coverage by filters or removed from project. Skip it.
            if(covRow == null){
                System.out.println("Skipping " + clazz.className + ", might be removed or excluded from coverage.");
                continue;
            }
            CoverageReport covRowMain = null;
            for (CoverageReport cr : coverageReportsMain) {
                if (cr.className.equals(clazz.className) && cr.packageName.equals(clazz.packageName)) {
                    covRowMain = cr;
                    break;
                }
            }

            jiraReportRow.className = clazz.className;
            jiraReportRow.packageName = clazz.packageName;
            if (covRowMain == null) {
                // A class absent from the main report counts as new: its totals are reported as
                // added and its missed counts as deltas from zero.
                jiraReportRow.classModtype = JiraReportRow.ModificationType.ADDED;
                jiraReportRow.addedLines = Integer.parseInt(covRow.lineTotal);
                jiraReportRow.missedLinesDelta = Integer.parseInt(covRow.lineMissed);
                jiraReportRow.addedFunctions = Integer.parseInt(covRow.methodTotal);
                jiraReportRow.missedFunctionsDelta = Integer.parseInt(covRow.methodMissed);
                jiraReportRow.missedBranchesDelta = Integer.parseInt(covRow.branchMissed);
            } else {
                // Otherwise classModtype keeps JiraReportRow's default.
                if (beanDescriptions.contains(clazz))
                    jiraReportRow.classModtype = JiraReportRow.ModificationType.IMPORTANT;
                // Deltas are current minus main; main 40 missed lines and current 55 give +15.
                jiraReportRow.addedLines = covRow.delta(covRow.lineTotal, covRowMain.lineTotal);
                jiraReportRow.missedLinesDelta = covRow.delta(covRow.lineMissed, covRowMain.lineMissed);
                jiraReportRow.addedFunctions = covRow.delta(covRow.methodTotal, covRowMain.methodTotal);
                jiraReportRow.missedFunctionsDelta = covRow.delta(covRow.methodMissed, covRowMain.methodMissed);
                jiraReportRow.missedBranchesDelta = covRow.delta(covRow.branchMissed, covRowMain.branchMissed);
            }
            jiraReportRows.add(jiraReportRow);
        }

        // Important classes are reported only when present in both reports; an important class
        // that was also updated appears twice when its missed lines grew that much.
        for (BeanDescription bean : beanDescriptions) {
            JiraReportRow jiraReportRow = new JiraReportRow();
            CoverageReport covRowMain = null;
            for (CoverageReport cr : coverageReportsMain) {
                if (cr.className.equals(bean.className) && cr.packageName.equals(bean.packageName)) {
                    covRowMain = cr;
                    break;
                }
            }
            if (covRowMain == null)
                continue;
            CoverageReport covRow = null;
            for (CoverageReport cr : coverageReports) {
                if (cr.className.equals(bean.className) && cr.packageName.equals(bean.packageName)) {
                    covRow = cr;
                    break;
                }
            }
            //class has no coverage in current branch, nothing to compare
            if (covRow == null)
                continue;
            jiraReportRow.missedLinesDelta = covRow.delta(covRow.lineMissed, covRowMain.lineMissed);
            // Only growth of at least LINE_DELTA_UNMODIFIED_IMPORTANT_FILES_JIRA_REPORT missed
            // lines is kept: 5000 passes, 4999 does not.
            if (jiraReportRow.missedLinesDelta < DecorateReport.LINE_DELTA_UNMODIFIED_IMPORTANT_FILES_JIRA_REPORT)
                continue;
            jiraReportRow.className = bean.className;
            jiraReportRow.packageName = bean.packageName;
            jiraReportRow.classModtype = JiraReportRow.ModificationType.IMPORTANT;
            jiraReportRow.addedLines = covRow.delta(covRow.lineTotal, covRowMain.lineTotal);
            jiraReportRow.addedFunctions = covRow.delta(covRow.methodTotal, covRowMain.methodTotal);
            jiraReportRow.missedFunctionsDelta = covRow.delta(covRow.methodMissed, covRowMain.methodMissed);
            jiraReportRow.missedBranchesDelta = covRow.delta(covRow.branchMissed, covRowMain.branchMissed);
            jiraReportRows.add(jiraReportRow);

        }
        return jiraReportRows;
    }
}
