/*
 * Maps the log label found in a cache listing to a log type holding a drawable icon id. fromLabel
 * matches whole labels exactly and returns UNSPECIFIED for any other text.
 */
package net.zalderia.tint.cache;

import net.zalderia.tint.R;

public enum LogType {

    UNSPECIFIED(R.drawable.l0, R.string.log_type_unspecified, 0),
    COMMENT(R.drawable.l1, R.string.log_type_comment, 0xFF2196F3),
    FOUND(R.drawable.l2, R.string.log_type_found, 0xFFFBC02D),
    NOT_FOUND(R.drawable.l3, R.string.log_type_not_found, 0xFF0D47A1),
    MAINTENANCE(R.drawable.l4, R.string.log_type_maintenance, 0xFF43A047),
    MAINTENANCE_REQUEST(R.drawable.l5, R.string.log_type_maintenance_request, 0xFFE53935),
    ARCHIVING_REQUEST(R.drawable.l6, R.string.log_type_archiving_request, 0xFFE53935);

    public int iconResId;

    LogType(int icon, int name, int rgb) {
        iconResId = icon;
    }

    /**
     * LogEntry passes the second &nbsp;-separated header field here; text with extra spaces or a
     * different case falls to UNSPECIFIED, and null throws NullPointerException.
     */
    static LogType fromLabel(String text) {
        switch(text) {
            case "kommenteeris": return COMMENT;
            case "leidis": return FOUND;
            case "ei leidnud": return NOT_FOUND;
            case "hooldas": return MAINTENANCE;
            case "soovis hooldamist": return MAINTENANCE_REQUEST;
            case "soovis arhiveerimist": return ARCHIVING_REQUEST;
            default: return UNSPECIFIED;
        }
    }
}
