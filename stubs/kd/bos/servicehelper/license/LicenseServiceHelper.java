// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.servicehelper.license;

/** Licences: the stand-in holds none, so every check answers that there is no licence. */
public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult();
    }

    public static class LicenseCheckResult {
        public Boolean getHasLicense() {
            return Boolean.FALSE;
        }
    }
}
