/*
 * Fills a detail list for the cache held in App.currentCache. Row 0 shows its description card,
 * row 1 a summary of log counts with filter chips, and each later row one entry of filteredLogs.
 * Description and log HTML are parsed into spans, and each embedded image gets a click span that
 * opens ImageActivity with the full-size picture. The filter chips write the global App.show*
 * flags and call applyFilters, which rebuilds filteredLogs and refreshes the list, so applyFilters
 * must run once before any log rows appear. The hint is shown rotated, and each tap toggles it
 * between hidden and readable.
 */
package net.zalderia.tint.cache;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.log.Log;

import net.zalderia.tint.App;
import net.zalderia.tint.CacheActivity;
import net.zalderia.tint.CoordinateFormat;
import net.zalderia.tint.ImageActivity;
import net.zalderia.tint.LambertConformalPoint;
import net.zalderia.tint.R;

public class CacheDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held weakly, so the adapter does not keep the activity from being collected; each use calls
     * get() at that moment.
     */
    private WeakReference<CacheActivity> activityRef;

    public CacheDetailAdapter(CacheActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Parses htmlText with images fetched by HtmlImageGetter for tv, then copies the plain text
     * and every span, with the same ranges and flags, into a new SpannableString. Each ImageSpan
     * also gets a ClickableSpan over its range, so a tap on an inline thumbnail opens the full
     * image. The taps only arrive because callers set LinkMovementMethod on the view.
     */
    private Spannable buildSpannedHtml(final AppCompatTextView tv, String htmlText) {
        Html.ImageGetter imageGetter = new HtmlImageGetter(activityRef.get(), tv);
        final Spannable spanned;
        // FROM_HTML_MODE_LEGACY on API 24 and up parses the same way as the older overload used
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = (Spannable) Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
        } else {
            // noinspection deprecation
            spanned = (Spannable) Html.fromHtml(htmlText, imageGetter, null);
        }
        final SpannableString spannedString = new SpannableString(spanned.toString());
        for (final Object span: spanned.getSpans(0, spanned.length(), Object.class)) {
            int spanStart = spanned.getSpanStart(span);
            int spanEnd = spanned.getSpanEnd(span);
            int spanFlags = spanned.getSpanFlags(span);
            spannedString.setSpan(span, spanStart, spanEnd, spanFlags);
            if (span instanceof ImageSpan) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Maps a thumbnail source to the full picture by replacing "/thumbs/t", so
                        // "/thumbs/t42.jpg" becomes "/pic/42.jpg"; an image span with no source
                        // throws here.
                        String src = Objects.requireNonNull(((ImageSpan) span).getSource()).replace("/thumbs/t", "/pic/");
                        Log.info("src=\"" + src + "\"");
                        CacheActivity activity = activityRef.get();
                        Intent intent = new Intent(activity, ImageActivity.class);
                        intent.putExtra("imageUrl", src);
                        activity.startActivity(intent);
                    }
                };
                // Uses the ImageSpan's own range and flags, so both spans cover exactly the same
                // characters.
                spannedString.setSpan(clickableSpan, spanStart, spanEnd, spanFlags);
            }
        }
        return spannedString;
    }

    /**
     * Parses HTML with no image getter or tag handler, choosing the API 24 overload where
     * available; it is used for the log header.
     */
    private Spanned fromHtmlCompat(String htmlText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            // noinspection deprecation
            return Html.fromHtml(htmlText);
        }
    }

    // Rotates letters by 13 and digits by 5; applying it twice restores the original text.
    private String rotateHint(CharSequence hint) {
        // For example "Ab 7" becomes "No 2": A gives (0+13)%26=13, which is N; b gives 1+13=14,
        // which is o; 7 gives (7+5)%10=2. Spaces and all other characters pass through unchanged.
        StringBuilder newHint = new StringBuilder();
        for (int i = 0; i < hint.length(); ++i) {
            int c = (int) hint.charAt(i);
            int o;
            if (c >= 'A' && c <= 'Z') {
                o = (c - 'A' + 13) % 26;
                newHint.append((char) ('A' + o));
            } else if (c >= 'a' && c <= 'z') {
                o = (c - 'a' + 13) % 26;
                newHint.append((char) ('a' + o));
            } else if (c >= '0' && c <= '9') {
                o = (c - '0' + 5) % 10;
                newHint.append((char) ('0' + o));
            } else {
                newHint.append((char) c);
            }
        }
        return newHint.toString();
    }

    @Override
    public int getItemCount() {
        // With no cache loaded the list is empty.
        if (App.currentCache == null) {
            return 0;
        }
        // Before applyFilters has run there are no log rows, only the description and summary
        // rows.
        if (App.currentCache.filteredLogs == null) {
            return 2;
        }
        // Two fixed rows come first, so the log at list position p is filteredLogs[p - 2].
        return App.currentCache.filteredLogs.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the description, 1 the summary and 2 every log row; onCreateViewHolder and
        // onBindViewHolder both rely on this mapping.
        return (position >= 2) ? 2 : position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cache_description_item, parent, false);
            return new CacheViewHolder(view);
        }
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cache_log_summary_item, parent, false);
            return new SummaryViewHolder(view);
        }
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cache_log_item, parent, false);
        // The log layout's root must be a CardView, or this cast fails.
        return new LogViewHolder((CardView) view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Resolved once per bind; the click listeners created below capture this activity.
        final CacheActivity activity = activityRef.get();
        if (position == 0) {
            CacheViewHolder holder1 = (CacheViewHolder) holder;
            GeoCache cache = App.currentCache;
            // Status
            if (cache.found || !cache.available || cache.archived) {
                // Found takes precedence over archived, which takes precedence over unavailable.
                // The text is green only when the cache is found and red otherwise.
                holder1.statusView.setText(cache.found ? R.string.cache_found : (cache.archived ? R.string.cache_archived : R.string.cache_unavailable));
                holder1.statusView.setTextColor(ContextCompat.getColor(activity, App.currentCache.found ? R.color.material_green_600 : R.color.material_red_600));
                holder1.statusView.setVisibility(View.VISIBLE);
            }
            else {
                // Hidden explicitly because a reused holder may still show an earlier status.
                holder1.statusView.setVisibility(View.GONE);
            }
            // Time and placed by
            holder1.timeAndPlacedByView.setText(activity.getString(R.string.cache_time_and_placed_by,
                    new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(App.currentCache.placedDate), cache.placedBy, cache.ownerName));
            // Difficulty, terrain & size
            holder1.difficultyView.setText(activity.getString(R.string.cache_info,
                    App.currentCache.difficulty, App.currentCache.terrain, activity.getString(App.currentCache.size.stringResId)));
            // Location
            Location location = App.currentCache.getLocation();
            LambertConformalPoint positionInfo = App.currentCache.getPositionInfo();
            // Each coordinate is formatted three ways (format index 0, 1 and 2), latitude before
            // longitude, filling six placeholders. The projected northing and easting follow, cast
            // to int, which drops any fraction.
            holder1.locationView.setText(activity.getString(R.string.cache_location,
                    CoordinateFormat.formatCoordinate(location.getLatitude(), 0),
                    CoordinateFormat.formatCoordinate(location.getLongitude(), 0),
                    CoordinateFormat.formatCoordinate(location.getLatitude(), 1),
                    CoordinateFormat.formatCoordinate(location.getLongitude(), 1),
                    CoordinateFormat.formatCoordinate(location.getLatitude(), 2),
                    CoordinateFormat.formatCoordinate(location.getLongitude(), 2),
                    (int) positionInfo.northing,
                    (int) positionInfo.easting));
            // Geopeitus link
            SpannableString spannableString = new SpannableString(String.format(Locale.getDefault(), "GE%05d", App.currentCache.numericId));
            // The id is zero-padded to five digits, so numericId 42 shows as GE00042; the whole
            // label is one click span that opens the cache's web page.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Reads App.currentCache when tapped, not when bound, so it opens whichever
                    // cache is current at that time.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.geopeitus.ee/aare/" + App.currentCache.numericId));
                    activity.startActivity(intent);
                }
            };
            // Taps reach this span through the LinkMovementMethod set on gpLinkView in
            // CacheViewHolder.
            spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder1.gpLinkView.setText(spannableString);
            // Geocaching.com link
            if (!App.currentCache.waypointCode.isEmpty()) {
                // Skipped for an empty code; waypointCode must be non-null to reach here.
                spannableString = new SpannableString(App.currentCache.waypointCode);
                clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://coord.info/" + App.currentCache.waypointCode));
                        activity.startActivity(intent);
                    }
                };
                spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder1.gcLinkView.setText(spannableString);
            }
            // Edit location button
            DrawableCompat.setTint(holder1.editLocationButton.getDrawable(), ContextCompat.getColor(activityRef.get(), App.currentCache.highlighted ? R.color.material_green_600 : R.color.material_gray_050));
            // Description
            String description = App.currentCache.description.replaceAll("<p>", "").replaceAll("</p>", "<br>");
            // Paragraph tags become line breaks: "<p>a</p><p>b</p>" turns into "a<br>b<br>", and
            // this drops the single trailing "<br>" to give "a<br>b" with no blank line at the
            // end.
            if (description.endsWith("<br>")) {
                description = description.substring(0, description.length() - "<br>".length());
            }
            Spannable spanned = buildSpannedHtml(holder1.descriptionView, description);
            holder1.descriptionView.setText(spanned);
            // Needed for the image click spans added by buildSpannedHtml, and any link spans, to
            // receive taps.
            holder1.descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
            if (App.currentCache.imageIds != null) {
                // Cleared first, so rebinding this holder does not append a second set of
                // thumbnails.
                holder1.imagesLayout.removeAllViews();
                for (final Integer id: App.currentCache.imageIds) {
                    ImageView imageView = new AppCompatImageView(activity);
                    imageView.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    imageView.setPadding(0, 0, 5, 5);
                    // The same id yields the thumbnail URL here and the full-size picture URL in
                    // the click handler.
                    String url = "https://www.geopeitus.ee/thumbs/t" + id + ".jpg";
                    // Picasso loads asynchronously and fills the view when the image arrives.
                    Picasso.get().load(url).into(imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, ImageActivity.class);
                            intent.putExtra("imageUrl", "https://www.geopeitus.ee/pic/" + id + ".jpg");
                            activity.startActivity(intent);
                        }
                    });
                    holder1.imagesLayout.addView(imageView);
                }
            }
            // Hint
            if (App.currentCache.hint != null && !App.currentCache.hint.isEmpty()) {
                // Stored "<br>" tags become newlines, and the text is then rotated so it starts
                // hidden. The tap listener in CacheViewHolder rotates it back and forth.
                holder1.hintView.setText(rotateHint(App.currentCache.hint.replaceAll("<br>", "\n")));
                holder1.hintView.setVisibility(View.VISIBLE);
            }
        }
        else if (position == 1) {
            SummaryViewHolder holder1 = (SummaryViewHolder) holder;
            // Each count is formatted with the default locale.
            holder1.foundChip.setText(String.format(Locale.getDefault(), "%d", App.currentCache.foundCount));
            holder1.notFoundChip.setText(String.format(Locale.getDefault(), "%d", App.currentCache.notFoundCount));
            holder1.commentChip.setText(String.format(Locale.getDefault(), "%d", App.currentCache.commentCount));
            holder1.maintenanceChip.setText(String.format(Locale.getDefault(), "%d", App.currentCache.maintenanceCount));
            holder1.maintenanceRequestChip.setText(String.format(Locale.getDefault(), "%d", App.currentCache.maintenanceRequestCount));
            holder1.archivingRequestChip.setText(String.format(Locale.getDefault(), "%d", App.currentCache.archivingRequestCount));
        }
        else {
            LogViewHolder holder1 = (LogViewHolder) holder;
            // Offset by the two fixed rows above the logs.
            LogEntry log = App.currentCache.filteredLogs.get(position - 2);
            holder1.iconView.setImageResource(log.type.iconResId);
            // The header string is filled with the date and user name, then parsed as HTML.
            holder1.headerView.setText(fromHtmlCompat(activity.getString(R.string.log_header,
                    new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(log.date), log.userName)));
            Spannable logText = buildSpannedHtml(holder1.textView, log.text);
            holder1.textView.setText(logText);
            holder1.textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Rebuilds App.currentCache.filteredLogs from logs. A log is kept when two things hold: the
     * search query is empty or occurs in its lowercased user name or text, and the App.show* flag
     * for its type is set. A type outside the six listed is never kept. The query itself is not
     * lowercased, so matching ignores case only if the query is already lowercase.
     * App.currentCache and its logs must be non-null.
     */
    public void applyFilters() {
        List<LogEntry> filteredLogs = new ArrayList<>();
        for (LogEntry log: App.currentCache.logs) {
            if ((App.searchQuery.isEmpty() || log.userName.toLowerCase().contains(App.searchQuery) || log.text.toLowerCase().contains(App.searchQuery)) &&
                    ((log.type == LogType.FOUND && App.showFound) ||
                            (log.type == LogType.NOT_FOUND && App.showNotFound) ||
                            (log.type == LogType.COMMENT && App.showComment) ||
                            (log.type == LogType.MAINTENANCE && App.showMaintenance) ||
                            (log.type == LogType.MAINTENANCE_REQUEST && App.showMaintenanceRequest) ||
                            (log.type == LogType.ARCHIVING_REQUEST && App.showArchivingRequest))
            ) {
                filteredLogs.add(log);
            }
        }
        App.currentCache.filteredLogs = filteredLogs;
        // Refreshes every row, since getItemCount changes with the list size.
        notifyDataSetChanged();
    }

    /**
     * Holds the description row's views; listeners that do not depend on the bound data are
     * attached once here.
     */
    final class CacheViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView statusView;
        AppCompatTextView timeAndPlacedByView;
        AppCompatTextView difficultyView;
        AppCompatTextView locationView;
        AppCompatTextView gpLinkView;
        AppCompatTextView gcLinkView;
        FloatingActionButton editLocationButton;
        AppCompatTextView descriptionView;
        LinearLayoutCompat imagesLayout;
        AppCompatTextView hintView;

        CacheViewHolder(View view) {
            super(view);
            statusView = view.findViewById(R.id.cache_status);
            timeAndPlacedByView = view.findViewById(R.id.cache_time_and_placed_by);
            difficultyView = view.findViewById(R.id.cache_difficulty);
            locationView = view.findViewById(R.id.cache_location);
            gpLinkView = view.findViewById(R.id.cache_gp_link);
            // Set here so the click spans added during binding respond to taps.
            gpLinkView.setMovementMethod(LinkMovementMethod.getInstance());
            gcLinkView = view.findViewById(R.id.cache_gc_link);
            gcLinkView.setMovementMethod(LinkMovementMethod.getInstance());
            editLocationButton = view.findViewById(R.id.cache_edit_location);
            editLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the location entry dialog through the activity's fragment manager.
                    new LocationEntryFragment().show(activityRef.get().getSupportFragmentManager(), "dialog");
                }
            });
            descriptionView = view.findViewById(R.id.cache_description);
            imagesLayout = view.findViewById(R.id.cache_images);
            hintView = view.findViewById(R.id.cache_hint);
            // Each tap applies rotateHint to the current text, and because rotation undoes itself,
            // taps alternate between hidden and readable.
            hintView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCompatTextView tv = (AppCompatTextView) v;
                    tv.setText(rotateHint(tv.getText()));
                }
            });
        }
    }

    /**
     * Holds the log summary row. Each chip copies its checked state into a global App flag and
     * reapplies the filters, so the list updates on every toggle.
     */
    final class SummaryViewHolder extends RecyclerView.ViewHolder {
        Chip foundChip;
        Chip notFoundChip;
        Chip commentChip;
        Chip maintenanceChip;
        Chip maintenanceRequestChip;
        Chip archivingRequestChip;
        FloatingActionButton addLogButton;

        SummaryViewHolder(View view) {
            super(view);
            foundChip = view.findViewById(R.id.log_found_chip);
            foundChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the checked state after the click has toggled the chip.
                    App.showFound = ((Chip)v).isChecked();
                    applyFilters();
                }
            });
            notFoundChip = view.findViewById(R.id.log_not_found_chip);
            notFoundChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.showNotFound = ((Chip)v).isChecked();
                    applyFilters();
                }
            });
            commentChip = view.findViewById(R.id.log_comment_chip);
            commentChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.showComment = ((Chip)v).isChecked();
                    applyFilters();
                }
            });
            maintenanceChip = view.findViewById(R.id.log_maintenance_chip);
            maintenanceChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.showMaintenance = ((Chip)v).isChecked();
                    applyFilters();
                }
            });
            maintenanceRequestChip = view.findViewById(R.id.log_maintenance_request_chip);
            maintenanceRequestChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.showMaintenanceRequest = ((Chip)v).isChecked();
                    applyFilters();
                }
            });
            archivingRequestChip = view.findViewById(R.id.log_archiving_request_chip);
            archivingRequestChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.showArchivingRequest = ((Chip)v).isChecked();
                    applyFilters();
                }
            });
            addLogButton = view.findViewById(R.id.add_log);
            addLogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the log entry dialog through the activity's fragment manager.
                    new LogEntryFragment().show(activityRef.get().getSupportFragmentManager(), "dialog");
                }
            });
        }
    }

    /**
     * Holds one log card's type icon, header and body text.
     */
    final class LogViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView iconView;
        AppCompatTextView headerView;
        AppCompatTextView textView;

        LogViewHolder(CardView view) {
            super(view);
            iconView = view.findViewById(R.id.log_icon);
            headerView = view.findViewById(R.id.log_header);
            textView = view.findViewById(R.id.log_text);
        }
    }
}
