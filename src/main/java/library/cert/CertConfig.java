package library.cert;

/**
 * Cert server settings; baseUrl is set at start (WelcomeActivity).
 */
public class CertConfig {
    public static String baseUrl = "https://cert.service.example";
}
