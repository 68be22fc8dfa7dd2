package com.selrero.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.selrero.lib.ServicesContext;

import standin.ServicesStandIn;

/** Each demo's main against the services stand-in, started in-process on a free port. */
public class DemosTest {

	private ServicesStandIn standIn;
	/**
	 * args[1] is the base URL, which tests reuse to build their own ServicesContext.
	 */
	private String[] args;

	@Before
	public void start() throws Exception {
		standIn = ServicesStandIn.start(0);
		args = new String[] {"-b", "http://127.0.0.1:" + standIn.port, "-k", standIn.key};
	}

	@After
	public void stop() {
		standIn.stop();
	}

	/**
	 * Lets each demo's static main be passed as a method reference.
	 */
	private interface Main {
		void run(String[] args);
	}

	/** What main printed to System.out. */
	private static String run(Main main, String... args) {
		// System.out is put back in finally, so a demo that throws still leaves later output going
		// to the console.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run(args);
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	/**
	 * Linear scan returning the first group with this exact name, or null when none has it.
	 */
	private ServicesStandIn.Group group(String name) {
		for (ServicesStandIn.Group g : standIn.groups.values()) {
			if (g.name.equals(name)) {
				return g;
			}
		}
		return null;
	}

	private List<String> memberNames(ServicesStandIn.Group g) {
		List<String> names = new ArrayList<String>();
		for (ServicesStandIn.Member m : standIn.members.values()) {
			// Members are tied to a group only by groupId, so the names come back in the members
			// map's iteration order.
			if (m.groupId.equals(g.id)) {
				names.add(m.name);
			}
		}
		return names;
	}

	private ServicesStandIn.Event event(String subject) {
		for (ServicesStandIn.Event e : standIn.events.values()) {
			if (e.subject.equals(subject)) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void demoCommonSignsInWithAppSecretAndFindsGroup() throws Exception {
		InputStream in = System.in;
		// One empty line is supplied on System.in for whatever DemoCommon's main reads there, so
		// it cannot wait on the console; the real stdin is restored in finally.
		System.setIn(new ByteArrayInputStream("\n".getBytes()));
		String out;
		try {
			out = run(DemoCommon::main, "-b", args[1], "-s", "secret", "-g", "Family");
		} finally {
			System.setIn(in);
		}
		assertTrue(out, out.contains("Session Key is " + standIn.key));
		// The trailing newline makes the check cover the whole id rather than a prefix of it.
		assertTrue(out, out.contains("groupId = " + group("Family").id + "\n"));
		assertTrue(out, out.endsWith("Done.\n"));

		ServicesContext context = new ServicesContext(args[1]);
		context.setSessionKey(standIn.key);
		try {
			// "Fam" is a prefix of "Family", so lookup must need the exact name and throw
			// UserException.
			DemoCommon.getGroupId("Fam", context);
			fail();
		} catch (DemoCommon.UserException e) {
			assertEquals("Can't find group: Fam", e.getMessage());
		}
	}

	@Test
	public void createDemoGroups() {
		assertEquals("Done.\n", run(CreateDemoGroups::main, args));
		// The order of the names matters, because the members map is read in iteration order.
		assertEquals(List.of("Pat Doe", "Oski", "Jeff"), memberNames(group("Bears (DEMO)")));
	}

	@Test
	public void groupMemberDemo() {
		String out = run(GroupMemberDemo::main, args);
		assertTrue(out, out.startsWith("User's registered name is Pat Doe\n"));
		assertTrue(out, out.endsWith("Done.\n"));
	}

	@Test
	public void localDBDemo() {
		// The whole output is compared, blank lines included.
		assertEquals("Pat Doe\n\nFamily\n\nDone.\n", run(LocalDBDemo::main, args));
	}

	@Test
	public void calendarDemo() {
		// CalendarDemo works in the demo groups, so they must exist first.
		run(CreateDemoGroups::main, args);
		String out = run(CalendarDemo::main, args);
		assertTrue(out, out.contains("GroupMember: Oski ("));
		assertTrue(out, out.endsWith("Subject is April Fool's Day\nDone.\n"));

		ServicesStandIn.Event aprilFools = event("April Fool's Day");
		assertEquals(14334, aprilFools.startDay); // moved to 2009-03-31 by event.update
		assertEquals("Just a little joke, move April Fools day into March.", aprilFools.note);
		assertEquals(3, aprilFools.participants.size());
		ServicesStandIn.Event sample = event("Sample Event");
		// The start is in minutes after midnight: 17 × 60 = 1020, which is 5pm, matching the note.
		assertEquals(Integer.valueOf(17 * 60), sample.start);
		assertEquals(Integer.valueOf(150), sample.endDelta);
		assertTrue(sample.note, sample.note.contains("which takes places at 5pm"));
		assertNotNull(event("Lunch with Bob on Thursday"));
		// The demo creates this event and must have deleted it by the time it exits.
		assertNull(event("Event to Delete"));
	}

	@Test
	public void deleteDemoGroups() {
		run(CreateDemoGroups::main, args);
		assertEquals("Done.\n", run(DeleteDemoGroups::main, args));
		assertNull(group("Bears (DEMO)"));
		// Only the demo groups go; the user's own Family group must survive.
		assertNotNull(group("Family"));
	}
}
