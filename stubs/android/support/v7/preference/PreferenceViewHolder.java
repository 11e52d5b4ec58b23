/*
 * Stand-in for the support library's PreferenceViewHolder, which no package registry serves: it
 * finds the views of a preference's layout.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    public View findViewById(int id) {
        // Looks the view up on every call; the support library's class caches found views.
        return itemView.findViewById(id);
    }
}
