/*
 * Compares a runtime version string, read from a system property, against a required version, and
 * classifies the VM from another property. Both property readers fall back to false or -1 when a
 * SecurityException blocks the read. The comparison turns each string into integer parts with
 * parseVersion and compares them part by part.
 */
package app.util;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Checks the runtime's version and platform.
 */
public class VersionCheck {


    /**
     * Returns true if the version read from the system properties is at least cmpVersion
     */
    public static boolean matchesJavaVersion(String cmpVersion) {
        try {
            String propVal = System.getProperty("");

            return isVersionAtLeast(propVal, cmpVersion);
        } catch (SecurityException se) {
            return false;
        }
    }

    /**
     * Classifies the VM by name: 0 or 1 for the two known kinds, -1 otherwise.
     */
    public static int getPlatform() {
        try {
            String prop = System.getProperty("");
            if (prop.indexOf("") != -1 || prop.indexOf("") != -1) {
                return 0;
            } else if (prop.indexOf("") != -1 || prop.indexOf("") != -1) {
                return 1;
            } else {
                return -1;
            }
        } catch (SecurityException se) {
            return -1;
        }
    }


    public static boolean isVersionAtLeast(String curVersion, String cmpVersion) {


        // A null on either side, or any part that is not a number (a NumberFormatException from
        // parseVersion), yields false instead of an error.
        if (curVersion == null || cmpVersion == null) return false;

        int[] curVerNumbs = null;
        int[] cmpVerNumbs = null;
        try {
            curVerNumbs = parseVersion(curVersion);
            cmpVerNumbs = parseVersion(cmpVersion);
        } catch (NumberFormatException nfe) {
            return false;
        }
        // Parts are compared left to right, up to the shorter length, and the first difference
        // decides. Example: parts {1,4,2} against {1,3} give 1=1, then 4>3, so the result is true.
        // If all shared parts match, any extra parts are ignored, so {1,4} counts as at least
        // {1,4,2}.
        int minLth = Math.min(curVerNumbs.length, cmpVerNumbs.length);
        for (int i = 0; i < minLth; i++) {
            if (curVerNumbs[i] < cmpVerNumbs[i]) {
                return false;
            } else if (curVerNumbs[i] > cmpVerNumbs[i]) {
                return true;
            }
        }
        return true;
    }

    /**
     * Splits a version string into its numeric parts
     */
    private static int[] parseVersion(String s) throws NumberFormatException {
        Vector nums = new Vector();
        StringTokenizer st = new StringTokenizer(s, "", false);

        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            StringTokenizer st2 = new StringTokenizer(tok, "", false);
            while (st2.hasMoreTokens()) {
                nums.addElement(st2.nextToken());
            }
        }

        // Each collected token must parse as a decimal int; otherwise the NumberFormatException
        // reaches isVersionAtLeast.
        int[] data = new int[nums.size()];
        for (int i = 0; i < nums.size(); i++) {
            data[i] = Integer.parseInt((String) nums.elementAt(i));
        }

        return data;
    }
}
