import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper structure to handle a row of jacoco coverage report.
 */
public class CoverageReport {
    /**
     * Counts are kept as the raw CSV strings and parsed only when needed.
     */
    String packageName, className;
    String instructionCovered, instructionMissed;
    String branchCovered, branchMissed;
    String lineCovered, lineMissed, lineTotal;
    String complexityCovered, complexityMissed, complexityTotal;
    String methodCovered, methodMissed, methodTotal;
    String instuctionCoverage, branchCoverage;

    /**
     * Each green/red pair sums to 120, or to 0 when there is nothing to cover.
     */
    int redbarInstruction, greenBarInstruction;
    int redbarBranch, greenBarBranch;


    /**
     * Calculate string percentage coverage from missed and covered params.
     * @param missed missed items count.
     * @param covered covered items count.
     * @return string percentage coverage.
     */
    String getCoveragePercent(String missed, String covered) {
        // Non-numeric input, or 0 missed and 0 covered, gives "n/a". The default locale decides
        // the decimal separator.
        String cov = "n/a";
        try {
            float m = Float.parseFloat(missed);
            float c = Float.parseFloat(covered);
            // Example: 30 missed and 90 covered gives "75.00".
            float cv = 100.0f * c / (m + c);
            if (m + c > 0)
                cov = String.format("%.02f", cv);
        } catch (Exception e) {
        }
        return cov;
    }


    /**
     * Calculate covered fraction from missed and covered params.
     * @param missed missed items count.
     * @param covered covered items count.
     * @return covered fraction.
     */
    float getCoverageFraction(String missed, String covered) {
        float cv = 0.0f;
        try {
            float m = Float.parseFloat(missed);
            float c = Float.parseFloat(covered);
            // 0/0 yields NaN here instead of throwing, so the 0.0 default covers only unparsable
            // input.
            cv = c / (m + c);
        } catch (Exception e) {
        }
        return cv;
    }


    /**
     * Calculate total items count.
     *
     * @param missed missed items count.
     * @param covered covered items count.
     * @return total count.
     */
    String totalCount(String missed, String covered) {
        int total = 0;
        try {
            int m = Integer.parseInt(missed);
            int c = Integer.parseInt(covered);
            total = m + c;
        } catch (Exception e) {
        }
        // Non-numeric input yields "0".
        return "" + total;
    }


    /**
     * Calculate delta for current branch.
     * @param a number one.
     * @param b number two.
     * @return a minus b.
     */
    int delta(String a, String b){
        try{
            int aa = Integer.parseInt(a);
            int bb = Integer.parseInt(b);
            return aa - bb;
        }catch (Exception e){}
        // Unparsable input yields 0; delta("55", "40") is 15.
        return 0;
    }


    /**
     * A constructor to convert string description to bean input parameters.
     * Format:
     * At index 1 should be package name.
     * At index 2 should be class name.
     * At index 3 should be instruction missed.
     * At index 4 should be instruction covered.
     * At index 5 should be branch missed.
     * At index 6 should be branch covered.
     * At index 7 should be line missed.
     * At index 8 should be line covered.
     * At index 9 should be complexity missed.
     * At index 10 should be complexity covered.
     * At index 11 should be method missed.
     * At index 12 should be method covered.
     *
     * @param description comma separated description of coverage report.
     */
    CoverageReport(String description) {
        //csv line contains list of comma separated strings
        String[] parts = description.split(",");
        //take package name
        packageName = parts[1];
        //take class name
        className = parts[2];

        //take instruction coverage
        instructionCovered = parts[4];
        // In each pair the missed count sits at the lower index. Fewer than 13 fields throw
        // ArrayIndexOutOfBoundsException; a non-numeric row still builds, with "n/a" percentages
        // and "0" totals.
        instructionMissed = parts[3];
        //take branch coverage
        branchCovered = parts[6];
        branchMissed = parts[5];
        //take line coverage
        lineCovered = parts[8];
        lineMissed = parts[7];

        //take complexity and method coverage
        complexityCovered = parts[10];
        complexityMissed = parts[9];
        methodCovered = parts[12];
        methodMissed = parts[11];

        //calculate total values
        lineTotal = totalCount(lineMissed, lineCovered);
        complexityTotal = totalCount(complexityMissed, complexityCovered);
        methodTotal = totalCount(methodMissed, methodCovered);

        //extract percentage coverage
        instuctionCoverage = getCoveragePercent(instructionMissed, instructionCovered);
        branchCoverage = getCoveragePercent(branchMissed, branchCovered);

        //Calculate html bars for html report
        float instructionCoveredFraction = getCoverageFraction(instructionMissed, instructionCovered);
        int totalBarSize = 120;
        // Example: fraction 0.75 gives 90 green and 30 red. Math.round(NaN) is 0, so a class with
        // no instructions gets no bar at all.
        greenBarInstruction = Math.round(totalBarSize * instructionCoveredFraction);
        redbarInstruction = Float.isNaN(instructionCoveredFraction) ? 0 : totalBarSize - greenBarInstruction;

        float branchCoveredFraction = getCoverageFraction(branchMissed, branchCovered);
        greenBarBranch = Math.round(totalBarSize * branchCoveredFraction);
        redbarBranch = Float.isNaN(branchCoveredFraction) ? 0 : totalBarSize - greenBarBranch;
    }


    /**
     * Read jacoco coverage report in csv format.
     *
     * @param coverageReportFile path to csv coverage report.
     * @return list of coverage params for beans
     */
    public static List<CoverageReport> readCoverageReport(String coverageReportFile) {
        List<CoverageReport> coverageReports = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(coverageReportFile))) {
            // Every line becomes a row, a header line included. Any exception, such as a short
            // line, stops reading and keeps the rows so far.
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                coverageReports.add(new CoverageReport(line));
            }
        } catch (Exception e) {
        }
        return coverageReports;
    }
}
