/*
 * Checks that an ExecutionMessage records the class, method, file and line of the code that built
 * it, and that a copy keeps this origin along with its text and creation time. It also checks that
 * getDistinct reduces messages from the same line and of the same type to the latest one of each
 * group.
 */
package org.evnovex.jaf.lang;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.Test;

public class ExecutionMessageTest {

	private static final LocalDateTime START = new LocalDateTime(2020, 1, 1, 0, 0);

	public static class AuditMessage extends ExecutionMessage {
		public AuditMessage(String text) {
			super(text);
		}
	}

	private static ExecutionMessage copy(ExecutionMessage message) {
		return message.getCopy();
	}

	@Test
	public void creatorIsRecordedAndCopiesKeepIt() {
		ExecutionMessage message = new ExecutionMessage("saved");
		assertEquals(ExecutionMessageType.INFO, message.getType());
		assertEquals(getClass().getName(), message.getCreatorClassName());
		assertEquals("creatorIsRecordedAndCopiesKeepIt", message.getCreatorMethodName());
		assertEquals("ExecutionMessageTest.java", message.getCreatorFileName());
		// Only a positive value is checked, so moving code in this file does not break the test.
		assertTrue(message.getCreatorLineNumber() > 0);
		assertEquals(getClass().getName(), new AuditMessage("a").getCreatorClassName());
		assertEquals(ExecutionMessageType.ERROR, new ExecutionMessage(new RuntimeException()).getType());

		ExecutionMessage copy = copy(message);
		assertEquals("creatorIsRecordedAndCopiesKeepIt", copy.getCreatorMethodName());
		assertEquals(message.getCreatorLineNumber(), copy.getCreatorLineNumber());
		assertEquals(message.getCreatedAt(), copy.getCreatedAt());
		assertEquals("saved", copy.getText());
		assertEquals(1, ExecutionMessage.getCopy(Arrays.asList(message)).size());
	}

	@Test
	public void distinctKeepsTheLatestOfEachDuplicateGroup() {
		List<ExecutionMessage> messages = new ArrayList<ExecutionMessage>();
		// All four messages come from one source line with the text "disk" and are one minute
		// apart; only i == 1 is a WARNING.
		for (int i = 0; i != 4; i++) {
			messages.add(new ExecutionMessage(i == 1 ? ExecutionMessageType.WARNING : ExecutionMessageType.INFO, "disk", null, START.plusMinutes(i)));
		}
		List<ExecutionMessage> distinct = ExecutionMessage.getDistinct(messages);
		// The INFO group (0, 2, 3) collapses to 3, its latest member, and the lone WARNING 1
		// stays, so type splits groups; the result lists 3 before 1.
		assertEquals(Arrays.asList(messages.get(3), messages.get(1)), distinct);
		// The input list still holds all four messages.
		assertEquals(4, messages.size());

		List<ExecutionMessage> unique = Arrays.asList(new ExecutionMessage("a"), new ExecutionMessage("b"));
		// When there is nothing to collapse, the same list instance comes back.
		assertSame(unique, ExecutionMessage.getDistinct(unique));
		// Equal texts from different lines are different messages.
		ExecutionMessage first = new ExecutionMessage("a");
		ExecutionMessage second = new ExecutionMessage("a");
		assertEquals(2, ExecutionMessage.getDistinct(Arrays.asList(first, second)).size());
	}
}
