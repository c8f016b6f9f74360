/*
 * Checks that the sequence behind SequenceGeneratorBO advances by exactly one per call. getNextVal
 * returns an Object, which is read as a Number, and a second call must return the first value plus
 * one.
 */
package org.evnovex.jaf.hibernate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Job: next values of a sequence (HSQLDB, example context).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:org/evnovex/jaf/hibernate/testdomain/test-context.xml")
public class SequenceGeneratorBOImplTest {

	@Autowired
	private SequenceGeneratorBO sequenceGeneratorBO;

	@Test
	public void nextValues() {
		long first = ((Number) sequenceGeneratorBO.getNextVal()).longValue();
		assertEquals(first + 1, ((Number) sequenceGeneratorBO.getNextVal()).longValue());
	}
}
