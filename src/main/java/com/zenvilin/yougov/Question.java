/*
 * Models one survey question and the answer state of its options. The constructor decodes a type
 * string into a kind plus hidden and split-group flags. setOptions builds the options from JSON
 * and restores any answer saved in the activity's private preferences; clickOption changes
 * selections, and commitAnswer saves the answer and locks the options. The saved answer lives
 * under question_<id>_answer: an int option id for single and split, a JSON array of ids for
 * multi, and plain text for free text. unlockOptions removes that key again.
 */
package com.zenvilin.yougov;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question {
	
	/**
	 * Stays SINGLE when the type string starts with none of the four known prefixes.
	 */
	private Type type = Type.SINGLE;
	/**
	 * True once an answer is committed or a saved answer was restored by setOptions; cleared again
	 * by unlockOptions.
	 */
	private boolean committed = false;
	private boolean hidden = false;
	private boolean first_split = false;
	private boolean second_split = false;
	
	public enum Type {
		SINGLE, MULTI, FREETEXT, SPLIT
	}
	
	public int id;
	public Option[] options;
	public String text;
	public String free_response_answer = "";
	
	
	public Question (int question_id, String question_text, String question_type) {
		if (question_type.startsWith("single")) {
			type = Type.SINGLE;
		}
		else if (question_type.startsWith("multi")) {
			type = Type.MULTI;
		}
		else if (question_type.startsWith("freetext")) {
			type = Type.FREETEXT;
		}
		else if (question_type.startsWith("split")) {
			type = Type.SPLIT;
		}
		
		// Flags are found anywhere in the string, so a type such as single-first-hidden gives
		// SINGLE, hidden and the first split group.
		hidden = question_type.contains("-hidden");
		first_split = question_type.contains("-first");
		second_split = question_type.contains("-second");
		text = question_text;
		id = question_id;
		options = new Option[0];
	}
	
	public boolean isTextResponse () {
		return (type == Type.FREETEXT);
	}
	
	public Type getType () {
		return type;
	}
	
	public boolean isHidden () {
		return hidden;
	}
	
	public boolean isFirstSplitGroup () {
		return first_split;
	}
	
	public boolean isSecondSplitGroup () {
		return second_split;
	}
	
	public boolean alreadyAnswered () {
		return committed;
	}
	
	/**
	 * Returns whether the option ends up selected. For single and split, clicking the selected
	 * option clears every selection, and clicking another selects only it; multi toggles just that
	 * option; a locked option or a free-text question leaves the state as it is.
	 */
	public boolean clickOption (Option option) {
		if (option.isLocked())
			return option.isSelected();
		else if (type == Type.SINGLE || type == Type.SPLIT) {
			for (int i = 0; i < options.length; ++i)
				if (options[i] == option && !options[i].isSelected())
					options[i].select();
				else
					options[i].deselect();
			return option.isSelected();
		}
		else if (type == Type.MULTI) {
			for (int i = 0; i < options.length; ++i) {
				if (options[i] == option) {
					if (options[i].isSelected()) {
						options[i].deselect();
						return false;
					}
					else {
						options[i].select();
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}
	
	public void unlockOptions () {
		for (int i = 0; i < options.length; ++i)
			options[i].unlock();
		MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).edit().remove("question_" + id + "_answer").apply();
		committed = false;
	}
	
	/**
	 * Returns false without saving or locking when hasValidAnswer is false; free-text answers are
	 * saved but have no options to lock.
	 */
	public boolean commitAnswer () {
		if (hasValidAnswer()) {
			if (type == Type.SINGLE || type == Type.SPLIT) {
				for (int i = 0; i < options.length; ++i) {
					if (options[i].isSelected())
						MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).edit().putInt("question_" + id + "_answer", options[i].id).apply();
					options[i].lock();
				}
			}
			else if (type == Type.MULTI) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < options.length; ++i) {
					if (options[i].isSelected())
						array.put(options[i].id);
					options[i].lock();
				}
				MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).edit().putString("question_" + id + "_answer", array.toString()).apply();
			}
			else if (type == Type.FREETEXT) {
				MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).edit().putString("question_" + id + "_answer", free_response_answer).apply();
			}
			committed = true;
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Choice questions need at least one selected option; free text counts as valid even when
	 * empty.
	 */
	public boolean hasValidAnswer () {
		if (type == Type.SINGLE || type == Type.MULTI || type == Type.SPLIT) {
			for (int i = 0; i < options.length; ++i)
				if (options[i].isSelected())
					return true;
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Free-text questions ignore option_array and only restore their saved text; committed then
	 * follows whether any text was saved.
	 */
	public boolean setOptions (JSONArray option_array) {
		boolean success = true;
		
		if (type == Type.FREETEXT) {
			free_response_answer = MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString("question_" + id + "_answer", null);
			if (free_response_answer == null) {
				committed = false;
				free_response_answer = "";
			}
			else {
				committed = true;
			}
		}
		else {
			try {
				options = new Option[option_array.length()];
				JSONArray answers = null;
				// A multi answer is restored only when the saved string is non-empty, e.g. [4,9]
				// selects options 4 and 9 in the loop below.
				if (type == Type.MULTI && MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString("question_" + id + "_answer", "").length() > 0)
					answers = new JSONArray (MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getString("question_" + id + "_answer", ""));
				for (int q = 0; q < option_array.length(); ++q) {
					JSONObject option_json = option_array.getJSONObject(q);
					options[q] = new Option (option_json.getInt("option_id"), option_json.getString("option_text"));
					if (type == Type.SINGLE || type == Type.SPLIT) {
						// A single or split option is selected when its id equals the saved int,
						// which is read with 0 as the default.
						if (options[q].id == MainActivity.getMainActivity().getPreferences(Context.MODE_PRIVATE).getInt("question_" + id + "_answer", 0)) {
							options[q].select();
							committed = true;
						}
					}
					else if (type == Type.MULTI && answers != null) {
						for (int i = 0; i < answers.length(); ++i) {
							if (answers.getInt(i) == options[q].id) {
								options[q].select();
								committed = true;
							}
						}
					}
				}
			} catch (JSONException e) {
				// A missing option_id or option_text, or an unparseable saved array, lands here
				// and makes the method return false.
				e.printStackTrace();
				success = false;
			}
		}
		
		return success;
	}

}
