/**
 * Stand-in for the licence service, which can't be had here: it always refuses, with an answer
 * that is never the expected one.
 */
public class LicenseChecker {

    public String checkLicense(String key, String secret, String owner) {
        return "refused";
    }
}
