/*
 * Unit checks of Questionnaire result parsing and RatingsQuestion shares, fed hand-written JSON.
 * The split test shows follow-up group results scaled by the share of the split option leading to
 * that group. The slice test shows slices offered only above ten respondents, and a failed parse
 * keeping the earlier data. The ratings check covers shares when there are no votes.
 */
package com.zenvilin.yougov;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest extends AppTestBase {

	/**
	 * Question 1 is split, with options 11 and 12; the -first and -second suffixes put questions 2
	 * and 3 into the two follow-up groups.
	 */
	private static final String SPLIT_QUESTIONS = "[{\"question_id\":1,\"question_text\":\"s\",\"qod_type\":\"split\",\"options\":[{\"option_id\":11,\"option_text\":\"a\"},{\"option_id\":12,\"option_text\":\"b\"}]},"
			+ "{\"question_id\":2,\"question_text\":\"f\",\"qod_type\":\"single-first\",\"options\":[{\"option_id\":21,\"option_text\":\"x\"}]},"
			+ "{\"question_id\":3,\"question_text\":\"g\",\"qod_type\":\"single-second\",\"options\":[{\"option_id\":31,\"option_text\":\"y\"}]}]";

	@Test
	public void setResultsDividesGroupSharesByTheirSplitShare() {
		start();
		Questionnaire questionnaire = new Questionnaire(9, "t", 1, 0);
		assertTrue(questionnaire.setQuestions(SPLIT_QUESTIONS));
		assertTrue(questionnaire.setResults("{\"total_responses\":100,\"extra_message\":\"\",\"weighted_results\":{\"11\":0.25,\"12\":0.75,\"21\":0.2,\"31\":0},"
				+ "\"demographics\":[{\"slice_type\":\"R\",\"slice_name\":\"N\",\"digit_place\":0,\"digit_value\":1,\"results\":{\"11\":0.5,\"12\":0.5,\"21\":0.25,\"31\":0.5}}],"
				+ "\"slices\":{\"21\":{\"11\":1}}}"));
		assertEquals(0.25f, questionnaire.questions[0].options[0].getWeightedResult(), 1e-6);
		// Option 21 belongs to the first group, whose split option 11 has a share of 0.25, so 0.2
		// / 0.25 = 0.8; the split option itself keeps 0.25.
		assertEquals(0.8f, questionnaire.questions[1].options[0].getWeightedResult(), 1e-6);
		// a share of zero leaves the factor at 1
		assertEquals(0f, questionnaire.questions[2].options[0].getWeightedResult(), 1e-6);
		assertEquals(0.5f, questionnaire.questions[1].options[0].getDemographicResult(0, 0), 1e-6);
		assertEquals(1f, questionnaire.questions[2].options[0].getDemographicResult(0, 0), 1e-6);
		assertEquals("N", questionnaire.getDemographicName(0, 0));
		// slices are ignored while there is a split question
		assertFalse(questionnaire.hasOptionSlices());
	}

	@Test
	public void setResultsOffersSlicesOverTenRespondentsAndKeepsOldDataOnError() {
		start();
		// A single non-split question, so slices are not ruled out by a split.
		Questionnaire questionnaire = new Questionnaire(8, "t", 1, 0);
		questionnaire.setQuestions("[{\"question_id\":1,\"question_text\":\"q\",\"qod_type\":\"single\",\"options\":[{\"option_id\":11,\"option_text\":\"a\"},{\"option_id\":12,\"option_text\":\"b\"}]}]");
		String results = "{\"total_responses\":100,\"extra_message\":\"\",\"weighted_results\":{\"11\":%s,\"12\":0.9},"
				+ "\"demographics\":[{\"slice_type\":\"R\",\"slice_name\":\"N\",\"digit_place\":0,\"digit_value\":1,\"results\":{}}],\"slices\":{\"11\":{\"12\":0.4}}}";
		// With 100 responses, option 11 at 0.1 is 10 respondents, which is not over ten, so slices
		// are not offered; at 0.11 it is 11 and they are.
		assertTrue(questionnaire.setResults(String.format(results, "0.1")));
		assertFalse(questionnaire.hasOptionSlices());
		// Slice values are still stored and readable even while hasOptionSlices is false.
		assertEquals(0.4f, questionnaire.questions[0].options[1].getSliceResult(questionnaire.questions[0].options[0]), 1e-6);
		assertTrue(questionnaire.setResults(String.format(results, "0.11")));
		assertTrue(questionnaire.hasOptionSlices());
		// Missing fields make setResults return false, and the demographics from the earlier call
		// remain.
		assertFalse(questionnaire.setResults("{\"total_responses\":1}"));
		assertEquals(1, questionnaire.countDemographicTypes());
		assertEquals("N", questionnaire.getDemographicName(0, 0));
	}

	@Test
	public void ratingsQuestionSharesAvoidDividingByZero() {
		// Counts 3 and 1 give 3 / 4 = 0.75 and 1 / 4 = 0.25; with both counts at 0 the share comes
		// out as 0.
		RatingsQuestion question = new RatingsQuestion(1, "q", "a", "b", 3, 1);
		assertEquals(0.75f, question.getResultA(), 1e-6);
		assertEquals(0.25f, question.getResultB(), 1e-6);
		question.setResults(0, 0);
		assertEquals(0f, question.getResultA(), 1e-6);
	}
}
