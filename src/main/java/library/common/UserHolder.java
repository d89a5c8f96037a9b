package library.common;

/**
 * Name of the signed-in user, set when the main screen resumes.
 */
public class UserHolder {

    private static String username;

    public static void setUsername(String name) {
        username = name;
    }
}
