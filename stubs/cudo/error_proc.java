// Stand-in for the cudo player library's error text lookup: the name of the error message.
package cudo;

public class error_proc {
    public static String _get_string(int err) {
        return err >= 0 && err < msg.values().length ? msg.values()[err].name() : "ERR_UNKNOWN";
    }
}
