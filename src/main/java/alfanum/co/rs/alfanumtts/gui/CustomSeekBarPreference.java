/*
 * A SeekBarPreference whose title is restyled each time its row is bound: the text size comes from
 * the same integer resource used by the checkbox preference, and a 5-pixel left padding is
 * applied. The four constructors just pass through to the superclass and keep the context for that
 * lookup.
 */
package alfanum.co.rs.alfanumtts.gui;

import alfanum.co.rs.alfanumtts.mne.R;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

@SuppressWarnings("unused")
public class CustomSeekBarPreference extends SeekBarPreference {

    public final Context context;

    public CustomSeekBarPreference(Context context) {
        super(context);
        this.context = context;
    }

    public CustomSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public CustomSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    @Override
    public final void onBindViewHolder(
            PreferenceViewHolder holder
    ) {
        super.onBindViewHolder(holder);

        // Runs after super.onBindViewHolder, so these values replace the defaults the base binding
        // set on the title.
        TextView title = (TextView) holder.findViewById(android.R.id.title);

        // A resource value of 16, for example, becomes 16sp, because setTextSize(float) is in
        // scaled pixels; the padding is in plain pixels.
        title.setTextSize(context.getResources().getInteger(R.integer.pref_title_font_size));
        title.setPadding(5, 0, 0, 0);
    }
}
