/*
 * Calls small helpers directly and checks three areas. The first is text building, including
 * appending a parser's position to a builder. The second is reading counters from fixed offsets of
 * a header buffer. The last is a state machine: its state can only be read under its lock, all its
 * workers can be stopped at once, and its pending event can be taken only once.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Xml;

import file.header.FileHeader;

import java.io.StringReader;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import text.util.TextBuilder;

/** The helpers that the screens and the service call. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void textBuilderHelpers() throws Exception {
		// sumInts adds all its arguments: 1 + 2 + 3 + 4 = 10.
		assertEquals(10, TextBuilder.sumInts(1, 2, 3, 4));
		// A null text must not throw; with 1 added the expected result is 5.
		assertEquals(5, TextBuilder.lengthPlus(null, 1));
		assertEquals("abc", TextBuilder.concatThree("a", "b", "c"));
		assertEquals("ab", TextBuilder.newBuilder("a").append("b").toString());
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader("<a/>"));
		StringBuilder sb = new StringBuilder("x");
		// appendPosition writes into the given builder and returns that same text: it keeps the
		// leading "x", ends with the suffix, and equals sb afterwards.
		String result = TextBuilder.appendPosition(parser, sb, "!");
		assertTrue(result.startsWith("x") && result.endsWith("!"));
		assertEquals(result, sb.toString());
	}

	@Test
	public void fileHeaderReadsTheCountersBigEndian() {
		// 140 bytes are just enough for the last field, since the int at offset 136 ends at byte
		// 140.
		ByteBuffer buffer = ByteBuffer.allocate(140);
		// ByteBuffer writes big-endian by default, so the header has to read that order to get
		// these values back.
		buffer.putLong(8, 1234567890123L).putLong(56, 42L).putInt(136, 7);
		FileHeader header = new FileHeader(buffer.array());
		assertEquals(1234567890123L, header.getTxCount());
		assertEquals(42L, header.getRxCount());
		assertEquals(7, header.getDropPercent());
	}

	@Test
	public void stateMachineWorkersStopAndStateNeedsTheLock() throws Exception {
		StateMachine fsm = new StateMachine();
		try {
			// Reading the state before acquireLock must throw IllegalAccessException.
			fsm.getState();
			fail("getState without the lock");
		} catch (IllegalAccessException expected) {
		}
		fsm.acquireLock();
		assertSame(StateMachine.State.INIT, fsm.getState());
		fsm.releaseLock();

		int first = fsm.startWorker(60000);
		int second = fsm.startWorker(60000);
		assertEquals(1, second);
		assertFalse(fsm.isStopped(first));
		// The thread is kept before stopAll so it can still be joined afterwards.
		DelayThread worker = fsm.workers.threads.get(first);
		fsm.stopAll();
		assertEquals(-1, fsm.activeIndex);
		assertTrue(fsm.isStopped(first) && fsm.isStopped(second));
		// Each worker waits 60 s, so ending within this 2 s join shows stopAll ends the wait early
		// rather than letting it run out.
		worker.join(2000);
		assertFalse(worker.isAlive());

		fsm.setPendingEvent(9);
		// The pending event is handed out once; a second take gives -1.
		assertEquals(9, fsm.takePendingEvent());
		assertEquals(-1, fsm.takePendingEvent());
	}
}
