package library.util;

/**
 * Checks of typed-in account names.
 */
public class ValidateUtils {

    // a Xuexin account: mobile number, e-mail address or ID card number
    public static boolean isValidAccount(String account) {
        return account.matches("1\\d{10}")
                || account.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")
                || account.matches("\\d{17}[\\dXx]");
    }
}
