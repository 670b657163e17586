/*
 * Holds a two-answer rating question with a running total for each side and reports each side's
 * share of their sum.
 */
package com.zenvilin.yougov;

public class RatingsQuestion {
	
	public int id;
	public String text;
	public String a_text;
	public String b_text;
	public float a_total;
	public float b_total;
	
	public RatingsQuestion (int question_id, String question_text, String option_a, String option_b, float total_a, float total_b) {
		id = question_id;
		text = question_text;
		a_text = option_a;
		b_text = option_b;
		a_total = total_a;
		b_total = total_b;
	}
	
	public void setResults (float total_a, float total_b) {
		a_total = total_a;
		b_total = total_b;
	}
	
	/**
	 * The share is a / (a + b), e.g. totals 3 and 1 give 0.75; a sum of 0.01 or less returns 0 for
	 * both sides.
	 */
	public float getResultA () {
		if (a_total + b_total > 0.01f)
			return a_total / (a_total + b_total);
		else
			return 0.0f;
	}
	
	public float getResultB () {
		if (a_total + b_total > 0.01f)
			return b_total / (a_total + b_total);
		else
			return 0.0f;
	}

}
