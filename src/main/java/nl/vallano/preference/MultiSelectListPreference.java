/*
 * Presents a checkbox dialog over a list of entries and stores the chosen entry values as one
 * string in the shared preferences. The entries and values come from XML attributes. When the
 * dialog is built, the current selection is mapped onto a checked array by value index, and clicks
 * flip that array. The positive button counts the ticks against the minimum and maximum before it
 * lets the dialog close. On a positive close the ticked values become a set; if the change
 * listener accepts it, setValues keeps it and writes it to storage.
 */
package nl.vallano.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nl.vallano.rotate.R;

public class MultiSelectListPreference extends DialogPreference {
    public CharSequence[] entries;
    public CharSequence[] entryValues;
    /**
     * Last set handed to setValues; it seeds the ticked boxes each time the dialog is built.
     */
    public Set<String> selectedValues;
    /**
     * Parallel to entryValues: index i is true when value i is ticked. It is created anew in
     * onPrepareDialogBuilder, so onDialogClosed depends on a dialog having been built first.
     */
    private boolean[] checked;
    public int minimumSelected = 0;
    /**
     * Integer.MAX_VALUE means no upper limit; the alert text chosen in showDialog tests for
     * exactly this value.
     */
    private int maximumSelected = Integer.MAX_VALUE;

    @SuppressWarnings("unused")
    public MultiSelectListPreference(Context context) {
        super(context, null);
    }

    public MultiSelectListPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The attributes are read back by their position in this array, so index 0 is entries and
        // index 1 is entryValues.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, new int[]{
                android.R.attr.entries,
                android.R.attr.entryValues,
        }, 0, 0);
        entries = typedArray.getTextArray(0);
        entryValues = typedArray.getTextArray(1);
        typedArray.recycle();
    }

    public final void setValues(Set<String> set) {
        this.selectedValues = set;
        persistStringSet(set);
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        if (this.entries == null || this.entryValues == null) {
            throw new IllegalStateException("FixedMultiSelectListPreference requires an entries array and an entryValues array.");
        }
        // Selected values not found among entryValues are skipped, so a stale stored value ticks
        // nothing. Example: entryValues {a, b, c} and selection {c, x} gives {false, false, true}.
        this.checked = new boolean[this.entryValues.length];
        List<CharSequence> valueList = Arrays.asList(this.entryValues);
        if (this.selectedValues != null) {
            for (String value : this.selectedValues) {
                int index = valueList.indexOf(value);
                if (index != -1) {
                    this.checked[index] = true;
                }
            }
        }
        builder.setMultiChoiceItems(this.entries, this.checked, new DialogInterface.OnMultiChoiceClickListener() {
            public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
                MultiSelectListPreference.this.checked[which] = isChecked;
            }
        });
    }

    protected void showDialog(Bundle bundle) {
        super.showDialog(bundle);
        final AlertDialog dialog = (AlertDialog) getDialog();
        // Replacing the positive button's listener after the dialog is shown keeps the dialog open
        // when the count is out of range; the default handler would dismiss it on any click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                int counter = 0;
                for (int i = 0; i < MultiSelectListPreference.this.entryValues.length; i++) {
                    if (MultiSelectListPreference.this.checked[i])
                        counter++;
                }
                if (counter < minimumSelected || counter > maximumSelected) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setPositiveButton(R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialog_alert_title);
                    // Only a minimum set gives the minimum text, only a maximum set gives the
                    // maximum text, and both give the range text. Example: minimum 2, no maximum
                    // and one box ticked shows the minimum message with 2.
                    if (minimumSelected > 0 && maximumSelected == Integer.MAX_VALUE)
                        builder.setMessage(getContext().getString(R.string.multiselect_minimum, minimumSelected));
                    else if (minimumSelected == 0 && maximumSelected < Integer.MAX_VALUE)
                        builder.setMessage(getContext().getString(R.string.multiselect_maximum, maximumSelected));
                    else
                        builder.setMessage(getContext().getString(R.string.multiselect_minmax, minimumSelected, maximumSelected));
                    builder.show();
                } else {
                    // Recording the positive button before dismissing makes the dismissal report a
                    // positive result to onDialogClosed.
                    MultiSelectListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
            }
        });
    }

    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && this.entryValues != null) {
            Set<String> values = new HashSet<>();
            for (int i = 0; i < this.entryValues.length; i++) {
                if (this.checked[i]) {
                    values.add(this.entryValues[i].toString());
                }
            }
            // The new set is stored only if the change listener accepts it; otherwise the old
            // selection stays.
            if (callChangeListener(values)) {
                setValues(values);
            }
        }
    }

    /**
     * The default comes from a string array resource; a missing array yields an empty set.
     */
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        CharSequence[] textArray = typedArray.getTextArray(index);
        Set<String> values = new HashSet<>();
        if (textArray != null) {
            for (CharSequence charSequence : textArray) {
                values.add(charSequence.toString());
            }
        }
        return values;
    }

    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        Set set = (Set) defaultValue;
        // When restoring, the current selection's string form is the fallback if nothing is stored
        // yet.
        setValues(restorePersistedValue ? getPersistedStringSet(this.selectedValues) : set);
    }

    // The set is stored as a single string in the form of Set.toString(), e.g. "[a, b]".
    public Set<String> getPersistedStringSet(Set<String> set) {
        // Parsing strips the outer brackets and splits on comma plus space, so "[a, b]" becomes
        // the sorted set {a, b}, while "[]" or a missing entry gives an empty set.
        String string = getSharedPreferences().getString(getKey(), set != null ? set.toString() : null);
        if (string != null && !string.equals("[]")) {
            return new TreeSet<>(Arrays.asList(string.substring(1, string.length() - 1).split(", ")));
        }
        return new TreeSet<>();
    }

    public boolean persistStringSet(Set<String> set) {
        // While persisting is on, a set equal to the stored one is not written again; the method
        // returns false in every case.
        if (!shouldPersist() || ! set.equals(getPersistedStringSet(null))) {
            SharedPreferences.Editor editor = getEditor();
            editor.putString(getKey(), set.toString());
            editor.commit();
        }
        return false;
    }

    protected Parcelable onSaveInstanceState() {
        // Instance state adds nothing of its own here; a preference with persistence turned off is
        // rejected with an exception.
        if (!isPersistent()) {
            throw new IllegalStateException("Must always be persistent");
        }
        return super.onSaveInstanceState();
    }
}
