/*
 * Checks that the help screen builds one row for each question in its question array, showing that
 * question and the answer at the same index of the answer array.
 */
package com.lorsanor.ui;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsanor.AppTest;
import com.telbevel.yuanyuan.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HelpingActivityTest extends AppTest {

	@Test
	public void everyQuestionWithItsAnswer() {
		HelpingActivity a = Robolectric.buildActivity(HelpingActivity.class).setup().get();
		String[] questions = a.getResources().getStringArray(R.array.helping_req);
		String[] answers = a.getResources().getStringArray(R.array.helping_resp);
		ViewGroup body = (ViewGroup) a.findViewById(R.id.helping_ll_body);
		// a row (icon, question, answer) and a spacer for each question
		assertEquals(questions.length * 2, body.getChildCount());
		for (int i = 0; i < questions.length; i++) {
			// Rows sit at even indexes with a spacer after each; within a row, child 1 holds the
			// question and child 2 the answer.
			ViewGroup row = (ViewGroup) body.getChildAt(2 * i);
			assertEquals(questions[i], ((TextView) row.getChildAt(1)).getText().toString());
			assertEquals(answers[i], ((TextView) row.getChildAt(2)).getText().toString());
		}
	}
}
