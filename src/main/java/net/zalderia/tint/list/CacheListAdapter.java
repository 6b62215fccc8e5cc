/*
 * Shows the shared list App.filteredCaches in a RecyclerView, one card per cache. applyFilter
 * rebuilds that list from App.caches using the search query and show flags held in App, sorts it,
 * logs counts per category, updates an optional label and tells the view to redraw. getItemCount
 * and onBindViewHolder then read the list by position. Tapping a card stores the chosen cache in
 * App.currentCache before opening CacheActivity. The activity is held through a weak reference and
 * is fetched again each time it is used.
 */
package net.zalderia.tint.list;

import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.log.Log;
import net.zalderia.tint.App;
import net.zalderia.tint.CacheActivity;
import net.zalderia.tint.ListActivity;
import net.zalderia.tint.R;
import net.zalderia.tint.cache.CacheType;
import net.zalderia.tint.cache.GeoCache;

/**
 * Adapter for the cache list.
 */
public class CacheListAdapter extends RecyclerView.Adapter<CacheListAdapter.CacheViewHolder> {

    /**
     * A weak reference, so the adapter alone does not keep the activity reachable.
     */
    private WeakReference<ListActivity> activityRef;

    public CacheListAdapter(ListActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Holds references to views for one item.
     */
    final class CacheViewHolder extends RecyclerView.ViewHolder {

        AppCompatImageView icon;
        AppCompatTextView nameText;
        AppCompatTextView distanceText;
        AppCompatImageView direction;

        /**
         * Views are looked up once per holder and reused for every cache bound to it.
         */
        CacheViewHolder(CardView itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position indexes App.filteredCaches, so that list must be the
                    // one last shown. applyFilter replaces it and then calls notifyDataSetChanged
                    // to keep the two in step.
                    App.currentCache = App.filteredCaches.get(getAdapterPosition());
                    ListActivity activity = activityRef.get();
                    activity.startActivity(new Intent(activity, CacheActivity.class));
                }
            });
            icon = itemView.findViewById(R.id.cache_icon);
            nameText = itemView.findViewById(R.id.cache_name);
            distanceText = itemView.findViewById(R.id.cache_distance);
            direction = itemView.findViewById(R.id.cache_direction);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the shared list, so it changes whenever App.filteredCaches is
        // reassigned.
        return App.filteredCaches.size();
    }

    /**
     * filterText may be null, and then only the list is rebuilt. Each type counter counts caches
     * that passed the skip rule below, whether or not that type is shown. For example, 10 caches
     * that all pass, 3 of them traditional with showTraditional off, give numTraditional 3 and a
     * filtered size of 7.
     */
    public void applyFilter(AppCompatTextView filterText) {
        List<GeoCache> filtered = new ArrayList<>();

        int numTraditional = 0;
        int numMulti = 0;
        int numUnknown = 0;
        int numWebcam = 0;
        int numVirtual = 0;
        int numEvent = 0;
        int numLocationless = 0;
        int numLetterbox = 0;
        int numWherigo = 0;
        int numFound = 0;
        int numDisabled = 0;
        int numArchived = 0;
        int numOwn = 0;

        for (GeoCache cache : App.caches) {
            // A cache is left out of the list and out of every count in any of these cases: a
            // search query is set and the lowercased name does not contain it; it is found while
            // showFoundCaches is off; it is not available while showUnavailable is off; it is
            // archived while showArchived is off; or it is ownCache while showMine is off. Only the
            // name is lowercased, so App.cacheSearchQuery must already be lowercase to match. An
            // empty query matches every name.
            if ((!App.cacheSearchQuery.isEmpty() && !cache.name.toLowerCase().contains(App.cacheSearchQuery)) ||
                (cache.found && !App.showFoundCaches) ||
                (!cache.available && !App.showUnavailable) ||
                (cache.archived && !App.showArchived) ||
                (cache.ownCache && !App.showMine)
            ) {
                continue;
            }

            // A type that matches none of these nine branches is never added to the list, but it
            // still counts below.
            if (cache.type == CacheType.TRADITIONAL) {
                numTraditional++;
                if (App.showTraditional) {
                    filtered.add(cache);
                }
            } else if (cache.type == CacheType.MULTI) {
                numMulti++;
                if (App.showMulti) {
                    filtered.add(cache);
                }
            } else if (cache.type == CacheType.UNKNOWN) {
                numUnknown++;
                if (App.showUnknown) {
                    filtered.add(cache);
                }
            } else if (cache.type == CacheType.WEBCAM) {
                numWebcam++;
                if (App.showWebcam) {
                    filtered.add(cache);
                }
            } else if (cache.type == CacheType.VIRTUAL) {
                numVirtual++;
                if (App.showVirtual) {
                    filtered.add(cache);
                }
            } else if (cache.type == CacheType.EVENT) {
                numEvent++;
                if (App.showEvent) {
                    filtered.add(cache);
                }
            } else if (cache.type == CacheType.LOCATIONLESS) {
                numLocationless++;
                if (App.showLocationless) {
                    filtered.add(cache);
                }
            } else if (cache.type == CacheType.LETTERBOX) {
                numLetterbox++;
                if (App.showLetterbox) {
                    filtered.add(cache);
                }
            } else if (cache.type == CacheType.WHERIGO) {
                numWherigo++;
                if (App.showWherigo) {
                    filtered.add(cache);
                }
            }

            // These four counters count every cache that passed the skip rule, whatever its type
            // and whether or not it was added.
            if (cache.found) {
                numFound++;
            }
            if (!cache.available) {
                numDisabled++;
            }
            if (cache.archived) {
                numArchived++;
            }
            // App.username must be non-null here. A null placedBy simply does not match. This
            // count uses placedBy, while the skip rule above uses ownCache.
            if (App.username.equals(cache.placedBy)) {
                numOwn++;
            }
        }

        // Sorting uses GeoCache's natural order. The result is a new list that replaces
        // App.filteredCaches and does not change App.caches.
        Collections.sort(filtered);
        App.filteredCaches = filtered;

        // Total counts every loaded cache, including those the skip rule dropped.
        Log.info("Total: " + App.caches.size() + "\n" +
            "traditional: " + numTraditional + "\n" +
            "multi: " + numMulti + "\n" +
            "unknown: " + numUnknown + "\n" +
            "webcam: " + numWebcam + "\n" +
            "virtual: " + numVirtual + "\n" +
            "event: " + numEvent + "\n" +
            "locationless: " + numLocationless + "\n" +
            "letterbox: " + numLetterbox + "\n" +
            "wherigo: " + numWherigo + "\n" +
            "found: " + numFound + "\n" +
            "unavailable: " + numDisabled + "\n" +
            "archived: " + numArchived + "\n" +
            "mine: " + numOwn + "\n" +
            "filtered: " + App.filteredCaches.size()
        );

        ListActivity activity = activityRef.get();
        if (filterText != null) {
            // The label shows the size of the new filtered list through a format string with one
            // number argument.
            filterText.setText(activity.getString(R.string.cache_filter, App.filteredCaches.size()));
        }
        // The whole data set is reported as changed because filtering can shift every position.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(CacheViewHolder holder, int position) {
        // position indexes App.filteredCaches, the same list getItemCount reports.
        GeoCache cache = App.filteredCaches.get(position);
        holder.icon.setImageResource(cache.type.iconResId);
        holder.nameText.setText(cache.name);
        holder.distanceText.setText(cache.formatDistance());
        ListActivity activity = activityRef.get();
        // Found caches show green. Available caches that are not archived show colorPrimary for
        // the name and colorSecondary for the distance. Everything else shows red: unavailable
        // and archived caches.
        holder.nameText.setTextColor(ContextCompat.getColor(activity, cache.found ? R.color.material_green_600 : cache.available && !cache.archived ? R.color.colorPrimary : R.color.material_red_600));
        holder.distanceText.setTextColor(ContextCompat.getColor(activity, cache.found ? R.color.material_green_600 : cache.available && !cache.archived ? R.color.colorSecondary : R.color.material_red_600));

        // Holders are recycled, so the strike-through flag is cleared again for caches that are
        // not archived. Without this, a holder reused from an archived row would keep the line.
        if (cache.archived) {
            holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.distanceText.setPaintFlags(holder.distanceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.distanceText.setPaintFlags(holder.distanceText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // The arrow shows only for a bearing above zero. A bearing of 90 rotates it 90 degrees,
        // while 0 or a negative value hides it. Visibility is set in both branches because holders
        // are reused.
        float deviceBearing = cache.getDeviceBearing();
        if (deviceBearing > 0) {
            holder.direction.setRotation(deviceBearing);
            holder.direction.setVisibility(View.VISIBLE);
        } else {
            holder.direction.setVisibility(View.GONE);
        }
    }

    @Override
    public CacheViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent's context is used so the inflated card takes the list's theme.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The root of list_item must be a CardView, or this cast throws ClassCastException.
        // attachToRoot is false because RecyclerView attaches the view itself.
        CardView view = (CardView) inflater.inflate(R.layout.list_item, parent, false);
        return new CacheViewHolder(view);
    }
}
