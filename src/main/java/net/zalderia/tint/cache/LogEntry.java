package net.zalderia.tint.cache;

import app.log.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One log of a cache listing, parsed from its HTML fragment.
 */
public class LogEntry {
    public LogType type;
    public String text;
    public Date date;
    String userName;

    /**
     * Parses the text entry of the cache log.
     *
     * @param log_entry log entry in cache listing.
     */
    public LogEntry(String log_entry) {
        // The entry must contain "<b>". Without it, substring(-1) throws.
        String trimmed = log_entry.trim();
        String param = trimmed.substring(trimmed.indexOf("<b>"))
                .replaceAll("<div[^>]*>", "")
                .replaceAll("</div>", "")
                .replaceAll("<a[^>]*>", "")
                .replaceAll("</a>", "")
                .replaceAll("<b>","")
                .replaceAll("</b>","")
                .replaceAll("<p>","")
                .replaceAll("</p>","")
                .replaceAll("<br */>","");
        // The header runs up to and including the first "]". It must split into at least three
        // &nbsp;-separated fields, or fields[1] or fields[2] throws.
        int i = param.indexOf("]") + 1;
        // header fields: date, log type, user name
        String[] fields = param.substring(0, i).split("&nbsp;");
        param = param.substring(i);
        // Day, Estonian month name and year become dd.MM.yyyy. For example, " 5 mai 2019" becomes
        // "05.05.2019".
        String dateText = fields[0].replace("<b>","")
                .replace("</b>", "")
                .replace(" jaanuar ", ".01.")
                .replace(" veebruar ", ".02.")
                .replace(" märts ", ".03.")
                .replace(" aprill ", ".04.")
                .replace(" mai ", ".05.")
                .replace(" juuni ", ".06.")
                .replace(" juuli ", ".07.")
                .replace(" august ", ".08.")
                .replace(" september ", ".09.")
                .replace(" oktoober ", ".10.")
                .replace(" november ", ".11.")
                .replace(" detsember ", ".12.")
                .replace(" ", "0");
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            date = format.parse(dateText);
        } catch (ParseException e) {
            // If parsing fails, date stays null.
            Log.warn(e);
        }
        String typeText = fields[1];
        type = LogType.fromLabel(typeText);
        // The premium icon is shown as a star.
        userName = fields[2].replace("<img alt=\"\" src=\"/ug/premium.png\" />",
                "<span style=\"color:#fbc02d\">\u2605</span>");

        // make relative image links absolute
        text = param
                .replaceAll("<img", "<br><img")
                .replaceAll("src=\"/thumbs/", "src=\"https://www.geopeitus.ee/thumbs/")
                .replaceAll("href=\"/pic/", "href=\"https://www.geopeitus.ee/pic/");
    }
}
