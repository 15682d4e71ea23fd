import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper structure to handle description of bean names
 */
public class BeanDescription {
    String moduleName;
    String packageName;
    String className;


    /**
     * Helper method to convert a comma separated string to java names.
     *
     * @param description line with 3 params separated by comma.
     * @return bean with parsed params.
     */
    public static BeanDescription fromPreformattedDescription(String description) {
        // Needs at least three comma-separated fields; extra fields are ignored and fewer throw
        // ArrayIndexOutOfBoundsException.
        String[] parts = description.split(",");
        BeanDescription beanDescription = new BeanDescription();
        beanDescription.moduleName = parts[0];
        beanDescription.packageName = parts[1];
        beanDescription.className = parts[2];
        return beanDescription;
    }


    /**
     * Converts a filename to java bean.
     * Convert code from:
     * -->
     * M	modules/core/src/org/alfresco/repo/usage/RepoUsageComponent.java
     * -->
     * core,org.alfresco.repo.usage,RepoUsageComponent
     *
     * @param line filename to be transformed.
     * @return converted java bean description.
     */
    public static BeanDescription fromFileName(String line) {
        // Example: "M\tmodules/core/src/org/example/Foo.java" becomes "core/src/org/example/Foo",
        // then "core,src/org/example/Foo", "core,org/example/Foo", "core,org.example.Foo" and
        // finally "core,org.example,Foo".
        line = line.replace(".java", "");
        // Anything before "modules/", such as a git status letter or "modified:", is dropped.
        line = line.substring(line.indexOf("modules/") + "modules/".length());
        line = line.replaceFirst("/", ",");
        // Drops exactly one directory after the module name, so the package is taken to start
        // right below it.
        line = line.substring(0, line.indexOf(",") + 1) + line.substring(line.indexOf("/") + 1);
        line = line.replace("/", ".");
        // The last dot separates the package from the class name.
        line = line.substring(0, line.lastIndexOf(".")) + "," + line.substring(line.lastIndexOf(".") + 1);
        return fromPreformattedDescription(line);
    }


    /**
     * Helper method to print bean description in the format expected by other methods.
     *
     * @return preformatted bean description.
     */
    @Override
    public String toString() {
        // Same layout fromPreformattedDescription parses, so the output can be read back.
        return moduleName + "," + packageName + "," + className;
    }


    /**
     * Read important class names from file and transform it into preformatted description.
     *
     * @param file filename with class names.
     * @return preformatted bean description.
     */
    public static List<BeanDescription> readBeanNames(String file) {
        List<BeanDescription> beanNames = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            // Each line must already be "module,package,Class"; a blank or short line is reported
            // and skipped.
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                try {
                    beanNames.add(fromPreformattedDescription(line));
                } catch (ArrayIndexOutOfBoundsException e) {
                    System.out.println("Skipping line of " + file + ": " + line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or unreadable file is reported and yields the entries read so far, possibly
        // none.
        return beanNames;
    }


    /**
     * Helper method to compare 2 beans by their className and packageName params.
     *
     * @param bean the reference object with which to compare.
     * @return true if bean is the same as the argument;
     */
    @Override
    public boolean equals(Object bean) {
        // Module name is not compared, so beans from different modules with the same package and
        // class are equal; List.contains in compareReport depends on this.
        return bean != null &&
                bean.getClass() == getClass() &&
                className.equals(((BeanDescription) bean).className) &&
                packageName.equals(((BeanDescription) bean).packageName);
    }
}
