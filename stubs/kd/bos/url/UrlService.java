// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return "http://localhost/ierp";
    }
}
