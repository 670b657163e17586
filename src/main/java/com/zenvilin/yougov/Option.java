/*
 * Holds one answer option with its id and text, plus a selection flag that lock() freezes. It also
 * holds result figures: one weighted result, results per demographic type and name in nested
 * SparseArrays, and results against other options in a map keyed by the Option itself. Missing
 * results read as 0.
 */
package com.zenvilin.yougov;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class Option {
    public int id;
    public String text;

    private boolean selected = false;
    private boolean locked = false;

    private float weighted_result = 0;
    private SparseArray<SparseArray<Float>> demographic_results;
    /**
     * Option doesn't override equals or hashCode, so this map matches keys by instance.
     */
    private Map<Option,Float> slice_results;

    public Option(int option_id, String option_text) {
        id = option_id;
        text = option_text;

        demographic_results = new SparseArray<SparseArray<Float>>();
        slice_results = new HashMap<Option,Float>();
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public boolean isLocked() {
        return locked;
    }

    //getters
    public float getWeightedResult() {
        return weighted_result;
    }

    public float getDemographicResult(int demo_type_index, int demo_name_index) {
        // Reads by position in the sparse arrays' key order, while setDemographicResult writes by
        // id; a missing inner array or value gives 0.
        return demographic_results.valueAt(demo_type_index) == null || demographic_results.valueAt(demo_type_index).valueAt(demo_name_index) == null ? 0 : demographic_results.valueAt(demo_type_index).valueAt(demo_name_index);
    }

    public float getSliceResult(Option sliced_option) {
        return slice_results.get(sliced_option) == null ? 0 : slice_results.get(sliced_option);
    }

    //setters
    public void setWeightedResult(float result) {
        weighted_result = result;
    }

    public void setDemographicResult(int demo_type_id, int demo_name_id, float result) {
        // The inner array for a demographic type is created when its first result arrives.
        if(demographic_results.get(demo_type_id) == null) {
            demographic_results.put(demo_type_id, new SparseArray<Float>());
        }
        demographic_results.get(demo_type_id).put(demo_name_id, result);
    }

    public void setSliceResult(Option sliced_option, float result) {
        slice_results.put(sliced_option, result);
    }

    //selection methods
    public boolean select() {
        boolean success = true;
        // While locked, select and deselect leave the flag unchanged and return false.
        if(locked) {
            success = false;
        } else {
            selected = true;
        }

        return(success);
    }

    public boolean deselect() {
        boolean success = false;
        if(!locked) {
            selected = false;
            success = true;
        }

        return(success);
    }

    public boolean isSelected() {
        return(selected);
    }
}
