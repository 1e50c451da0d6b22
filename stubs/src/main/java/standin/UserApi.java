/*
 * Stand-in for the app's backend (the "ajwebsite"/"website" user API): registered users, the
 * codes issued per phone (printed to the log in place of the SMS) and the user records behind the
 * tokens. State lives in memory for the life of the server.
 */
package standin;

public class UserApi {
    static void register(StandInServer server) {
    }
}
